// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1531 extends class_1309 {
    public void method_6907(boolean a0) { }
    public void method_6913(boolean a0) { }
    public class_1531() {}
    public class_1531(class_1937 a0, double a1, double a2, double a3) {}
    public class_1531(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
