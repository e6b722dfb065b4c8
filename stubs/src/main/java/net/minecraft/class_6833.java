// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_6833 {
    public static class_6833 field_36239;
    public static class_6833 field_36240;
    public class_6833() {}
}
