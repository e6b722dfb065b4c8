// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3441 extends class_3439 {
    public class_3441() {}
}
