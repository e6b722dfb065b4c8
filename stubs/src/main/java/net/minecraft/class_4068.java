// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_4068 {
    default void method_25394(class_332 a0, int a1, int a2, float a3) { }
}
