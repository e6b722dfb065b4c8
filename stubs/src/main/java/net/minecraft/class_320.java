// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_320 {
    public com.mojang.authlib.GameProfile method_1677() { return null; }
    public class_320() {}
}
