// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_5539 {
    default int method_31600() { return 0; }
    default boolean method_31606(class_2338 a0) { return false; }
    default int method_31607() { return 0; }
}
