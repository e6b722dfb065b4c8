// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_8567 {
    public class_8567() {}
    public static class class_8568 {
        public class_8567.class_8568 method_51871(float a0) { return this; }
        public <T> class_8567.class_8568 method_51874(class_169<T> a0, T a1) { return this; }
        public class_8567 method_51875(class_176 a0) { return null; }
        public <T> T method_51876(class_169<T> a0) { return null; }
        public <T> class_8567.class_8568 method_51877(class_169<T> a0, T a1) { return this; }
        public class_8568() {}
        public class_8568(class_3218 a0) {}
    }
}
