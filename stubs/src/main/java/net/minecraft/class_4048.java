// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** An entity's width and height; fixed sizes don't scale. */
public class class_4048 {
    public float field_18067;
    public float field_18068;
    public boolean fixed;

    public class_4048(float width, float height, boolean fixed) { this.field_18067 = width; this.field_18068 = height; this.fixed = fixed; }
    public class_4048() { this(0.6f, 1.8f, false); }

    public class_4048 method_18383(float a0) { return fixed || a0 == 1f ? this : new class_4048(field_18067 * a0, field_18068 * a0, false); }
    public static class_4048 method_18384(float a0, float a1) { return new class_4048(a0, a1, false); }
    public static class_4048 method_18385(float a0, float a1) { return new class_4048(a0, a1, true); }
    public class_238 method_30231(double a0, double a1, double a2) {
        double r = field_18067 / 2.0;
        return new class_238(a0 - r, a1, a2 - r, a0 + r, a1 + field_18068, a2 + r);
    }
    public class_238 method_30757(class_243 a0) { return method_30231(a0.field_1352, a0.field_1351, a0.field_1350); }
}
