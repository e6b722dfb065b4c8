// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1480 extends class_1314 {
    public void method_6673(int a0) { }
    public class_1480() {}
    public class_1480(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
