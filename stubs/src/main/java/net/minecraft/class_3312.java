// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3312 {
    public java.util.Optional<com.mojang.authlib.GameProfile> method_14512(java.util.UUID a0) { return java.util.Optional.empty(); }
    public java.util.Optional<com.mojang.authlib.GameProfile> method_14515(String a0) { return java.util.Optional.empty(); }
    public class_3312() {}
}
