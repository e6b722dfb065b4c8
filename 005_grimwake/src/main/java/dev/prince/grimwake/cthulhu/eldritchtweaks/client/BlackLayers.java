/*
 * Bakes one 1024×512 texture of 32 radial cells (a filled pool, a soft halo, 13 ring bands and 12
 * holes; cells 27–31 stay empty) and declares the layer types that draw with it. Callers pick a
 * cell with POOL, HALO, ringCell or holeCell, and turn it into texture coordinates with u0/v0 plus
 * DU/DV. They must call ensure before drawing so the image is registered under ATLAS. ensure
 * re-bakes whenever the texture manager no longer holds the instance it registered last. Every
 * layer binds ATLAS; the layers differ in vertex format, shader and blend state.
 */
package dev.prince.grimwake.cthulhu.eldritchtweaks.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4668;

final class BlackLayers extends class_1921 {

    /**
     * Private and uncalled; extending the base type lets the static layer definitions below use
     * its inherited field_ constants unqualified.
     */
    private BlackLayers() {
        super("grimwake_black_unused", class_290.field_1592, class_293.class_5596.field_27382, 0, false, false,
                () -> {
                }, () -> {
                });
    }

    // ---- the one shared atlas --------------------------------------------
    static final class_2960 ATLAS = new class_2960("grimwake_reborn", "dynamic/eldritch_black_light");
    /**
     * An 8×4 grid of 128-pixel cells gives 32 cells, W = 1024 and H = 512.
     */
    static final int COLS = 8, ROWS = 4, CELL = 128;
    static final int W = COLS * CELL, H = ROWS * CELL;

    // Cell indices.
    static final int POOL = 0;
    static final int HALO = 1;
    // RING0 + (k - RING_Q0) = band radius k/20, k = 6..18.
    static final int RING0 = 2; // 2..14
    static final int RING_Q0 = 6, RING_Q1 = 18;
    // HOLE0 + k-1 = hole size k/20, k = 1..12.
    static final int HOLE0 = 15; // 15..26

    /**
     * Quantises to twentieths and clamps to the 13 ring cells: radius 0.5 gives q = 10, then 4, so
     * cell 6; 0.1 clamps to cell 2; 1.0 clamps to cell 14.
     */
    static int ringCell(float radius) {
        int q = Math.round(radius * 20.0f);
        q = Math.max(0, Math.min(RING_Q1 - RING_Q0, q - RING_Q0));
        return RING0 + q;
    }

    /**
     * Hole 0.30 gives q = 6, then 5, so cell 20; a hole of 0 clamps to cell 15 and anything above
     * 0.6 clamps to cell 26.
     */
    static int holeCell(float hole) {
        int q = Math.round(hole * 20.0f);
        q = Math.max(0, Math.min(HOLE_Q1 - HOLE_Q0, q - HOLE_Q0));
        return HOLE0 + q;
    }

    /**
     * Compile-time constants, so holeCell can use them even though they are declared below it.
     */
    static final int HOLE_Q0 = 1, HOLE_Q1 = 12;

    // Size of one cell in atlas UV units.
    static final float DU = 0.125f;
    /**
     * Equal to CELL/W and CELL/H; they must change if COLS or ROWS do.
     */
    static final float DV = 0.25f;

    /**
     * Cell 20 sits in column 4, row 2, so u0 = 512/1024 = 0.5 and v0 = 256/512 = 0.5.
     */
    static float u0(int cell) {
        return ((cell % COLS) * CELL) / (float) W;
    }

    static float v0(int cell) {
        return ((cell / COLS) * CELL) / (float) H;
    }

    // ---- atlas baking (lazy) ------------------------------------------------

    private static class_1043 tex;
    /**
     * Counts bakes; it rises again each time the registered texture has been replaced.
     */
    static int atlasMade;

    static boolean ensure(class_310 client) {
        class_1060 textures = client.method_1531();
        // Bakes on the first call and again whenever the entry under ATLAS is not this exact
        // object.
        if (tex == null || textures.method_34590(ATLAS, null) != tex) {
            class_1011 img = new class_1011(class_1011.class_1012.field_4997, W, H, false);
            for (int cell = 0; cell < COLS * ROWS; cell++) {
                int cx = (cell % COLS) * CELL, cy = (cell / COLS) * CELL;
                // With a radius of 62.5 pixels, r reaches 1 about 1.5 pixels inside each cell
                // edge, where profile returns 0, so every cell keeps an empty border between it
                // and its neighbours.
                float half = 62.5f;
                for (int py = 0; py < CELL; py++) {
                    for (int px = 0; px < CELL; px++) {
                        // Adding 0.5 samples pixel centres, so the shape is symmetric about the
                        // cell middle.
                        float dx = (px + 0.5f - CELL / 2f) / half;
                        float dy = (py + 0.5f - CELL / 2f) / half;
                        float r = (float) Math.sqrt(dx * dx + dy * dy);
                        float p = Math.max(0f, Math.min(1f, profile(cell, r)));
                        int v = Math.round(p * 255f);
                        // The same value goes into all four channels, so colour and alpha match;
                        // DARKEN blends on source colour.
                        img.method_4305(cx + px, cy + py, (v << 24) | (v << 16) | (v << 8) | v);
                    }
                }
            }
            tex = new class_1043(img);
            textures.method_4616(ATLAS, tex);
            atlasMade++;
        }
        // Returns true on every path.
        return true;
    }

    /** Alpha of a cell at normalized radius r; zero at and beyond the rim. */
    static float profile(int cell, float r) {
        if (r >= 1f)
            return 0f;
        if (cell == POOL) {
            // At r = 0.5, sm gives about 0.461, so alpha is 0.539 × 0.931 ≈ 0.50.
            float hole = sm(0.05f, 1.0f, r);
            return (1f - hole) * (1f - 0.15f * hole);
        }
        if (cell == HALO) {
            return 1f - sm(0.35f, 1.0f, r);
        }
        if (cell < HOLE0) {
            // ring: gaussian band around r0, faded near the rim
            float r0 = (RING_Q0 + (cell - RING0)) / 20f;
            float w = 0.22f;
            // At 0.22 from r0 the band has fallen to e⁻¹ ≈ 0.37.
            float x = (r - r0) / w;
            return (float) Math.exp(-x * x) * (1f - sm(0.80f, 1.0f, r));
        }
        if (cell < HOLE0 + HOLE_Q1) {
            // hole: zero inside 0.8h, full by 1.6h, fading toward the rim
            float h = (HOLE_Q0 + (cell - HOLE0)) / 20f;
            return sm(h * 0.8f, h * 1.6f, r) * (1f - sm(0.45f, 1.0f, r));
        }
        // Cells 27–31 are never given a shape.
        return 0f;
    }

    /**
     * A smoothstep from 0 at lo to 1 at hi; hi must exceed lo, which holds for every caller
     * because h > 0.
     */
    private static float sm(float lo, float hi, float x) {
        float k = Math.max(0f, Math.min(1f, (x - lo) / (hi - lo)));
        return k * k * (3f - 2f * k);
    }

    // ---- layer types -------------------------------------------------------

    /** dst.rgb *= (1 - src.rgb); destination alpha is kept. */
    static final class_4668.class_4685 DARKEN = new class_4668.class_4685("grimwake_black_darken", () -> {
        // With ZERO and ONE_MINUS_SRC_COLOR, a white texel blacks out the destination, black
        // leaves it as it is, and a texel of 0.5 halves it; ZERO/ONE leaves destination alpha
        // alone.
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(GlStateManager.class_4535.ZERO,
                GlStateManager.class_4534.ONE_MINUS_SRC_COLOR,
                GlStateManager.class_4535.ZERO, GlStateManager.class_4534.ONE);
    }, () -> {
        // Puts back the default blend function so the following draws don't inherit the darkening
        // state.
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    });

    /** Darkening layer drawn with the atlas. */
    static final class_1921 SHADE = class_1921.method_24049("grimwake_black_shade",
            class_290.field_20887, class_293.class_5596.field_27382, 16384, false, true,
            class_1921.class_4688.method_23598()
                    .method_34578(field_29439)
                    .method_34577(new class_4668.class_4683(ATLAS, true, false))
                    .method_23615(DARKEN)
                    .method_23603(field_21345)
                    .method_23616(field_21350)
                    .method_23617(false));

    /**
     * Same as SHADE except that it uses field_21366 for transparency instead of DARKEN.
     */
    static final class_1921 UV = class_1921.method_24049("grimwake_black_uv",
            class_290.field_20887, class_293.class_5596.field_27382, 16384, false, true,
            class_1921.class_4688.method_23598()
                    .method_34578(field_29439)
                    .method_34577(new class_4668.class_4683(ATLAS, true, false))
                    .method_23615(field_21366)
                    .method_23603(field_21345)
                    .method_23616(field_21350)
                    .method_23617(false));

    /**
     * Uses the field_1580 vertex format, the field_29407 shader and field_21370 transparency, adds
     * two more states, and sets the fifth argument to true.
     */
    static final class_1921 PACK_DARK =
            class_1921.method_24049("grimwake_black_pack_dark", class_290.field_1580,
                    class_293.class_5596.field_27382, 16384, true, true,
                    class_1921.class_4688.method_23598()
                            .method_34578(field_29407)
                            .method_34577(new class_4668.class_4683(ATLAS, true, false))
                            .method_23615(field_21370)
                            .method_23603(field_21345)
                            .method_23608(field_21383)
                            .method_23611(field_21385)
                            .method_23616(field_21350)
                            .method_23617(false));

    /**
     * Pairs with PACK_DARK's vertex format but uses the field_29414 shader and field_21366
     * transparency, and has neither of PACK_DARK's two extra states.
     */
    static final class_1921 PACK_UV = class_1921.method_24049("grimwake_black_pack_uv",
            class_290.field_1580, class_293.class_5596.field_27382, 16384, false, true,
            class_1921.class_4688.method_23598()
                    .method_34578(field_29414)
                    .method_34577(new class_4668.class_4683(ATLAS, true, false))
                    .method_23615(field_21366)
                    .method_23603(field_21345)
                    .method_23616(field_21350)
                    .method_23617(false));
}
