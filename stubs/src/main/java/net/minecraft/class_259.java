// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_259 {
    /** The shape of the one box. */
    public static class_265 method_1078(class_238 a0) { return new class_265(a0); }
    /**
     * How far the box can move along the axis, up to the distance: a shape that overlaps it across the other two
     * axes and lies ahead of it stops it at its face; a shape it already overlaps along the axis does not.
     */
    public static double method_1085(class_2350.class_2351 a0, class_238 a1, Iterable<class_265> a2, double a3) {
        for (class_265 shape : a2) {
            class_238 s = shape.method_1107();
            if (s == null || !across(a0, a1, s)) continue;
            if (a3 > 0 && min(a0, s) >= max(a0, a1) - 1.0E-7) a3 = Math.min(a3, min(a0, s) - max(a0, a1));
            else if (a3 < 0 && max(a0, s) <= min(a0, a1) + 1.0E-7) a3 = Math.max(a3, max(a0, s) - min(a0, a1));
        }
        return a3;
    }
    private static boolean across(class_2350.class_2351 axis, class_238 a, class_238 b) {
        for (class_2350.class_2351 other : class_2350.class_2351.values())
            if (other != axis && (min(other, a) >= max(other, b) || max(other, a) <= min(other, b))) return false;
        return true;
    }
    private static double min(class_2350.class_2351 axis, class_238 b) {
        return axis == class_2350.class_2351.field_11048 ? b.field_1323 : axis == class_2350.class_2351.field_11052 ? b.field_1322 : b.field_1321;
    }
    private static double max(class_2350.class_2351 axis, class_238 b) {
        return axis == class_2350.class_2351.field_11048 ? b.field_1320 : axis == class_2350.class_2351.field_11052 ? b.field_1325 : b.field_1324;
    }
    public class_259() {}
}
