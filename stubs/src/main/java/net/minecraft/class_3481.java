// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

/**
 * Holds static block tag keys, each naming a tag in the "minecraft" namespace of the "block"
 * registry. Unlike the game's fields, these are not final, so code can reassign them.
 */
public class class_3481 {
    public static class_6862<class_2248> field_15475 = class_6862.<class_2248>method_40092(class_5321.<class_2248>ofRegistry(new class_2960("block")), new class_2960("minecraft", "logs"));
    public static class_6862<class_2248> field_15480 = class_6862.<class_2248>method_40092(class_5321.<class_2248>ofRegistry(new class_2960("block")), new class_2960("minecraft", "small_flowers"));
    public static class_6862<class_2248> field_20338 = class_6862.<class_2248>method_40092(class_5321.<class_2248>ofRegistry(new class_2960("block")), new class_2960("minecraft", "tall_flowers"));
    public static class_6862<class_2248> field_20339 = class_6862.<class_2248>method_40092(class_5321.<class_2248>ofRegistry(new class_2960("block")), new class_2960("minecraft", "flowers"));
    public static class_6862<class_2248> field_21952 = class_6862.<class_2248>method_40092(class_5321.<class_2248>ofRegistry(new class_2960("block")), new class_2960("minecraft", "fire"));
    public static class_6862<class_2248> field_23799 = class_6862.<class_2248>method_40092(class_5321.<class_2248>ofRegistry(new class_2960("block")), new class_2960("minecraft", "campfires"));
    public static class_6862<class_2248> field_25806 = class_6862.<class_2248>method_40092(class_5321.<class_2248>ofRegistry(new class_2960("block")), new class_2960("minecraft", "base_stone_overworld"));
    public static class_6862<class_2248> field_25807 = class_6862.<class_2248>method_40092(class_5321.<class_2248>ofRegistry(new class_2960("block")), new class_2960("minecraft", "base_stone_nether"));
    public static class_6862<class_2248> field_26983 = class_6862.<class_2248>method_40092(class_5321.<class_2248>ofRegistry(new class_2960("block")), new class_2960("minecraft", "candles"));
    public class_3481() {}
}
