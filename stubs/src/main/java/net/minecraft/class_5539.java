// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public interface class_5539 {
    default int method_31600() { return 0; }
    default boolean method_31606(class_2338 a0) { return a0.method_10264() < method_31607() || a0.method_10264() >= method_31600(); }
    default int method_31607() { return 0; }
}
