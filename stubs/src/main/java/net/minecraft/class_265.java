// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_265 {
    /** The shape as one box in block space; null when the shape is empty. */
    private class_238 box;
    public double method_1105(class_2350.class_2351 a0) { return box == null ? Double.NEGATIVE_INFINITY : a0 == class_2350.class_2351.field_11048 ? box.field_1320 : a0 == class_2350.class_2351.field_11052 ? box.field_1325 : box.field_1324; }
    public class_238 method_1107() { return box; }
    public boolean method_1110() { return box == null; }
    public class_265() {}
    public class_265(class_238 a0) { box = a0; }
}
