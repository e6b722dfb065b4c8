// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_8103 {
    public static class_6862<class_8110> field_42241 = class_6862.<class_8110>method_40092(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "field_42241"));
    public static class_6862<class_8110> field_42242 = class_6862.<class_8110>method_40092(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "field_42242"));
    public static class_6862<class_8110> field_42246 = class_6862.<class_8110>method_40092(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "field_42246"));
    public static class_6862<class_8110> field_42247 = class_6862.<class_8110>method_40092(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "field_42247"));
    public static class_6862<class_8110> field_42249 = class_6862.<class_8110>method_40092(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "field_42249"));
    public static class_6862<class_8110> field_42250 = class_6862.<class_8110>method_40092(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "field_42250"));
    public static class_6862<class_8110> field_42251 = class_6862.<class_8110>method_40092(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "field_42251"));
    public static class_6862<class_8110> field_42252 = class_6862.<class_8110>method_40092(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "field_42252"));
    public static class_6862<class_8110> field_42253 = class_6862.<class_8110>method_40092(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "field_42253"));
    public static class_6862<class_8110> field_42969 = class_6862.<class_8110>method_40092(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "field_42969"));
    public class_8103() {}
}
