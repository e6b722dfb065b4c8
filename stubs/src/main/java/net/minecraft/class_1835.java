// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_1835 extends class_1792 {
    public class_1835() {}
    public class_1835(class_1792.class_1793 a0) { super(a0); }
}
