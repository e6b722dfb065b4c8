// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_2520 {
    default class_2520 method_10707() { return null; }
    default String method_10714() { return null; }
}
