// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_8111 {
    public static class_5321<class_8110> field_42319 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "field_42319"));
    public static class_5321<class_8110> field_42320 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "field_42320"));
    public static class_5321<class_8110> field_42321 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "field_42321"));
    public static class_5321<class_8110> field_42328 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "field_42328"));
    public static class_5321<class_8110> field_42329 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "field_42329"));
    public static class_5321<class_8110> field_42330 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "field_42330"));
    public static class_5321<class_8110> field_42335 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "field_42335"));
    public static class_5321<class_8110> field_42337 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "field_42337"));
    public static class_5321<class_8110> field_42338 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "field_42338"));
    public static class_5321<class_8110> field_42339 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "field_42339"));
    public static class_5321<class_8110> field_42340 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "field_42340"));
    public static class_5321<class_8110> field_42341 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "field_42341"));
    public static class_5321<class_8110> field_42342 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "field_42342"));
    public static class_5321<class_8110> field_42343 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "field_42343"));
    public static class_5321<class_8110> field_42345 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "field_42345"));
    public static class_5321<class_8110> field_42346 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "field_42346"));
    public static class_5321<class_8110> field_42347 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "field_42347"));
    public static class_5321<class_8110> field_42349 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "field_42349"));
    public static class_5321<class_8110> field_42350 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "field_42350"));
    public static class_5321<class_8110> field_42352 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "field_42352"));
    public static class_5321<class_8110> field_42354 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "field_42354"));
    public static class_5321<class_8110> field_42356 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "field_42356"));
    public static class_5321<class_8110> field_42357 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "field_42357"));
    public static class_5321<class_8110> field_42358 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "field_42358"));
    public static class_5321<class_8110> field_42360 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "field_42360"));
    public static class_5321<class_8110> field_44868 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "field_44868"));
    public static class_5321<class_8110> field_44869 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "field_44869"));
    public class_8111() {}
}
