// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_1766 extends class_1831 {
    public class_1766() {}
    public class_1766(class_1832 a0, class_1792.class_1793 a1) { super(a0, a1); }
}
