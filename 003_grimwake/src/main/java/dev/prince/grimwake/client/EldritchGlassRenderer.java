/*
 * Registers a custom core shader through Fabric's shader callback and, once it has loaded, draws a
 * fixed texture with it as two stacked quads. init must be called before shaders load for the
 * callback to capture the program. Until then draw returns false and renders nothing, which lets
 * callers tell whether the artwork was drawn.
 */
package dev.prince.grimwake.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.minecraft.class_284;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_5944;

import org.joml.Matrix4f;

/** Draws the Eldritch artwork through its own core shader. */
public final class EldritchGlassRenderer {
    /**
     * Set by the registration callback; null until shaders have loaded.
     */
    private static class_5944 shader;
    private static final class_2960 ART = new class_2960("grimwake_reborn", "textures/gui/eldritch_reference.png");

    private EldritchGlassRenderer() {}

    /** Registers the eldritch_glass core shader and keeps it once loaded. */
    public static void init() {
        CoreShaderRegistrationCallback.EVENT.register(context -> context.register(
                new class_2960("grimwake_reborn", "eldritch_glass"), class_290.field_1575,
                program -> shader = program));
    }

    public static boolean ready() { return shader != null; }

    /** Draws the artwork as two halves pushed apart by spread; returns false until the shader is loaded. */
    public static boolean draw(class_332 draw, double spread, int theme) {
        if (shader == null) return false;
        draw.method_51452(); // flush pending draws before changing render state
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderTexture(0, ART);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        // Theme is set only when the loaded shader declares that uniform.
        class_284 uniform = shader.method_34582("Theme");
        if (uniform != null) uniform.method_1251(theme);

        class_287 quad = class_289.method_1348().method_1349();
        quad.method_1328(class_293.class_5596.field_27382, class_290.field_1575);
        Matrix4f transform = draw.method_51448().method_23760().method_23761();
        // The texture is treated as 1448 units tall and split at 650; y = (v − 714) / 4 gives the
        // top half −178.5..−16 and the bottom −16..183.5, and spread then moves each 24 units
        // apart, so spread 1 gives −202.5..−40 and 8..207.5.
        for (int side = 0; side < 2; side++) {
            float v0 = side == 0 ? 0f : 650f, v1 = side == 0 ? 650f : 1448f;
            float shift = (float)(spread * (side == 0 ? -24 : 24));
            float x0 = -135.75f, x1 = 135.75f;
            float y0 = (v0 - 714f) / 4f + shift, y1 = (v1 - 714f) / 4f + shift;
            quad.method_22918(transform, x0, y1, 0f).method_22913(0f, v1 / 1448f).method_1336(255,255,255,255).method_1344();
            quad.method_22918(transform, x1, y1, 0f).method_22913(1f, v1 / 1448f).method_1336(255,255,255,255).method_1344();
            quad.method_22918(transform, x1, y0, 0f).method_22913(1f, v0 / 1448f).method_1336(255,255,255,255).method_1344();
            quad.method_22918(transform, x0, y0, 0f).method_22913(0f, v0 / 1448f).method_1336(255,255,255,255).method_1344();
        }
        class_286.method_43433(quad.method_1326());
        // Culling is enabled and blending disabled afterwards, regardless of their state before
        // the call.
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        return true;
    }
}
