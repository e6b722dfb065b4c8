// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1542 extends class_1297 implements class_8046 {
    public void method_6982(int a0) { }
    public class_1799 method_6983() { return class_1799.field_8037; }
    public void method_6988() { }
    public void method_48349(java.util.UUID a0) { }
    public class_1542() {}
    public class_1542(class_1937 a0, double a1, double a2, double a3, class_1799 a4) {}
    public class_1542(class_1937 a0, double a1, double a2, double a3, class_1799 a4, double a5, double a6, double a7) {}
    public class_1542(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
