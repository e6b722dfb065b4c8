// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1613 extends class_1547 {
    public class_1613() {}
    public class_1613(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
