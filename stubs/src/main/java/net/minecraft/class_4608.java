// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_4608 {
    public static int method_23624(float a0, boolean a1) { return 0; }
    public static int method_23625(int a0, int a1) { return 0; }
    public static int field_21444;
    public class_4608() {}
}
