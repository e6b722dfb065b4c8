// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_1770 extends class_1792 {
    public class_1770() {}
    public class_1770(class_1792.class_1793 a0) { super(a0); }
}
