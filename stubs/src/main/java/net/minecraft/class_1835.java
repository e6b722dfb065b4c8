// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_1835 extends class_1792 {
    /** Held up as long as it is held: 72000 ticks. */
    @Override public int method_7881(class_1799 a0) { return 72000; }
    public class_1835() {}
    public class_1835(class_1792.class_1793 a0) { super(a0); }
}
