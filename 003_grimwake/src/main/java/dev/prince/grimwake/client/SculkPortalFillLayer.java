/*
 * Draws the sculk doorway mist as a two-sided triangle, and the ritual panel's mist as a two-sided
 * slanted quad, through a custom shader program. The program is registered anew on every
 * core-shader load. While a shader pack is active, the doorway gets an opaque, dark, tinted
 * triangle through PackSafe instead, and the panel gets nothing. initialize must have run and its
 * callback must have supplied a program before either custom path draws anything. `draws` counts
 * only custom-path draws and is exposed for tests.
 */
package dev.prince.grimwake.client;

import java.io.IOException;

import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4668;
import net.minecraft.class_5944;

import org.slf4j.LoggerFactory;

/** Mist fill for the sculk doorway: a custom shader layer normally, and a
 * flat tinted triangle when a shader pack is loaded. */
public final class SculkPortalFillLayer extends class_1921 {
    /**
     * Written only by the registration callback and read lazily by MIST's shader supplier, so a
     * reload that swaps the program takes effect without rebuilding the layer.
     */
    private static class_5944 shader;
    /**
     * Built once at class load; the supplier returns whatever `shader` holds at draw time,
     * including null before the first successful load.
     */
    private static final class_1921 MIST = class_1921.method_24049(
            "sculk_doorway_mist", class_290.field_1575,
            class_293.class_5596.field_27382, 256, false, true,
            class_1921.class_4688.method_23598()
                    .method_34578(new class_4668.class_5942(() -> shader))
                    .method_23615(field_21370)
                    .method_23604(field_21348)
                    .method_23603(field_21344)
                    .method_23616(field_21350)
                    .method_23617(false));
    /**
     * Incremented only after a custom-shader draw in draw or drawPanel; fallback and skipped draws
     * leave it unchanged.
     */
    private static long draws;

    /**
     * Private with empty setup and teardown actions, so no instance can be created outside this
     * class.
     */
    private SculkPortalFillLayer() {
        super("sculk_mist_factory", class_290.field_1575,
                class_293.class_5596.field_27382, 256, false, true,
                () -> { }, () -> { });
    }

    public static void initialize() {
        CoreShaderRegistrationCallback.EVENT.register(context -> {
            // Cleared before registering so that a failed load leaves null and draw skips, rather
            // than keeping the program from the previous load.
            shader = null;
            try {
                context.register(new class_2960(
                                "grimwake_reborn", "sculk_doorway_mist"),
                        class_290.field_1575, program -> shader = program);
            } catch (IOException error) {
                // Only IOException is caught; after logging, `shader` stays null and the custom
                // path draws nothing until a later reload succeeds.
                LoggerFactory.getLogger("SculkDoorway").error(
                        "Own portal mist shader failed; triangle outline stays visible",
                        error);
            }
        });
    }

    /**
     * White tint: the custom path writes colour 255,255,255, and the fallback gets its full dark
     * base of 14,44,68.
     */
    public static void draw(class_4587 matrices, class_4597 consumers) {
        draw(matrices, consumers, 0xFFFFFF);
    }

    /** Shader-pack path: an opaque dark triangle tinted by the given color,
     * skipped during shadow passes. */
    private static void fillFx(class_4587 matrices, class_4597 consumers,
                               int rgb) {
        PackSafe.fallback("sculk-mist");
        // Returns before requesting a buffer, so shadow passes get no geometry at all.
        if (PackSafe.shadowPass()) return;
        class_4588 out = consumers.getBuffer(PackSafe.opaqueFill(
                new class_2960("minecraft", "textures/misc/white.png")));
        var matrix = matrices.method_23760();
        // Plane-local (u, v) with v up: apex, right base, left base.
        float[][] points = {{.5F, 1F}, {1F, 0F}, {0F, 0F}, {0F, 0F}};
        // Each channel scales into a fixed dark ceiling with truncating integer division; for
        // 0x808080 this gives r=14*128/255=7, g=44*128/255=22, b=68*128/255=34.
        int r = 14 * (rgb >> 16 & 0xFF) / 255;
        int g = 44 * (rgb >> 8 & 0xFF) / 255;
        int b = 68 * (rgb & 0xFF) / 255;
        // Points 2 and 3 are equal, so each quad collapses to a triangle; the second pass walks
        // indices 3,2,1,0, reversing the winding for the opposite face.
        for (int side = 0; side < 2; side++) {
            for (int i = 0; i < 4; i++) {
                float[] p = points[side == 0 ? i : 3 - i];
                PackSafe.vertex(out, matrix, p[0], p[1], .503F,
                        (r), (g), (b), 255, .5F, .5F);
            }
        }
    }

    public static void draw(class_4587 matrices, class_4597 consumers,
                            int rgb) {
        // Any RuntimeException or LinkageError from the fallback goes to PackSafe.fail, and the
        // method still returns, so a pack-path failure never falls through to the custom shader.
        if (PackSafe.shaderPack()) {
            try { fillFx(matrices, consumers, rgb); }
            catch (RuntimeException | LinkageError e) {
                PackSafe.fail("sculk mist", e);
            }
            return;
        }
        // With no loaded program, nothing is drawn and `draws` is not incremented.
        if (shader == null) return;
        PackSafe.custom("sculk-mist");
        class_4588 out = consumers.getBuffer(MIST);
        var matrix = matrices.method_23760();
        // Plane-local (u, v): apex up-center, base across the bottom; the
        // quad degenerates to a triangle, and the second pass reverses the
        // winding for the back face.
        float[][] points = {{.5F, 1F}, {1F, 0F}, {0F, 0F}, {0F, 0F}};
        for (int side = 0; side < 2; side++) {
            for (int i = 0; i < 4; i++) {
                float[] p = points[side == 0 ? i : 3 - i];
                // The texture coordinates equal the plane position, so the shader sees (0..1,
                // 0..1) across the triangle; colour is the untouched rgb with alpha 255.
                out.method_22918(matrix.method_23761(), p[0], p[1], .503F)
                        .method_22913(p[0], p[1])
                        .method_1336(rgb >> 16 & 255, rgb >> 8 & 255,
                                rgb & 255, 255)
                        .method_1344();
            }
        }
        draws++;
    }

    /** Mist for the slanted ritual panel, drawn on both faces; u is shifted
     * by 2 relative to the doorway fill. */
    public static void drawPanel(class_4587 matrices, class_4597 consumers) {
        // Unlike draw, the shader-pack branch only records the fallback and draws no substitute
        // panel.
        if (PackSafe.shaderPack()) {
            PackSafe.fallback("sculk-mist-panel");
            return;
        }
        if (shader == null) return;
        PackSafe.custom("sculk-mist-panel");
        class_4588 out = consumers.getBuffer(MIST);
        var matrix = matrices.method_23760();
        // Not degenerate: the top edge runs u .12 to 1 and the bottom u 0 to .88, a parallelogram
        // leaning right; its depth of .502 sits just below the doorway's .503.
        float[][] points = {{.12F, 1F}, {1F, 1F}, {.88F, 0F}, {0F, 0F}};
        for (int side = 0; side < 2; side++) {
            for (int i = 0; i < 4; i++) {
                float[] p = points[side == 0 ? i : 3 - i];
                // With the +2 shift, the panel's u spans 2.12..3 against the doorway's 0..1, while
                // v stays 0..1.
                out.method_22918(matrix.method_23761(), p[0], p[1],
                                .502F)
                        .method_22913(2F + p[0], p[1])
                        .method_1336(255, 255, 255, 255)
                        .method_1344();
            }
        }
        draws++;
    }

    public static boolean readyForTests() {
        // True only while the most recent shader load supplied a program, because the callback
        // resets the field first.
        return shader != null;
    }

    public static long drawsForTests() {
        return draws;
    }
}
