// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** The game's entity attributes, with their default values and ranges. */
public class class_5134 {
    public static class_1320 field_23716 = register("generic.max_health", 20, 1, 1024);
    public static class_1320 field_23717 = register("generic.follow_range", 32, 0, 2048);
    public static class_1320 field_23718 = register("generic.knockback_resistance", 0, 0, 1);
    public static class_1320 field_23719 = register("generic.movement_speed", 0.7, 0, 1024);
    public static class_1320 field_23720 = register("generic.flying_speed", 0.4, 0, 1024);
    public static class_1320 field_23721 = register("generic.attack_damage", 2, 0, 2048);
    public static class_1320 field_23722 = register("generic.attack_knockback", 0, 0, 5);
    public static class_1320 field_23723 = register("generic.attack_speed", 4, 0, 1024);
    public static class_1320 field_23724 = register("generic.armor", 0, 0, 30);
    public static class_1320 field_23725 = register("generic.armor_toughness", 0, 0, 20);
    public static class_1320 field_23726 = register("generic.luck", 0, -1024, 1024);

    private static class_1320 register(String name, double defaultValue, double min, double max) {
        class_1320 attribute = new class_1320("attribute.name." + name, defaultValue, min, max);
        class_2378.method_10230(class_7923.field_41190, new class_2960(name), attribute);
        return attribute;
    }

    public class_5134() {}
}
