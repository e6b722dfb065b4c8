// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

/**
 * Each public static field holds a class_169 whose id is the field's own name under the minecraft
 * namespace; fields are mutable and shared.
 */
public class class_181 {
    public static class_169<class_2680> field_1224 = new class_169<>(new class_2960("minecraft", "field_1224"));
    public static class_169<class_1297> field_1226 = new class_169<>(new class_2960("minecraft", "field_1226"));
    public static class_169<class_1297> field_1227 = new class_169<>(new class_2960("minecraft", "field_1227"));
    public static class_169<class_2586> field_1228 = new class_169<>(new class_2960("minecraft", "field_1228"));
    public static class_169<class_1799> field_1229 = new class_169<>(new class_2960("minecraft", "field_1229"));
    public static class_169<class_1297> field_1230 = new class_169<>(new class_2960("minecraft", "field_1230"));
    public static class_169<class_1282> field_1231 = new class_169<>(new class_2960("minecraft", "field_1231"));
    public static class_169<class_1657> field_1233 = new class_169<>(new class_2960("minecraft", "field_1233"));
    public static class_169<class_243> field_24424 = new class_169<>(new class_2960("minecraft", "field_24424"));
    public class_181() {}
}
