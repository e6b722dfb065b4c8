// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_7265 {
    default class_243 method_19538() { return null; }
    default boolean method_31481() { return false; }
    default class_1937 method_37908() { return null; }
}
