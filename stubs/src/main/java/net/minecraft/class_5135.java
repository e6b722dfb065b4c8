// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_5135 {
    public static class_5132 method_26873(class_1299 a0) { return null; }
    public static boolean method_26875(class_1299 a0) { return false; }
    public class_5135() {}
}
