// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_4013 {
    default void method_14491(class_3300 a0) { }
}
