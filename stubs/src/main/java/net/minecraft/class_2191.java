// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2191 {
    public static class_2191 method_9329() { return null; }
    public static java.util.Collection<com.mojang.authlib.GameProfile> method_9330(com.mojang.brigadier.context.CommandContext<class_2168> a0, String a1) { return null; }
    public class_2191() {}
}
