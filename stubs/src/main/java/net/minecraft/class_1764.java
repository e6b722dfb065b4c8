// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_1764 extends class_1811 {
    public static boolean method_7781(class_1799 a0) { return false; }
    public static void method_7782(class_1799 a0, boolean a1) { }
    /** Its pull time (25 ticks, as no stack here has Quick Charge) and 3 more. */
    @Override public int method_7881(class_1799 a0) { return 25 + 3; }
    public class_1764() {}
    public class_1764(class_1792.class_1793 a0) { super(a0); }
}
