// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3620 {
    public static class_3620 field_16008;
    public int field_16011;
    public class_3620() {}
}
