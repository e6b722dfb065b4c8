// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** Three int coordinates; ordered by y, then z, then x. */
public class class_2382 implements Comparable<class_2382> {
    int x, y, z;

    public int method_10260() { return z; }
    public double method_10262(class_2382 a0) { return sq(a0.x - x, a0.y - y, a0.z - z); }
    public int method_10263() { return x; }
    public int method_10264() { return y; }
    /** Whether the position is closer than the distance to this block's centre. */
    public boolean method_19769(class_2374 a0, double a1) { return method_19770(a0) < a1 * a1; }
    /** Squared distance from this block's centre to the position. */
    public double method_19770(class_2374 a0) {
        class_243 p = (class_243) a0;
        return sq(x + 0.5 - p.field_1352, y + 0.5 - p.field_1351, z + 0.5 - p.field_1350);
    }
    public boolean method_19771(class_2382 a0, double a1) { return method_10262(a0) < a1 * a1; }
    public String method_23854() { return x + ", " + y + ", " + z; }
    public int compareTo(class_2382 a0) {
        return y != a0.y ? Integer.compare(y, a0.y) : z != a0.z ? Integer.compare(z, a0.z) : Integer.compare(x, a0.x);
    }
    public class_2382() {}
    public class_2382(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    static double sq(double dx, double dy, double dz) { return dx * dx + dy * dy + dz * dz; }
    @Override public boolean equals(Object o) { return o instanceof class_2382 v && v.x == x && v.y == y && v.z == z; }
    @Override public int hashCode() { return (y + z * 31) * 31 + x; }
    @Override public String toString() { return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
