// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** An NBT int array (type 11). */
public class class_2495 extends NbtArray {
    public int[] method_10588() { return (int[]) array; }
    public class_2495() { this(new int[0]); }
    public class_2495(int[] a0) { super(11, a0); }
}
