// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_52 {
    public void method_328(class_47 a0, java.util.function.Consumer<class_1799> a1) { }
    public it.unimi.dsi.fastutil.objects.ObjectArrayList method_51878(class_8567 a0) { return null; }
    public void method_51880(class_8567 a0, long a1, java.util.function.Consumer<class_1799> a2) { }
    public class_52() {}
    public static class class_53 {
        public class_52.class_53 method_336(class_55.class_56 a0) { return this; }
        public class_53() {}
    }
}
