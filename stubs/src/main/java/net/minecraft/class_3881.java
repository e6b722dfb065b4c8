// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_3881 {
    default void method_2803(class_1306 a0, class_4587 a1) { }
}
