// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_4140<U> {
    public static class_4140<class_4142> field_18445 = new class_4140<>();
    public static class_4140<class_1309> field_18452 = new class_4140<>();
    public static class_4140<?> field_19293 = new class_4140<>();
    public static class_4140<java.util.UUID> field_22333 = new class_4140<>();
    public static class_4140<class_1309> field_22355 = new class_4140<>();
    public static class_4140<Boolean> field_22475 = new class_4140<>();
    public static class_4140<?> field_30243 = new class_4140<>();
    public class_4140() {}
}
