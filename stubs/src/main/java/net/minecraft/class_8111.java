// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_8111 {
    public static class_5321<class_8110> field_42319;
    public static class_5321<class_8110> field_42320;
    public static class_5321<class_8110> field_42321;
    public static class_5321<class_8110> field_42328;
    public static class_5321<class_8110> field_42329;
    public static class_5321<class_8110> field_42330;
    public static class_5321<class_8110> field_42335;
    public static class_5321<class_8110> field_42337;
    public static class_5321<class_8110> field_42338;
    public static class_5321<class_8110> field_42339;
    public static class_5321<class_8110> field_42340;
    public static class_5321<class_8110> field_42341;
    public static class_5321<class_8110> field_42342;
    public static class_5321<class_8110> field_42343;
    public static class_5321<class_8110> field_42345;
    public static class_5321<class_8110> field_42346;
    public static class_5321<class_8110> field_42347;
    public static class_5321<class_8110> field_42349;
    public static class_5321<class_8110> field_42350;
    public static class_5321<class_8110> field_42352;
    public static class_5321<class_8110> field_42354;
    public static class_5321<class_8110> field_42356;
    public static class_5321<class_8110> field_42357;
    public static class_5321<class_8110> field_42358;
    public static class_5321<class_8110> field_42360;
    public static class_5321<class_8110> field_44868;
    public static class_5321<class_8110> field_44869;
    public class_8111() {}
}
