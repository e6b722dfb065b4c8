// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2261 extends class_2248 {
    public class_2261() {}
}
