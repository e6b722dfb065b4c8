// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_5944;
import net.minecraft.class_8251;
import com.mojang.blaze3d.platform.GlStateManager;
import org.joml.Matrix4f;

/** Render state holder: there is no graphics device here, so it only keeps what is set. */
public final class RenderSystem {
    private RenderSystem() {}

    private static final float[] shaderColor = {1f, 1f, 1f, 1f};
    private static final int[] shaderTextures = new int[12];
    private static float fogStart, fogEnd = 1f, glintAlpha = 1f;
    private static Supplier<class_5944> shader = () -> null;
    private static Matrix4f projection = new Matrix4f(), savedProjection = new Matrix4f();
    private static final Matrix4f modelView = new Matrix4f();
    private static final Matrix4f textureMatrix = new Matrix4f();
    private static final class_4587 modelViewStack = new class_4587();

    public static void setShaderColor(float r, float g, float b, float a) { shaderColor[0] = r; shaderColor[1] = g; shaderColor[2] = b; shaderColor[3] = a; }
    public static float[] getShaderColor() { return shaderColor; }
    public static void setShaderFogStart(float start) { fogStart = start; }
    public static float getShaderFogStart() { return fogStart; }
    public static void setShaderFogEnd(float end) { fogEnd = end; }
    public static float getShaderFogEnd() { return fogEnd; }
    public static void setShaderFogColor(float r, float g, float b) {}
    public static void setShaderGlintAlpha(float alpha) { glintAlpha = alpha; }
    public static float getShaderGlintAlpha() { return glintAlpha; }
    public static void setShader(Supplier<class_5944> supplier) { shader = supplier; }
    public static class_5944 getShader() { return shader.get(); }
    /**
     * The id is ignored in this stub, so the slot keeps its old value; the game's RenderSystem
     * looks the texture up and stores its GL id in the slot.
     */
    public static void setShaderTexture(int slot, class_2960 id) {}
    public static void setShaderTexture(int slot, int glId) { shaderTextures[slot] = glId; }
    public static int getShaderTexture(int slot) { return shaderTextures[slot]; }
    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void defaultBlendFunc() {}
    public static void blendFunc(GlStateManager.class_4535 src, GlStateManager.class_4534 dst) {}
    public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {}
    public static void blendFuncSeparate(GlStateManager.class_4535 srcRgb, GlStateManager.class_4534 dstRgb, GlStateManager.class_4535 srcAlpha, GlStateManager.class_4534 dstAlpha) {}
    public static void enableCull() {}
    public static void disableCull() {}
    public static void enableDepthTest() {}
    public static void disableDepthTest() {}
    public static void depthMask(boolean mask) {}
    public static void clearColor(float r, float g, float b, float a) {}
    public static Matrix4f getProjectionMatrix() { return projection; }
    public static void setProjectionMatrix(Matrix4f matrix, class_8251 sorter) { projection = matrix; }
    public static void backupProjectionMatrix() { savedProjection = projection; }
    public static void restoreProjectionMatrix() { projection = savedProjection; }
    public static Matrix4f getModelViewMatrix() { return modelView; }
    public static class_4587 getModelViewStack() { return modelViewStack; }
    /**
     * This does nothing here, so getModelViewMatrix stays the identity it started as, whereas the
     * game copies the top of the model-view stack into that matrix.
     */
    public static void applyModelViewMatrix() {}
    public static void setTextureMatrix(Matrix4f matrix) { textureMatrix.set(matrix); }
    public static void resetTextureMatrix() { textureMatrix.identity(); }
}
