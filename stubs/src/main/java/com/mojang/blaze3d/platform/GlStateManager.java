// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public GlStateManager() {}
    public enum class_4534 {
        ;
    }
    public enum class_4535 {
        ;
    }
}
