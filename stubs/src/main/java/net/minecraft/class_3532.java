// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3532 {
    public static double method_15338(double a0) { return 0.0; }
    public static int method_15340(int a0, int a1, int a2) { return 0; }
    public static double method_15349(double a0, double a1) { return 0.0; }
    public static double method_15350(double a0, double a1, double a2) { return 0.0; }
    public static float method_15355(float a0) { return 0f; }
    public static int method_15357(double a0) { return 0; }
    public static float method_15362(float a0) { return 0f; }
    public static float method_15363(float a0, float a1, float a2) { return 0f; }
    public static float method_15374(float a0) { return 0f; }
    public static int method_15375(float a0) { return 0; }
    public static int method_15384(double a0) { return 0; }
    public static int method_15386(float a0) { return 0; }
    public static float method_15393(float a0) { return 0f; }
    public static double method_16436(double a0, double a1, double a2) { return 0.0; }
    public static float method_16439(float a0, float a1, float a2) { return 0f; }
    public static float method_17821(float a0, float a1, float a2) { return 0f; }
    public class_3532() {}
}
