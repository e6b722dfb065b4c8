// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_955 extends class_897<class_1685> {
    public class_955() {}
}
