// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_4836 extends class_5418 implements class_1603 {
    public class_4836() {}
    public class_4836(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
