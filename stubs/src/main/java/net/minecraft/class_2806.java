// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2806 {
    public static class_2806 field_16423;
    public class_2806() {}
}
