// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3468 {
    public static class_2960 field_15370;
    public static class_2960 field_15372;
    public static class_2960 field_15403;
    public static class_2960 field_15411;
    public static class_2960 field_15417;
    public static class_2960 field_15419;
    public class_3468() {}
}
