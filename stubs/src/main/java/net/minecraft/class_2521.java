// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2521 extends class_2320 {
    public class_2521() {}
}
