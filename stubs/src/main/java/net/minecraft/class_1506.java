// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_1506 extends class_1496 {
    /** An undead mob. */
    @Override public class_1310 method_6046() { return class_1310.field_6289; }
    public class_1506() {}
    public class_1506(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
