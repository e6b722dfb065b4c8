// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1560 extends class_1588 implements class_5354 {
    public boolean method_7024(double a0, double a1, double a2) { return false; }
    public void method_7032(class_2680 a0) { }
    public class_1560() {}
    public class_1560(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
