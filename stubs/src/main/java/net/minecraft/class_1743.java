// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1743 extends class_1766 {
    public class_1743() {}
}
