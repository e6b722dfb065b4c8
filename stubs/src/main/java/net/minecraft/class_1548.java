// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1548 extends class_1588 {
    public boolean method_7000() { return false; }
    public void method_7005(int a0) { }
    public int method_7007() { return 0; }
    public class_1548() {}
    public class_1548(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
