// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2320 extends class_2261 {
    public static class_2754 field_10929;
    public class_2320() {}
}
