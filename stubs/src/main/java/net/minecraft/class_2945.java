// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2945 {
    private final java.util.Map<class_2940<?>, Object> values = new java.util.HashMap<>();
    public <T> void method_12778(class_2940<T> a0, T a1) { values.put(a0, a1); }
    public <T> void method_12784(class_2940<T> a0, T a1) { values.put(a0, a1); }
    public boolean method_12786() { return false; }
    @SuppressWarnings("unchecked")
    public <T> T method_12789(class_2940<T> a0) { return (T) values.get(a0); }
    public static class_2940 method_12791(Class a0, class_2941 a1) { return new class_2940(); }
    public class_2945() {}
    public static class class_7834<T> {
        public static <T> class_2945.class_7834<T> method_46360(class_2940<T> a0, T a1) { return null; }
        public class_7834() {}
    }
}
