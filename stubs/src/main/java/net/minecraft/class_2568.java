// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2568 {
    public <T> class_2568(class_2568.class_5247<T> a0, T a1) {}
    public class_2568() {}
    public static class class_5247<T> {
        public static class_5247 field_24342;
        public class_5247() {}
    }
}
