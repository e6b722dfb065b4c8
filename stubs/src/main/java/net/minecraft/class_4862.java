// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_4862 extends class_4861 {
    public class_4862() {}
    public class_4862(int a0, class_1661 a1, class_3914 a2) {}
}
