// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2513 extends class_2261 {
    public static class_2758 field_11584;
    public class_2513() {}
}
