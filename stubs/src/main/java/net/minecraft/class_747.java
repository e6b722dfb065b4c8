// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_747 implements class_3908 {
    public class_1703 createMenu(int a0, class_1661 a1, class_1657 a2) { return null; }
    public class_747() {}
    public class_747(class_1270 a0, class_2561 a1) {}
}
