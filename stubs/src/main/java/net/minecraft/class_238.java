// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** An axis-aligned box: min x/y/z field_1323/field_1322/field_1321, max field_1320/field_1325/field_1324. */
public class class_238 {
    /**
     * Unlike the bounds of Minecraft's Box, which are final, these six fields can be reassigned
     * after construction, so a box here can be changed in place or left with a minimum above its
     * maximum.
     */
    public double field_1320;
    public double field_1321;
    public double field_1322;
    public double field_1323;
    public double field_1324;
    public double field_1325;

    public class_238 method_989(double a0, double a1, double a2) { return new class_238(field_1323 + a0, field_1322 + a1, field_1321 + a2, field_1320 + a0, field_1325 + a1, field_1324 + a2); }
    public class_238 method_991(class_238 a0) {
        return new class_238(Math.min(field_1323, a0.field_1323), Math.min(field_1322, a0.field_1322), Math.min(field_1321, a0.field_1321),
                Math.max(field_1320, a0.field_1320), Math.max(field_1325, a0.field_1325), Math.max(field_1324, a0.field_1324));
    }
    /** Where the segment from a0 to a1 first enters the box; empty when it misses or starts inside. */
    public java.util.Optional<class_243> method_992(class_243 a0, class_243 a1) {
        double[] from = {a0.field_1352, a0.field_1351, a0.field_1350}, d = {a1.field_1352 - from[0], a1.field_1351 - from[1], a1.field_1350 - from[2]};
        double[] min = {field_1323, field_1322, field_1321}, max = {field_1320, field_1325, field_1324};
        double best = 1;
        boolean hit = false;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(d[axis]) < 1.0E-7) continue;
            double t = ((d[axis] > 0 ? min[axis] : max[axis]) - from[axis]) / d[axis];
            if (t < -1.0E-7 || t >= best) continue;
            boolean inside = true;
            for (int o = 0; o < 3; o++) {
                double p = from[o] + d[o] * t;
                if (o != axis && (p < min[o] - 1.0E-7 || p > max[o] + 1.0E-7)) inside = false;
            }
            if (inside) { best = Math.max(t, 0); hit = true; }
        }
        return hit ? java.util.Optional.of(new class_243(from[0] + d[0] * best, from[1] + d[1] * best, from[2] + d[2] * best)) : java.util.Optional.empty();
    }
    public boolean method_994(class_238 a0) {
        return field_1323 < a0.field_1320 && field_1320 > a0.field_1323 && field_1322 < a0.field_1325 && field_1325 > a0.field_1322 && field_1321 < a0.field_1324 && field_1324 > a0.field_1321;
    }
    public double method_995() { return (method_17939() + method_17940() + method_17941()) / 3.0; }
    public class_238 method_997(class_243 a0) { return method_989(a0.field_1352, a0.field_1351, a0.field_1350); }
    public class_243 method_1005() { return new class_243((field_1323 + field_1320) / 2, (field_1322 + field_1325) / 2, (field_1321 + field_1324) / 2); }
    public boolean method_1006(class_243 a0) {
        return a0.field_1352 >= field_1323 && a0.field_1352 < field_1320 && a0.field_1351 >= field_1322 && a0.field_1351 < field_1325 && a0.field_1350 >= field_1321 && a0.field_1350 < field_1324;
    }
    public class_238 method_1009(double a0, double a1, double a2) { return new class_238(field_1323 - a0, field_1322 - a1, field_1321 - a2, field_1320 + a0, field_1325 + a1, field_1324 + a2); }
    public class_238 method_1011(double a0) { return method_1014(-a0); }
    /** Grown on the side each component points to. */
    public class_238 method_1012(double a0, double a1, double a2) {
        return new class_238(field_1323 + Math.min(a0, 0), field_1322 + Math.min(a1, 0), field_1321 + Math.min(a2, 0), field_1320 + Math.max(a0, 0), field_1325 + Math.max(a1, 0), field_1324 + Math.max(a2, 0));
    }
    public class_238 method_1014(double a0) { return method_1009(a0, a0, a0); }
    public double method_17939() { return field_1320 - field_1323; }
    public double method_17940() { return field_1325 - field_1322; }
    public double method_17941() { return field_1324 - field_1321; }
    public class_238 method_18804(class_243 a0) { return method_1012(a0.field_1352, a0.field_1351, a0.field_1350); }
    /** A box of the given size around the centre. */
    public static class_238 method_30048(class_243 a0, double a1, double a2, double a3) {
        return new class_238(a0.field_1352 - a1 / 2, a0.field_1351 - a2 / 2, a0.field_1350 - a3 / 2, a0.field_1352 + a1 / 2, a0.field_1351 + a2 / 2, a0.field_1350 + a3 / 2);
    }
    /**
     * This no-argument constructor leaves every bound at 0.0; Minecraft's Box has no such
     * constructor.
     */
    public class_238() {}
    public class_238(double a0, double a1, double a2, double a3, double a4, double a5) {
        field_1323 = Math.min(a0, a3); field_1322 = Math.min(a1, a4); field_1321 = Math.min(a2, a5);
        field_1320 = Math.max(a0, a3); field_1325 = Math.max(a1, a4); field_1324 = Math.max(a2, a5);
    }
    public class_238(class_243 a0, class_243 a1) { this(a0.field_1352, a0.field_1351, a0.field_1350, a1.field_1352, a1.field_1351, a1.field_1350); }
    public class_238(class_2338 a0) { this(a0.x, a0.y, a0.z, a0.x + 1, a0.y + 1, a0.z + 1); }

    /**
     * Compares bounds with ==, so 0.0 and -0.0 count as equal and a box holding NaN never equals
     * itself, whereas Minecraft's Box compares each bound with Double.compare.
     */
    @Override public boolean equals(Object o) {
        return o instanceof class_238 b && b.field_1323 == field_1323 && b.field_1322 == field_1322 && b.field_1321 == field_1321 && b.field_1320 == field_1320 && b.field_1325 == field_1325 && b.field_1324 == field_1324;
    }
    @Override public int hashCode() { return java.util.Objects.hash(field_1323, field_1322, field_1321, field_1320, field_1325, field_1324); }
    @Override public String toString() { return "Box[" + field_1323 + ", " + field_1322 + ", " + field_1321 + "] -> [" + field_1320 + ", " + field_1325 + ", " + field_1324 + "]"; }
}
