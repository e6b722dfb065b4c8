// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2758 extends class_2769<Integer> {
    public class_2758() {}
}
