// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2186 {
    public static class_2186 method_9305() { return null; }
    public static class_2186 method_9306() { return null; }
    public static java.util.Collection<? extends class_1297> method_9307(com.mojang.brigadier.context.CommandContext<class_2168> a0, String a1) { return null; }
    public static class_2186 method_9308() { return null; }
    public static class_2186 method_9309() { return null; }
    public static java.util.Collection<class_3222> method_9312(com.mojang.brigadier.context.CommandContext<class_2168> a0, String a1) { return null; }
    public static class_1297 method_9313(com.mojang.brigadier.context.CommandContext a0, String a1) { return null; }
    public static class_3222 method_9315(com.mojang.brigadier.context.CommandContext a0, String a1) { return null; }
    public static java.util.Collection<? extends class_1297> method_9317(com.mojang.brigadier.context.CommandContext<class_2168> a0, String a1) { return null; }
    public class_2186() {}
}
