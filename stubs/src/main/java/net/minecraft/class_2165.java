// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_2165 {
    default void method_43496(class_2561 a0) { }
}
