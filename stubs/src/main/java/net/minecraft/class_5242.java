// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_5242 {
    public static class_5242 method_27643() { return null; }
    public static java.util.UUID method_27645(com.mojang.brigadier.context.CommandContext a0, String a1) { return null; }
    public class_5242() {}
}
