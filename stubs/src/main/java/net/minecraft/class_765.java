// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_765 {
    public void method_3313(float a0) { }
    public static int method_23687(int a0, int a1) { return 0; }
    public static int method_24186(int a0) { return 0; }
    public static int method_24187(int a0) { return 0; }
    public class_1011 field_4133;
    public class_765() {}
}
