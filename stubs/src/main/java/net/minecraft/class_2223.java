// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2223 {
    public static class_2223 method_9417(class_7157 a0) { return null; }
    public static class_2394 method_9421(com.mojang.brigadier.context.CommandContext a0, String a1) { return null; }
    public class_2223() {}
}
