// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_181 {
    public static class_169<?> field_1224;
    public static class_169<?> field_1226;
    public static class_169<?> field_1227;
    public static class_169<?> field_1228;
    public static class_169<?> field_1229;
    public static class_169<?> field_1230;
    public static class_169<?> field_1231;
    public static class_169<?> field_1233;
    public static class_169<?> field_24424;
    public class_181() {}
}
