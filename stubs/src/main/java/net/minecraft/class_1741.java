// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_1741 {
    default String method_7694() { return ""; }
    default class_1856 method_7695() { return null; }
}
