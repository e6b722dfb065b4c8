// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_1915 {
    default class_1657 method_8257() { return null; }
    default void method_8259(class_1657 a0) { }
    default class_1916 method_8264() { return null; }
}
