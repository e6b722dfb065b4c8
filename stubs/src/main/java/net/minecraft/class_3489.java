// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3489 {
    public static class_6862<class_1792> field_15527 = class_6862.<class_1792>method_40092(class_5321.<class_1792>ofRegistry(new class_2960("item")), new class_2960("minecraft", "fishes"));
    public static class_6862<class_1792> field_15541 = class_6862.<class_1792>method_40092(class_5321.<class_1792>ofRegistry(new class_2960("item")), new class_2960("minecraft", "music_discs"));
    public static class_6862<class_1792> field_18317 = class_6862.<class_1792>method_40092(class_5321.<class_1792>ofRegistry(new class_2960("item")), new class_2960("minecraft", "arrows"));
    public static class_6862<class_1792> field_42611 = class_6862.<class_1792>method_40092(class_5321.<class_1792>ofRegistry(new class_2960("item")), new class_2960("minecraft", "swords"));
    public static class_6862<class_1792> field_42612 = class_6862.<class_1792>method_40092(class_5321.<class_1792>ofRegistry(new class_2960("item")), new class_2960("minecraft", "axes"));
    public class_3489() {}
}
