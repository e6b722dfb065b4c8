// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** How far a cuboid grows on each axis. */
public class class_5605 {
    public static class_5605 field_27715 = new class_5605(0f);
    final float x, y, z;
    public class_5605() { this(0f); }
    public class_5605(float a0) { this(a0, a0, a0); }
    public class_5605(float a0, float a1, float a2) { x = a0; y = a1; z = a2; }
}
