// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** The cuboids of a model part, each with its texture corner and mirroring. */
public class class_5606 {
    /** A cuboid as built: texture corner, mirrored, corner, size and growth. */
    record Cuboid(int u, int v, boolean mirror, float x, float y, float z, float w, float h, float d, class_5605 dilation) {}
    final java.util.List<Cuboid> cuboids = new java.util.ArrayList<>();
    private int u, v;
    private boolean mirror;
    public class_5606 method_32096() { return method_32106(true); }
    public class_5606 method_32097(float a0, float a1, float a2, float a3, float a4, float a5) { return method_32098(a0, a1, a2, a3, a4, a5, class_5605.field_27715); }
    public class_5606 method_32098(float a0, float a1, float a2, float a3, float a4, float a5, class_5605 a6) {
        cuboids.add(new Cuboid(u, v, mirror, a0, a1, a2, a3, a4, a5, a6));
        return this;
    }
    public class_5606 method_32101(int a0, int a1) { u = a0; v = a1; return this; }
    public class_5606 method_32106(boolean a0) { mirror = a0; return this; }
    public static class_5606 method_32108() { return new class_5606(); }
    public class_5606() {}
}
