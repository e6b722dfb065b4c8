// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1680 extends class_3857 {
    public class_1680() {}
    public class_1680(class_1937 a0, class_1309 a1) {}
    public class_1680(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
