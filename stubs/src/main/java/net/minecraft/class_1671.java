// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1671 extends class_1676 {
    public boolean method_7477() { return false; }
    public class_1671() {}
    public class_1671(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
