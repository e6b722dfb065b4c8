// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

/**
 * Unlike the game's damage type tags, these static keys are not final, so an assignment anywhere
 * replaces a tag key for every later reader.
 */
public class class_8103 {
    public static class_6862<class_8110> field_42241 = class_6862.<class_8110>method_40092(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "bypasses_armor"));
    public static class_6862<class_8110> field_42242 = class_6862.<class_8110>method_40092(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "bypasses_invulnerability"));
    public static class_6862<class_8110> field_42246 = class_6862.<class_8110>method_40092(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "is_fire"));
    public static class_6862<class_8110> field_42247 = class_6862.<class_8110>method_40092(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "is_projectile"));
    public static class_6862<class_8110> field_42249 = class_6862.<class_8110>method_40092(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "is_explosion"));
    public static class_6862<class_8110> field_42250 = class_6862.<class_8110>method_40092(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "is_fall"));
    public static class_6862<class_8110> field_42251 = class_6862.<class_8110>method_40092(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "is_drowning"));
    public static class_6862<class_8110> field_42252 = class_6862.<class_8110>method_40092(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "is_freezing"));
    public static class_6862<class_8110> field_42253 = class_6862.<class_8110>method_40092(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "is_lightning"));
    public static class_6862<class_8110> field_42969 = class_6862.<class_8110>method_40092(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "bypasses_cooldown"));
    public class_8103() {}
}
