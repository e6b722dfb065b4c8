// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A block that keeps a block entity; the world makes it when the block is placed. */
public interface class_2343 {
    default class_2586 createBlockEntity() { return null; }
}
