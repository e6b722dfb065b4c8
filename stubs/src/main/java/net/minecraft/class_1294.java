// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1294 {
    /**
     * Every effect here is a bare class_1291 (default category, colour 0, no attribute modifiers),
     * registered under its own field name as the path. In the game each effect is registered under
     * its own name, with its own category, colour and modifiers, so ids and effect behaviour
     * differ here.
     */
    public static class_1291 field_38092 = class_2378.method_10230(class_7923.field_41174, new class_2960("minecraft", "field_38092"), new class_1291());
    public static class_1291 field_5898 = class_2378.method_10230(class_7923.field_41174, new class_2960("minecraft", "field_5898"), new class_1291());
    public static class_1291 field_5899 = class_2378.method_10230(class_7923.field_41174, new class_2960("minecraft", "field_5899"), new class_1291());
    public static class_1291 field_5900 = class_2378.method_10230(class_7923.field_41174, new class_2960("minecraft", "field_5900"), new class_1291());
    public static class_1291 field_5902 = class_2378.method_10230(class_7923.field_41174, new class_2960("minecraft", "field_5902"), new class_1291());
    public static class_1291 field_5904 = class_2378.method_10230(class_7923.field_41174, new class_2960("minecraft", "field_5904"), new class_1291());
    public static class_1291 field_5905 = class_2378.method_10230(class_7923.field_41174, new class_2960("minecraft", "field_5905"), new class_1291());
    public static class_1291 field_5906 = class_2378.method_10230(class_7923.field_41174, new class_2960("minecraft", "field_5906"), new class_1291());
    public static class_1291 field_5907 = class_2378.method_10230(class_7923.field_41174, new class_2960("minecraft", "field_5907"), new class_1291());
    public static class_1291 field_5909 = class_2378.method_10230(class_7923.field_41174, new class_2960("minecraft", "field_5909"), new class_1291());
    public static class_1291 field_5910 = class_2378.method_10230(class_7923.field_41174, new class_2960("minecraft", "field_5910"), new class_1291());
    public static class_1291 field_5911 = class_2378.method_10230(class_7923.field_41174, new class_2960("minecraft", "field_5911"), new class_1291());
    public static class_1291 field_5912 = class_2378.method_10230(class_7923.field_41174, new class_2960("minecraft", "field_5912"), new class_1291());
    public static class_1291 field_5913 = class_2378.method_10230(class_7923.field_41174, new class_2960("minecraft", "field_5913"), new class_1291());
    public static class_1291 field_5916 = class_2378.method_10230(class_7923.field_41174, new class_2960("minecraft", "field_5916"), new class_1291());
    public static class_1291 field_5917 = class_2378.method_10230(class_7923.field_41174, new class_2960("minecraft", "field_5917"), new class_1291());
    public static class_1291 field_5918 = class_2378.method_10230(class_7923.field_41174, new class_2960("minecraft", "field_5918"), new class_1291());
    public static class_1291 field_5919 = class_2378.method_10230(class_7923.field_41174, new class_2960("minecraft", "field_5919"), new class_1291());
    public static class_1291 field_5920 = class_2378.method_10230(class_7923.field_41174, new class_2960("minecraft", "field_5920"), new class_1291());
    public static class_1291 field_5923 = class_2378.method_10230(class_7923.field_41174, new class_2960("minecraft", "field_5923"), new class_1291());
    public static class_1291 field_5924 = class_2378.method_10230(class_7923.field_41174, new class_2960("minecraft", "field_5924"), new class_1291());
    public static class_1291 field_5925 = class_2378.method_10230(class_7923.field_41174, new class_2960("minecraft", "field_5925"), new class_1291());
    public static class_1291 field_5926 = class_2378.method_10230(class_7923.field_41174, new class_2960("minecraft", "field_5926"), new class_1291());
    public class_1294() {}
}
