// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public enum class_4534 { ONE, ZERO, ONE_MINUS_SRC_ALPHA, ONE_MINUS_SRC_COLOR, SRC_ALPHA }
    public enum class_4535 { ONE, ZERO, SRC_ALPHA, ONE_MINUS_SRC_ALPHA }
}
