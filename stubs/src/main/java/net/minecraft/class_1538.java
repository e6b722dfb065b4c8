// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1538 extends class_1297 {
    public void method_29498(boolean a0) { }
    public class_1538() {}
    public class_1538(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
