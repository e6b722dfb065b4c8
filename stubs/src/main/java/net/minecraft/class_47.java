// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_47 {
    public class_5819 method_294() { return null; }
    public void method_295(class_47.class_8487 a0) { }
    public <T> T method_296(class_169<T> a0) { return null; }
    public boolean method_298(class_47.class_8487 a0) { return false; }
    public boolean method_300(class_169 a0) { return false; }
    public static class_47.class_8487 method_51187(class_5341 a0) { return null; }
    public class_47() {}
    public static class class_48 {
        public class_47 method_309(class_2960 a0) { return null; }
        public class_48() {}
        public class_48(class_8567 a0) {}
    }
    public static class class_8487 {
        public class_8487() {}
    }
}
