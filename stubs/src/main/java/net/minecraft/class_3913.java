// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public interface class_3913 {
    default int method_17390(int a0) { return 0; }
    default void method_17391(int a0, int a1) { }
}
