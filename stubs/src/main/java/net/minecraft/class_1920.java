// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public interface class_1920 extends class_1922 {
    /** The sky is seen from the position when it and every block above it up to the top of the world are air. */
    default boolean method_8311(class_2338 a0) {
        for (int y = a0.method_10264(); y < method_31600(); y++) if (!method_8320(new class_2338(a0.method_10263(), y, a0.method_10260())).method_26215()) return false;
        return true;
    }
    default int method_8314(class_1944 a0, class_2338 a1) { return 0; }
}
