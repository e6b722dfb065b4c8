// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1132 extends net.minecraft.server.MinecraftServer {
    public class_1132() {}
}
