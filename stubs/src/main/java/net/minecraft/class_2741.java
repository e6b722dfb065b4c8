// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2741 {
    public static class_2753 field_12481;
    public class_2741() {}
}
