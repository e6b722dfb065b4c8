// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_4722 {
    public static class_1921 method_24073() { return null; }
    public static class_1921 method_24074() { return null; }
    public static class_1921 method_24076() { return null; }
    public class_4722() {}
}
