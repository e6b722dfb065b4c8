// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_173 {
    public static class_176 field_1173 = new class_176();
    public static class_176 field_1179 = new class_176();
    public static class_176 field_20761 = new class_176();
    public class_173() {}
}
