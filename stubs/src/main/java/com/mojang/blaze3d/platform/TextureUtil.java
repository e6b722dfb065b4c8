// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package com.mojang.blaze3d.platform;

public class TextureUtil {
    public TextureUtil() {}
}
