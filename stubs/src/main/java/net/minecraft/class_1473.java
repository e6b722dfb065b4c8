// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1473 extends class_1427 {
    public void method_6642(boolean a0) { }
    public class_1473() {}
    public class_1473(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
