// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1321 extends class_1429 implements class_6025 {
    public void method_6170(class_1657 a0) { }
    public void method_6173(boolean a0) { }
    public void method_6174(java.util.UUID a0) { }
    public void method_6179(boolean a0) { }
    public boolean method_6181() { return false; }
    public boolean method_24345() { return false; }
    public void method_24346(boolean a0) { }
    public class_1321() {}
    public class_1321(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
