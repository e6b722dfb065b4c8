// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_1821 extends class_1766 {
    public class_1821() {}
    public class_1821(class_1832 a0, float a1, float a2, class_1792.class_1793 a3) { super(a0, a3); }
}
