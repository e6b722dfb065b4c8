// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_3851 {
    default void method_7195(class_3850 a0) { }
    default class_3850 method_7231() { return null; }
}
