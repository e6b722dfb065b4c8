// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1294 {
    public static class_1291 field_38092;
    public static class_1291 field_5898;
    public static class_1291 field_5899;
    public static class_1291 field_5900;
    public static class_1291 field_5902;
    public static class_1291 field_5904;
    public static class_1291 field_5905;
    public static class_1291 field_5906;
    public static class_1291 field_5907;
    public static class_1291 field_5909;
    public static class_1291 field_5910;
    public static class_1291 field_5911;
    public static class_1291 field_5912;
    public static class_1291 field_5913;
    public static class_1291 field_5916;
    public static class_1291 field_5917;
    public static class_1291 field_5918;
    public static class_1291 field_5919;
    public static class_1291 field_5920;
    public static class_1291 field_5923;
    public static class_1291 field_5924;
    public static class_1291 field_5925;
    public static class_1291 field_5926;
    public class_1294() {}
}
