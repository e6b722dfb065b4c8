// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1764 extends class_1811 {
    public static boolean method_7781(class_1799 a0) { return false; }
    public static void method_7782(class_1799 a0, boolean a1) { }
    public class_1764() {}
}
