// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2519 implements class_2520 {
    public static String method_10706(String a0) { return null; }
    public static class_2519 method_23256(String a0) { return null; }
    public class_2519() {}
}
