// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1439 extends class_1427 implements class_5354 {
    public boolean method_6496() { return false; }
    public void method_6499(boolean a0) { }
    public int method_6501() { return 0; }
    public static class_5132.class_5133 method_26886() { return class_1308.method_26828(); }
    public class_1439() {}
    public class_1439(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
