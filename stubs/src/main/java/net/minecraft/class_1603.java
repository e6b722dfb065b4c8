// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_1603 {
    default void method_7105(class_1309 a0, float a1) { }
}
