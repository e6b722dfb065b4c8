// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_5762 extends class_1429 implements class_5761 {
    public void method_33230(int a0) { }
    public class_5762() {}
    public class_5762(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
