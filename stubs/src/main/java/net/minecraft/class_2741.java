// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_2741 {
    /** The horizontal facing property. */
    public static class_2753 field_12481 = new class_2753();
    public class_2741() {}
}
