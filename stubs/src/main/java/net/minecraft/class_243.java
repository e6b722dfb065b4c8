// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** An immutable vector of three doubles: x field_1352, y field_1351, z field_1350. */
public class class_243 implements class_2374 {
    public static class_243 field_1353 = new class_243(0, 0, 0);
    public double field_1350;
    public double field_1351;
    public double field_1352;

    public class_243 method_1019(class_243 a0) { return method_1031(a0.field_1352, a0.field_1351, a0.field_1350); }
    public class_243 method_1020(class_243 a0) { return method_1023(a0.field_1352, a0.field_1351, a0.field_1350); }
    public class_243 method_1021(double a0) { return method_18805(a0, a0, a0); }
    public double method_1022(class_243 a0) { return Math.sqrt(method_1025(a0)); }
    public class_243 method_1023(double a0, double a1, double a2) { return method_1031(-a0, -a1, -a2); }
    /** Turned by the angle (radians) about the y axis. */
    public class_243 method_1024(float a0) {
        // Uses exact double Math.cos and Math.sin, where Minecraft's Vec3d uses its table-based
        // float sine and cosine, so results can differ slightly.
        double c = Math.cos(a0), s = Math.sin(a0);
        return new class_243(field_1352 * c + field_1350 * s, field_1351, field_1350 * c - field_1352 * s);
    }
    public double method_1025(class_243 a0) { return method_1028(a0.field_1352, a0.field_1351, a0.field_1350); }
    public double method_1026(class_243 a0) { return field_1352 * a0.field_1352 + field_1351 * a0.field_1351 + field_1350 * a0.field_1350; }
    public double method_1027() { return method_1026(this); }
    public double method_1028(double a0, double a1, double a2) { return class_2382.sq(a0 - field_1352, a1 - field_1351, a2 - field_1350); }
    public class_243 method_1029() { double l = method_1033(); return l < 1.0E-4 ? field_1353 : method_1021(1 / l); }
    /** The unit look vector for a pitch and yaw in degrees (yaw 0 faces +z, pitch 90 faces down). */
    public static class_243 method_1030(float a0, float a1) {
        // Exact double trigonometry here, while Minecraft builds this vector from float table
        // lookups, so the last digits can differ.
        double pitch = Math.toRadians(a0), yaw = Math.toRadians(a1);
        return new class_243(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }
    public class_243 method_1031(double a0, double a1, double a2) { return new class_243(field_1352 + a0, field_1351 + a1, field_1350 + a2); }
    public double method_1033() { return Math.sqrt(method_1027()); }
    public class_243 method_1036(class_243 a0) {
        return new class_243(field_1351 * a0.field_1350 - field_1350 * a0.field_1351, field_1350 * a0.field_1352 - field_1352 * a0.field_1350, field_1352 * a0.field_1351 - field_1351 * a0.field_1352);
    }
    public class_243 method_18805(double a0, double a1, double a2) { return new class_243(field_1352 * a0, field_1351 * a1, field_1350 * a2); }
    public class_243 method_22882() { return method_1021(-1); }
    /**
     * Casts the position to this vector class, so any other position type throws
     * ClassCastException, where Minecraft reads the coordinates through the position interface.
     */
    public boolean method_24802(class_2374 a0, double a1) { return method_1025((class_243) a0) < a1 * a1; }
    public static class_243 method_24953(class_2382 a0) { return new class_243(a0.x + 0.5, a0.y + 0.5, a0.z + 0.5); }
    public static class_243 method_24954(class_2382 a0) { return new class_243(a0.x, a0.y, a0.z); }
    public static class_243 method_24955(class_2382 a0) { return new class_243(a0.x + 0.5, a0.y, a0.z + 0.5); }
    public class_243 method_35590(class_243 a0, double a1) { return method_1019(a0.method_1020(this).method_1021(a1)); }
    public double method_37267() { return Math.sqrt(method_37268()); }
    public double method_37268() { return field_1352 * field_1352 + field_1350 * field_1350; }
    public class_243() {}
    public class_243(double a0, double a1, double a2) { field_1352 = a0; field_1351 = a1; field_1350 = a2; }

    @Override public boolean equals(Object o) { return o instanceof class_243 v && v.field_1352 == field_1352 && v.field_1351 == field_1351 && v.field_1350 == field_1350; }
    @Override public int hashCode() { return java.util.Objects.hash(field_1352, field_1351, field_1350); }
    @Override public String toString() { return "(" + field_1352 + ", " + field_1351 + ", " + field_1350 + ")"; }
}
