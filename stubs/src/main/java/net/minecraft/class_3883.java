// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_3883<T extends class_1297, M extends class_583<T>> {
    default class_2960 method_3931(T a0) { return null; }
    default M method_4038() { return null; }
}
