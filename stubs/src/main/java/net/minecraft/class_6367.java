// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_6367 extends class_276 {
    public class_6367() {}
    public class_6367(int a0, int a1, boolean a2, boolean a3) {}
}
