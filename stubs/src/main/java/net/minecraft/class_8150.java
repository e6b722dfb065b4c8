// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_8150 extends class_1297 implements class_8152 {
    public class_8150() {}
    public class_8150(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
