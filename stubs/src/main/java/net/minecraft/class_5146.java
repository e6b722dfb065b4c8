// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_5146 {
    default void method_6576(class_3419 a0) { }
    default boolean method_6765() { return false; }
}
