// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_5354 {
    default class_1309 method_5968() { return null; }
    default void method_5980(class_1309 a0) { }
    default void method_6015(class_1309 a0) { }
    default class_1309 method_6065() { return null; }
    default boolean method_18395(class_1309 a0) { return false; }
    default int method_29507() { return 0; }
    default java.util.UUID method_29508() { return null; }
    default void method_29513(java.util.UUID a0) { }
    default void method_29514(int a0) { }
    default void method_29922() { }
}
