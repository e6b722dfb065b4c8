// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1668 extends class_1676 {
    public double field_7599;
    public double field_7600;
    public double field_7601;
    public class_1668() {}
    public class_1668(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
