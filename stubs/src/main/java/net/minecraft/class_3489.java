// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3489 {
    public static class_6862<class_1792> field_15527;
    public static class_6862<class_1792> field_15541;
    public static class_6862<class_1792> field_18317;
    public static class_6862<class_1792> field_42611;
    public static class_6862<class_1792> field_42612;
    public class_3489() {}
}
