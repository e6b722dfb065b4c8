// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_1744 extends class_1792 {
    /** A new arrow shot by the shooter, in the world, at its eyes. */
    public class_1665 method_7702(class_1937 a0, class_1799 a1, class_1309 a2) { return new class_1667(a0, a2); }
    public class_1744() {}
    public class_1744(class_1792.class_1793 a0) { super(a0); }
}
