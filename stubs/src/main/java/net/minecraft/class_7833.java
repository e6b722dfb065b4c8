// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_7833 {
    public static class_7833 field_40714;
    public static class_7833 field_40716;
    public static class_7833 field_40718;
    public class_7833() {}
}
