// Stand-in for building and running the mod here: a plain replacement of authlib, not its code.
package com.mojang.authlib.minecraft;

/** A texture of a player's profile. */
public class MinecraftProfileTexture {
    public enum Type {
        SKIN
    }
}
