// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** Math helpers. */
public class class_3532 {
    /** The angle in degrees brought into [-180, 180). */
    public static double method_15338(double a0) { double d = a0 % 360.0; if (d >= 180.0) d -= 360.0; if (d < -180.0) d += 360.0; return d; }
    public static int method_15340(int a0, int a1, int a2) { return Math.min(Math.max(a0, a1), a2); }
    public static double method_15349(double a0, double a1) { return Math.atan2(a0, a1); }
    public static double method_15350(double a0, double a1, double a2) { return a0 < a1 ? a1 : Math.min(a0, a2); }
    public static float method_15355(float a0) { return (float) Math.sqrt(a0); }
    public static int method_15357(double a0) { return (int) Math.floor(a0); }
    public static float method_15362(float a0) { return (float) Math.cos(a0); }
    public static float method_15363(float a0, float a1, float a2) { return a0 < a1 ? a1 : Math.min(a0, a2); }
    public static float method_15374(float a0) { return (float) Math.sin(a0); }
    public static int method_15375(float a0) { return (int) Math.floor(a0); }
    public static int method_15384(double a0) { return (int) Math.ceil(a0); }
    public static int method_15386(float a0) { return (int) Math.ceil(a0); }
    public static float method_15393(float a0) { float d = a0 % 360f; if (d >= 180f) d -= 360f; if (d < -180f) d += 360f; return d; }
    /** start + delta * (end - start); the delta comes first. */
    public static double method_16436(double a0, double a1, double a2) { return a1 + a0 * (a2 - a1); }
    public static float method_16439(float a0, float a1, float a2) { return a1 + a0 * (a2 - a1); }
    /** Like lerp, the short way round between two angles in degrees. */
    public static float method_17821(float a0, float a1, float a2) { return a1 + a0 * method_15393(a2 - a1); }
    public class_3532() {}
}
