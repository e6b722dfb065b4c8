// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1571 extends class_1307 implements class_1569 {
    public boolean method_7050() { return false; }
    public class_1571() {}
    public class_1571(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
