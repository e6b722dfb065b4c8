// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

/** The shulker box's block entity: a container of 27 slots. */
public class class_2627 extends class_2621 {
    public class_2627() {}
}
