// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

/**
 * The game declares these biome tag keys final; here the static fields are not, so code can
 * reassign them.
 */
public class class_6908 {
    public static class_6862<class_1959> field_36508 = class_6862.<class_1959>method_40092(class_5321.<class_1959>ofRegistry(new class_2960("worldgen/biome")), new class_2960("minecraft", "is_deep_ocean"));
    public static class_6862<class_1959> field_36509 = class_6862.<class_1959>method_40092(class_5321.<class_1959>ofRegistry(new class_2960("worldgen/biome")), new class_2960("minecraft", "is_ocean"));
    public static class_6862<class_1959> field_36511 = class_6862.<class_1959>method_40092(class_5321.<class_1959>ofRegistry(new class_2960("worldgen/biome")), new class_2960("minecraft", "is_river"));
    public static class_6862<class_1959> field_36513 = class_6862.<class_1959>method_40092(class_5321.<class_1959>ofRegistry(new class_2960("worldgen/biome")), new class_2960("minecraft", "is_badlands"));
    public static class_6862<class_1959> field_36518 = class_6862.<class_1959>method_40092(class_5321.<class_1959>ofRegistry(new class_2960("worldgen/biome")), new class_2960("minecraft", "is_nether"));
    public class_6908() {}
}
