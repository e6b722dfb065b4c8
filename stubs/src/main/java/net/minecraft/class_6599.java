// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_6599 extends class_437 {
    public class_6599() {}
}
