// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_6871 extends class_6874 {
    public class_6871() {}
}
