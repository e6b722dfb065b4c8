// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_1831 extends class_1792 {
    public class_1832 method_8022() { return material; }
    private final class_1832 material;
    public class_1831() { this(null, new class_1792.class_1793()); }
    /** A tool of the material, with the settings. */
    public class_1831(class_1832 a0, class_1792.class_1793 a1) { super(a1); material = a0; }
}
