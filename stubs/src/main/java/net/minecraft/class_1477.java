// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1477 extends class_1480 {
    public void method_6670(float a0, float a1, float a2) { }
    public class_1477() {}
    public class_1477(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
