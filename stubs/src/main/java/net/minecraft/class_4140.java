// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_4140<U> {
    public static class_4140<?> field_18445;
    public static class_4140<?> field_18452;
    public static class_4140<?> field_19293;
    public static class_4140<?> field_22333;
    public static class_4140<?> field_22355;
    public static class_4140<?> field_22475;
    public static class_4140<?> field_30243;
    public class_4140() {}
}
