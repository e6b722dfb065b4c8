// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3857 extends class_1682 {
    public void method_16940(class_1799 a0) { }
    protected class_1792 method_16942() { return null; }
    public class_3857() {}
    public class_3857(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
