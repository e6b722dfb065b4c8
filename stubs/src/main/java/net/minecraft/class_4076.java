// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_4076 {
    public static int method_18675(int a0) { return 0; }
    public static class_4076 method_33705(class_2791 a0) { return null; }
    public class_4076() {}
}
