// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_5819 {
    default int method_43048(int a0) { return 0; }
    static class_5819 method_43049(long a0) { return null; }
    default int method_43054() { return 0; }
    default long method_43055() { return 0; }
    default boolean method_43056() { return false; }
    default float method_43057() { return 0f; }
    default double method_43058() { return 0.0; }
    default double method_43059() { return 0.0; }
}
