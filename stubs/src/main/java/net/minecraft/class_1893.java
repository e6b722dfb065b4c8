// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1893 {
    public static class_1887 field_9103 = class_2378.method_10230(class_7923.field_41176, new class_2960("minecraft", "field_9103"), new class_1887());
    public static class_1887 field_9104 = class_2378.method_10230(class_7923.field_41176, new class_2960("minecraft", "field_9104"), new class_1887());
    public static class_1887 field_9109 = class_2378.method_10230(class_7923.field_41176, new class_2960("minecraft", "field_9109"), new class_1887());
    public static class_1887 field_9113 = class_2378.method_10230(class_7923.field_41176, new class_2960("minecraft", "field_9113"), new class_1887());
    public static class_1887 field_9116 = class_2378.method_10230(class_7923.field_41176, new class_2960("minecraft", "field_9116"), new class_1887());
    public static class_1887 field_9121 = class_2378.method_10230(class_7923.field_41176, new class_2960("minecraft", "field_9121"), new class_1887());
    public static class_1887 field_9122 = class_2378.method_10230(class_7923.field_41176, new class_2960("minecraft", "field_9122"), new class_1887());
    public static class_1887 field_9124 = class_2378.method_10230(class_7923.field_41176, new class_2960("minecraft", "field_9124"), new class_1887());
    public static class_1887 field_9125 = class_2378.method_10230(class_7923.field_41176, new class_2960("minecraft", "field_9125"), new class_1887());
    public static class_1887 field_9126 = class_2378.method_10230(class_7923.field_41176, new class_2960("minecraft", "field_9126"), new class_1887());
    public class_1893() {}
}
