// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_4076 {
    /** The section (16 blocks) that holds a block coordinate. */
    public static int method_18675(int a0) { return a0 >> 4; }
    public static class_4076 method_33705(class_2791 a0) { return null; }
    public class_4076() {}
}
