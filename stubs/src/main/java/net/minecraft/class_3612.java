// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3612 {
    public static class_3609 field_15907 = class_2378.method_10230(class_7923.field_41173, new class_2960("minecraft", "flowing_lava"), new class_3609());
    public static class_3609 field_15908 = class_2378.method_10230(class_7923.field_41173, new class_2960("minecraft", "lava"), new class_3609());
    public static class_3609 field_15909 = class_2378.method_10230(class_7923.field_41173, new class_2960("minecraft", "flowing_water"), new class_3609());
    public static class_3609 field_15910 = class_2378.method_10230(class_7923.field_41173, new class_2960("minecraft", "water"), new class_3609());
    public class_3612() {}
}
