// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1280 {
    public static float method_5496(float a0, float a1, float a2) { return 0f; }
    public class_1280() {}
}
