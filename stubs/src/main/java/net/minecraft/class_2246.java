// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2246 {
    public static class_2248 field_10009;
    public static class_2248 field_10027;
    public static class_2248 field_10029;
    public static class_2248 field_10033;
    public static class_2248 field_10034;
    public static class_2248 field_10036;
    public static class_2248 field_10049;
    public static class_2248 field_10075;
    public static class_2248 field_10091;
    public static class_2248 field_10092;
    public static class_2248 field_10124;
    public static class_2248 field_10147;
    public static class_2248 field_10164;
    public static class_2248 field_10166;
    public static class_2248 field_10184;
    public static class_2248 field_10225;
    public static class_2248 field_10227;
    public static class_2248 field_10248;
    public static class_2248 field_10253;
    public static class_2248 field_10261;
    public static class_2248 field_10272;
    public static class_2248 field_10295;
    public static class_2248 field_10316;
    public static class_2248 field_10331;
    public static class_2248 field_10343;
    public static class_2248 field_10359;
    public static class_2248 field_10380;
    public static class_2248 field_10384;
    public static class_2248 field_10399;
    public static class_2248 field_10477;
    public static class_2248 field_10491;
    public static class_2248 field_10499;
    public static class_2248 field_10535;
    public static class_2248 field_10555;
    public static class_2248 field_10606;
    public static class_2248 field_10613;
    public static class_2248 field_16999;
    public static class_2248 field_17350;
    public static class_2248 field_21212;
    public static class_2248 field_22089;
    public static class_2248 field_23860;
    public static class_2248 field_27879;
    public static class_2248 field_28048;
    public static class_2248 field_9984;
    public static class_2248 field_9996;
    public static class_2248 field_9997;
    public class_2246() {}
}
