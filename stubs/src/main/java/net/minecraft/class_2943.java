// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2943 {
    public static class_2941 field_13319;
    public static class_2941 field_13322;
    public static class_2941 field_13323;
    public static class_2941 field_13327;
    public class_2943() {}
}
