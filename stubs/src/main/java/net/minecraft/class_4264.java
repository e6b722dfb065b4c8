// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_4264 extends class_339 {
    public void method_25306() { }
    /** A click presses it. */
    public void method_25348(double a0, double a1) { method_25306(); }
    public class_4264() {}
    public class_4264(int a0, int a1, int a2, int a3, class_2561 a4) { super(a0, a1, a2, a3, a4); }
}
