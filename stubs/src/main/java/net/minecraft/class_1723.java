// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1723 extends class_1729<class_8566> {
    public class_1723() {}
}
