// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public interface class_1920 extends class_1922 {
    default boolean method_8311(class_2338 a0) { return false; }
    default int method_8314(class_1944 a0, class_2338 a1) { return 0; }
}
