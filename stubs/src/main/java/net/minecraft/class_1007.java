// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1007 extends class_922<class_742, class_591<class_742>> {
    public void method_4220(class_4587 a0, class_4597 a1, int a2, class_742 a3) { }
    public void method_4221(class_4587 a0, class_4597 a1, int a2, class_742 a3) { }
    public void method_23205(class_4587 a0, class_4597 a1, int a2, class_742 a3, class_630 a4, class_630 a5) { }
    public class_1007() {}
}
