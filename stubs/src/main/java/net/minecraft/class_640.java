// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_640 {
    public int method_2959() { return 0; }
    private com.mojang.authlib.GameProfile profile;
    /** The skin and other textures of the profile, and whether they have been loaded (read through the mod's accessor). */
    private final java.util.Map<com.mojang.authlib.minecraft.MinecraftProfileTexture.Type, class_2960> field_3742 = new java.util.HashMap<>();
    private boolean field_3740;
    public com.mojang.authlib.GameProfile method_2966() { return profile; }
    public class_2960 method_2968() { return new class_2960("minecraft", "textures/entity/player/wide/steve.png"); }
    public String method_2977() { return "default"; }
    public class_640() {}
    public class_640(com.mojang.authlib.GameProfile a0) { profile = a0; }
}
