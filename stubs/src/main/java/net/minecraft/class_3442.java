// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3442 extends class_3469 {
    public class_3442() {}
}
