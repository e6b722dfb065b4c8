// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_7924 {
    public static class_5321<class_2378<class_1937>> field_41223;
    public static class_5321<class_2378<class_1959>> field_41236;
    public static class_5321<class_2378<class_3195>> field_41246;
    public static class_5321<class_2378<class_1792>> field_41197;
    public static class_5321<class_2378<class_1299<?>>> field_41266;
    public static class_5321<class_2378<class_8110>> field_42534;
    public class_7924() {}
}
