// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2945 {
    public <T> void method_12778(class_2940<T> a0, T a1) { }
    public <T> void method_12784(class_2940<T> a0, T a1) { }
    public boolean method_12786() { return false; }
    public <T> T method_12789(class_2940<T> a0) { return null; }
    public static class_2940 method_12791(Class a0, class_2941 a1) { return null; }
    public class_2945() {}
    public static class class_7834<T> {
        public static <T> class_2945.class_7834<T> method_46360(class_2940<T> a0, T a1) { return null; }
        public class_7834() {}
    }
}
