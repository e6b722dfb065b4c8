// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2232 {
    public static class_2232 method_9441() { return null; }
    public static class_2960 method_9443(com.mojang.brigadier.context.CommandContext a0, String a1) { return null; }
    public class_2232() {}
}
