// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_4003 extends class_3940 {
    public void method_18140(class_4002 a0) { }
    public class_4003() {}
    public class_4003(class_638 a0, double a1, double a2, double a3) {}
    public class_4003(class_638 a0, double a1, double a2, double a3, double a4, double a5, double a6) {}
}
