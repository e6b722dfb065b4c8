// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_5134 {
    public static class_1320 field_23716;
    public static class_1320 field_23717;
    public static class_1320 field_23718;
    public static class_1320 field_23719;
    public static class_1320 field_23720;
    public static class_1320 field_23721;
    public static class_1320 field_23723;
    public static class_1320 field_23724;
    public static class_1320 field_23725;
    public static class_1320 field_23726;
    public class_5134() {}
}
