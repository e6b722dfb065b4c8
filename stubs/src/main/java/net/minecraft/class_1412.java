// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1412 extends class_1408 {
    public class_1412() {}
}
