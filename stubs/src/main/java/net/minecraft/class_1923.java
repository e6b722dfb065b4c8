// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A chunk's position: x field_9181, z field_9180 (block coordinates divided by 16). */
public class class_1923 {
    public static long method_8331(int a0, int a1) { return (long) a0 & 0xFFFFFFFFL | ((long) a1 & 0xFFFFFFFFL) << 32; }
    public int method_33940() { return (field_9181 << 4) + 8; }
    public int method_33942() { return (field_9180 << 4) + 8; }
    public int field_9180;
    public int field_9181;
    public class_1923() {}
    public class_1923(class_2338 a0) { this(a0.x >> 4, a0.z >> 4); }
    public class_1923(int a0, int a1) { field_9181 = a0; field_9180 = a1; }

    @Override public boolean equals(Object o) { return o instanceof class_1923 c && c.field_9181 == field_9181 && c.field_9180 == field_9180; }
    @Override public int hashCode() { return Long.hashCode(method_8331(field_9181, field_9180)); }
    @Override public String toString() { return "[" + field_9181 + ", " + field_9180 + "]"; }
}
