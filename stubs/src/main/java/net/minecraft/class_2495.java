// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2495 implements class_2520 {
    public int[] method_10588() { return null; }
    public class_2495() {}
    public class_2495(int[] a0) {}
}
