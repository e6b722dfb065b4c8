// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_5905 implements class_2596 {
    public class_5905() {}
    public class_5905(int a0, int a1, int a2) {}
}
