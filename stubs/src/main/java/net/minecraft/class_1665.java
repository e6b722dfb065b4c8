// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** An arrow: it keeps the damage it deals, 2.0 until it is given another. */
public class class_1665 extends class_1676 {
    private double damage = 2.0;
    public void method_7433(boolean a0) { }
    public void method_7438(double a0) { damage = a0; }
    public void method_7439(boolean a0) { }
    public boolean method_7441() { return false; }
    public class_1799 method_7445() { return class_1799.field_8037; }
    public double method_7448() { return damage; }
    public void method_7449(int a0) { }
    public class_1665.class_1666 field_7572;
    public int field_7574;
    public boolean field_7588;
    public class_1665() {}
    public class_1665(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
    public enum class_1666 {
        field_7592, field_7593, field_7594;
    }
}
