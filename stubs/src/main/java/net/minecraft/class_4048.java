// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_4048 {
    public class_4048 method_18383(float a0) { return null; }
    public static class_4048 method_18384(float a0, float a1) { return null; }
    public static class_4048 method_18385(float a0, float a1) { return null; }
    public class_238 method_30231(double a0, double a1, double a2) { return null; }
    public class_238 method_30757(class_243 a0) { return null; }
    public float field_18067;
    public float field_18068;
    public class_4048() {}
}
