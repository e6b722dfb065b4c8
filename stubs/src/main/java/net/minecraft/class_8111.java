// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

/** The keys of the game's damage types, each under its id in the game. */
public class class_8111 {
    /**
     * These damage type keys are not final here, unlike the game's, so reassigning one changes the
     * key that every later lookup sees; class_8109 reads field_42320 and field_42321 on each call
     * to method_48802 and method_48811, so a new value takes effect there at once.
     */
    public static class_5321<class_8110> field_42319 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "mob_attack_no_aggro"));
    public static class_5321<class_8110> field_42320 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "player_attack"));
    public static class_5321<class_8110> field_42321 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "arrow"));
    public static class_5321<class_8110> field_42328 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "thrown"));
    public static class_5321<class_8110> field_42329 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "indirect_magic"));
    public static class_5321<class_8110> field_42330 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "thorns"));
    public static class_5321<class_8110> field_42335 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "in_fire"));
    public static class_5321<class_8110> field_42337 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "on_fire"));
    public static class_5321<class_8110> field_42338 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "lava"));
    public static class_5321<class_8110> field_42339 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "hot_floor"));
    public static class_5321<class_8110> field_42340 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "in_wall"));
    public static class_5321<class_8110> field_42341 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "cramming"));
    public static class_5321<class_8110> field_42342 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "drown"));
    public static class_5321<class_8110> field_42343 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "starve"));
    public static class_5321<class_8110> field_42345 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "fall"));
    public static class_5321<class_8110> field_42346 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "fly_into_wall"));
    public static class_5321<class_8110> field_42347 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "out_of_world"));
    public static class_5321<class_8110> field_42349 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "magic"));
    public static class_5321<class_8110> field_42350 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "wither"));
    public static class_5321<class_8110> field_42352 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "dry_out"));
    public static class_5321<class_8110> field_42354 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "freeze"));
    public static class_5321<class_8110> field_42356 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "falling_block"));
    public static class_5321<class_8110> field_42357 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "falling_anvil"));
    public static class_5321<class_8110> field_42358 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "falling_stalactite"));
    public static class_5321<class_8110> field_42360 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "mob_attack"));
    public static class_5321<class_8110> field_44868 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "outside_border"));
    public static class_5321<class_8110> field_44869 = class_5321.<class_8110>method_29179(class_5321.<class_8110>ofRegistry(new class_2960("damage_type")), new class_2960("minecraft", "generic_kill"));
    public class_8111() {}
}
