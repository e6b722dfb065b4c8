// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2753 extends class_2754<class_2350> {
    public class_2753() {}
}
