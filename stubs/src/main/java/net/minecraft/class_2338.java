// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A block position. */
public class class_2338 extends class_2382 {
    public static class_2338 field_10980 = new class_2338(0, 0, 0);

    public class_2338 method_10062() { return this; }
    /** Packs x (26 bits), z (26 bits) and y (12 bits) into a long. */
    public long method_10063() { return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (long) y & 0xFFF; }
    public class_2338 method_10084() { return method_10086(1); }
    public class_2338 method_10086(int a0) { return method_10069(0, a0, 0); }
    public static class_2338 method_10092(long a0) { return new class_2338((int) (a0 >> 38), (int) (a0 << 52 >> 52), (int) (a0 << 26 >> 38)); }
    /** Every position in the box between the two corners, x fastest, then y, then z. */
    public static Iterable<class_2338> method_10097(class_2338 a0, class_2338 a1) {
        int x0 = Math.min(a0.x, a1.x), y0 = Math.min(a0.y, a1.y), z0 = Math.min(a0.z, a1.z);
        int dx = Math.abs(a0.x - a1.x) + 1, dy = Math.abs(a0.y - a1.y) + 1, dz = Math.abs(a0.z - a1.z) + 1;
        long total = (long) dx * dy * dz;
        // Here each step builds a new position. The game moves and returns one mutable position,
        // so its callers copy it (method_10062) before keeping it.
        return () -> new java.util.Iterator<>() {
            long i;
            public boolean hasNext() { return i < total; }
            public class_2338 next() {
                if (i >= total) throw new java.util.NoSuchElementException();
                long n = i++;
                return new class_2338(x0 + (int) (n % dx), y0 + (int) (n / dx % dy), z0 + (int) (n / dx / dy));
            }
        };
    }
    public class_2338.class_2339 method_25503() { return new class_2339(x, y, z); }
    public static class_2338 method_49637(double a0, double a1, double a2) { return new class_2338(class_3532.method_15357(a0), class_3532.method_15357(a1), class_3532.method_15357(a2)); }
    /**
     * Only a class_243 works here, and any other class_2374 throws ClassCastException. The game
     * reads the three coordinates through the interface instead.
     */
    public static class_2338 method_49638(class_2374 a0) { class_243 p = (class_243) a0; return method_49637(p.field_1352, p.field_1351, p.field_1350); }
    public class_2338 method_10074() { return method_10087(1); }
    public class_2338 method_10069(int a0, int a1, int a2) { return new class_2338(x + a0, y + a1, z + a2); }
    public class_2338 method_10093(class_2350 a0) { return method_10079(a0, 1); }
    public class_2338 method_10081(class_2382 a0) { return method_10069(a0.x, a0.y, a0.z); }
    public class_2338 method_10079(class_2350 a0, int a1) { return method_10069(a0.method_10148() * a1, a0.method_10164() * a1, a0.method_10165() * a1); }
    public class_2338 method_10087(int a0) { return method_10086(-a0); }
    public class_2338() {}
    public class_2338(int a0, int a1, int a2) { super(a0, a1, a2); }

    /** A position that can be moved in place. */
    public static class class_2339 extends class_2338 {
        public class_2338.class_2339 method_10100(int a0, int a1, int a2) { return method_10103(x + a0, y + a1, z + a2); }
        public class_2338.class_2339 method_10103(int a0, int a1, int a2) { x = a0; y = a1; z = a2; return this; }
        public class_2339() {}
        public class_2339(int x, int y, int z) { super(x, y, z); }
        @Override public class_2338 method_10062() { return new class_2338(x, y, z); }
    }
}
