// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1714 extends class_1729<class_8566> {
    public class_1714() {}
    public class_1714(int a0, class_1661 a1) {}
    public class_1714(int a0, class_1661 a1, class_3914 a2) {}
}
