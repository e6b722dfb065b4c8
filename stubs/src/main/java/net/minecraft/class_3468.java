// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_3468 {
    public static class_3448<class_1792> field_15370 = new class_3448<>();
    public static class_3448<class_1792> field_15372 = new class_3448<>();
    public static class_3448<class_1299<?>> field_15403 = new class_3448<>();
    public static class_3448<class_1299<?>> field_15411 = new class_3448<>();
    /** The custom stat of time played, in ticks. */
    public static class_2960 field_15417 = new class_2960("play_time");
    public static class_3448<class_2960> field_15419 = new class_3448<>();
    public class_3468() {}
}
