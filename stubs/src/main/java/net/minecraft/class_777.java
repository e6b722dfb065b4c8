// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_777 {
    public int[] method_3357() { return null; }
    public class_777() {}
}
