// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_1738 extends class_1792 implements class_5151 {
    public class_1741 method_7686() { return material; }
    public int method_7687() { return 0; }
    public float method_26353() { return 0f; }
    private final class_1741 material;
    private final class_1304 slot;
    public class_1738() { this(class_1740.field_7892, class_1304.field_6169, new class_1792.class_1793()); }
    /** Armour of a material worn in the slot. */
    public class_1738(class_1741 material, class_1304 a0, class_1792.class_1793 a1) { super(a1); this.material = material; slot = a0; }
    @Override public class_1304 method_7685() { return slot; }
}
