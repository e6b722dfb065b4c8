// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_4185 extends class_4264 {
    public static class_4185.class_7840 method_46430(class_2561 a0, class_4185.class_4241 a1) { return new class_4185.class_7840(); }
    public static class_4185.class_7841 field_40754;
    public class_4185() {}
    public class_4185(int a0, int a1, int a2, int a3, class_2561 a4, class_4185.class_4241 a5, class_4185.class_7841 a6) {}
    public interface class_4241 {
        void onPress(class_4185 a0);
    }
    public static class class_7840 {
        public class_4185 method_46431() { return null; }
        public class_4185.class_7840 method_46434(int a0, int a1, int a2, int a3) { return this; }
        public class_7840() {}
    }
    public interface class_7841 {
        class_5250 createNarrationMessage(java.util.function.Supplier<class_5250> a0);
    }
}
