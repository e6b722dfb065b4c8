// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1682 extends class_1676 {
    protected float method_7490() { return 0f; }
    public class_1682() {}
    public class_1682(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
