// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1715 implements class_8566 {
    public class_1715() {}
    public class_1715(class_1703 a0, int a1, int a2) {}
}
