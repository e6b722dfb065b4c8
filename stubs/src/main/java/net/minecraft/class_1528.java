// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1528 extends class_1588 implements class_1603 {
    public void method_6885() { }
    public class_1528() {}
    public class_1528(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
