// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package com.mojang.blaze3d.platform;

public class TextureUtil {
    public static void prepareImage(int id, int levels, int width, int height) {}
}
