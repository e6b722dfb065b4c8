// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3481 {
    public static class_6862<class_2248> field_15475;
    public static class_6862<class_2248> field_15480;
    public static class_6862<class_2248> field_20338;
    public static class_6862<class_2248> field_20339;
    public static class_6862<class_2248> field_21952;
    public static class_6862<class_2248> field_23799;
    public static class_6862<class_2248> field_25806;
    public static class_6862<class_2248> field_25807;
    public static class_6862<class_2248> field_26983;
    public class_3481() {}
}
