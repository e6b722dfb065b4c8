// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2653 implements class_2596 {
    public class_2653() {}
    public class_2653(int a0, int a1, int a2, class_1799 a3) {}
}
