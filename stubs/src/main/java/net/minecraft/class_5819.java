// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A random source; {@link #method_43049} gives one backed by java.util.Random. */
public interface class_5819 {
    default int method_43048(int a0) { return 0; }
    static class_5819 method_43049(long a0) {
        java.util.Random r = new java.util.Random(a0);
        return new class_5819() {
            public int method_43048(int bound) { return r.nextInt(bound); }
            public int method_43054() { return r.nextInt(); }
            public long method_43055() { return r.nextLong(); }
            public boolean method_43056() { return r.nextBoolean(); }
            public float method_43057() { return r.nextFloat(); }
            public double method_43058() { return r.nextDouble(); }
            public double method_43059() { return r.nextGaussian(); }
        };
    }
    default int method_43054() { return 0; }
    default long method_43055() { return 0; }
    default boolean method_43056() { return false; }
    default float method_43057() { return 0f; }
    default double method_43058() { return 0.0; }
    default double method_43059() { return 0.0; }
}
