// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_1547 extends class_1588 implements class_1603 {
    /** An undead mob. */
    @Override public class_1310 method_6046() { return class_1310.field_6289; }
    public class_1547() {}
    public class_1547(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
