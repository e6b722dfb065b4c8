// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1059 extends class_1044 {
    public class_1058 method_4608(class_2960 a0) { return null; }
    public static class_2960 field_5275;
    public class_1059() {}
}
