// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1496 extends class_1429 implements class_5146, class_6025 {
    public boolean method_6727() { return false; }
    public boolean method_6752(class_1657 a0) { return false; }
    public void method_6766(boolean a0) { }
    public class_1496() {}
    public class_1496(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
