// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2494 implements class_2520 {
    public static class_2494 method_23244(float a0) { return null; }
    public class_2494() {}
}
