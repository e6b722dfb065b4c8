// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1972 {
    public static class_5321<class_1959> field_9424 = class_5321.<class_1959>method_29179(class_5321.<class_1959>ofRegistry(new class_2960("worldgen/biome")), new class_2960("minecraft", "field_9424"));
    public class_1972() {}
}
