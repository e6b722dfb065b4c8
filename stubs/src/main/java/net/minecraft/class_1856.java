// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1856 implements java.util.function.Predicate<class_1799> {
    public static class_1856 method_8091(class_1935[] a0) { return new class_1856(); }
    public boolean method_8103() { return false; }
    public class_1799[] method_8105() { return null; }
    public static class_1856 field_9017;
    public boolean method_8093(class_1799 a0) { return false; }
    public boolean test(class_1799 a0) { return method_8093(a0); }
    public class_1856() {}
}
