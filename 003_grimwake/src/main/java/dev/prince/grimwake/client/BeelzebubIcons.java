/*
 * Renders menu icon items either as a textured quad or, when no texture resource exists, as
 * built-in pixel art. `render` reads an `icon` kind from the stack tag, picks a texture, and
 * checks that the resource is present. With a shader pack active it draws through `PackSafe` and
 * draws nothing in the shadow pass. Otherwise it uses a render layer cached per texture in
 * `TEXTURES`. The fallback paints the 20×16 glyph maps cell by cell through `PIXELS`. Each
 * successful draw increments a counter that tests read.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.BeelzebubMenuPanels;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4668;
import net.minecraft.class_757;
import net.minecraft.class_811;

/** Item renderer for menu card icons: textures when present, built-in pixel art otherwise. */
public final class BeelzebubIcons extends class_1921 {
    /**
     * Layer for the pixel-art fallback; its vertices carry only position and color, matching the
     * `vertex` helper below.
     */
    private static final class_1921 PIXELS = class_1921.method_24049(
            "beel_original_icons",
            class_290.field_1576,
            class_293.class_5596.field_27382,
            4096, false, true,
            class_4688.method_23598()
                    .method_34578(new class_4668.class_5942(class_757::method_34540))
                    .method_23615(field_21370)
                    .method_23603(field_21345)
                    .method_23604(field_21348)
                    .method_23617(false));

    /**
     * Glyph maps of 16 rows by 20 columns; `.` and any glyph without a case in `color` return 0
     * and are left undrawn.
     */
    private static final String[] BEE = {
            "....................",".....WW....WW.......","....WwwW..WwwW......","...WwwwW..WwwwW.....",
            "....WW.KKKK.WW......","......KYYYYK........",".....KYKKKKYK.......","....KYyYYYYyYK......",
            "....KYYKKKKYYK......","....KYYKKKKYYK......","....KYyYYYYyYK......",".....KYKKKKYK.......",
            "......KYYYYK........",".......KKKK.........",".......K..K.........","...................."};
    private static final String[] SPIDER = {
            "....................","..KK............KK..","...KK..........KK...","....KK..KKKK..KK....",
            "..KK.KKKddddKKK.KK..","....KKKdRRdRRdKK....","..KKKKKddddddKKKKK..","....KKKKddddKKKK....",
            "...KK..KKddKK..KK...","..KK...KddddK...KK..",".KK...KKddddKK...KK.",".....KK.KKKK.KK.....",
            "....KK........KK....","...KK..........KK...","....................","...................."};
    /**
     * Indexed by `color`; since 0 means "skip", pure black cannot be painted, and the darkest
     * entry is a near-black.
     */
    private static final int[] COLORS = {
            0x211A12, 0xFFBD22, 0xCB8115, 0xFFF4D0, 0xC6DBD7, 0x2E2024, 0xEF233B};

    /**
     * One layer per texture, created on first use and kept for later draws.
     */
    private static final Map<class_2960, class_1921> TEXTURES =
            new HashMap<> ();
    private static long draws;

    private static class_1921 textured(class_2960 texture) {
        return TEXTURES.computeIfAbsent(texture,
                t -> class_1921.method_24049("beel_ui_art_" + t.method_12832(),
            class_290.field_1575, class_293.class_5596.field_27382, 256, false, true,
            class_1921.class_4688.method_23598()
                .method_34578(new class_4668.class_5942(class_757::method_34543))
                .method_34577(new class_4668.class_4683(t,
                        t.method_12832().startsWith("textures/gui/beel/labels/"), false))
                .method_23615(field_21370).method_23604(field_21348)
                .method_23603(field_21345).method_23616(class_4668.field_21349)
            .method_23617(false)));
    }

    /**
     * Setup and teardown callbacks do nothing. Extending the parent lets the static layer builders
     * refer to its inherited fields unqualified.
     */
    public BeelzebubIcons() {
        super("beel_icon_factory", class_290.field_1576,
                class_293.class_5596.field_27382, 4096, false, true, () -> { }, () -> { });
    }

    public static void register() {
        BuiltinItemRendererRegistry.INSTANCE.register(BeelzebubMenuPanels.ICON, BeelzebubIcons::render);
    }

    private static int color(char glyph) {
        return switch (glyph) {
            case 'W' -> COLORS[3]; case 'Y' -> COLORS[1]; case 'y' -> COLORS[2]; case 'w' -> COLORS[4];
            case 'd' -> COLORS[5]; case 'R' -> COLORS[6]; case 'K' -> COLORS[0]; default -> 0;
        };
    }

    private static void render(class_1799 stack, class_811 mode,
        class_4587 matrices, class_4597 providers, int light, int overlay) {
        // A stack without a tag renders as kind 0.
        int kind = stack.method_7969() == null ? 0 : stack.method_7969().method_10550("icon");
        class_2960 texture = switch (kind) {
            case 0 -> new class_2960("xaerominimap", "entity/icon/sprite/the_bumblezone/beehemoth.png");
            case 1 -> new class_2960("the_bumblezone", "textures/entity_icon/bee_queen.png");
            case 2 -> new class_2960("derelict", "textures/item/spiderling_in_a_bucket.png");
            case 3 -> new class_2960("grimwake_reborn", "textures/gui/beel/beel-head-reference-cutout-v1.png");
            case 10 -> new class_2960("grimwake_reborn", "textures/gui/beel/bee-cutout-v1.png");
            case 11 -> new class_2960("grimwake_reborn", "textures/gui/beel/rose-spider-cutout-v1.png");
            case 12 -> new class_2960("grimwake_reborn", "textures/gui/beel/pixel-spider-cutout-v1.png");
            default -> null;
        };
        // Kinds 14, 15 and 20 are set outside the switch; any kind left with no texture falls
        // through to pixel art.
        if (kind == 14) texture = new class_2960("grimwake_reborn",
                "textures/gui/beel/bee-dipper-outline-v2.png");
        if (kind == 15) texture = new class_2960("grimwake_reborn",
                "textures/gui/beel/quick-guide-red-book-v1.png");
        // A label must be exactly 16 lowercase hex characters to become a texture path; otherwise
        // kind 20 draws the bee pixel art.
        if (kind == 20 && stack.method_7969() != null
                && stack.method_7969().method_10558("label").matches("[a-f0-9]{16}"))
            texture = new class_2960("grimwake_reborn", "textures/gui/beel/labels/" +
                    stack.method_7969().method_10558("label") + ".png");
        // Opacity defaults to 255 when the key is absent and is clamped to 0..255. Only the
        // textured paths use it.
        int opacity = stack.method_7969() != null && stack.method_7969().method_10545("opacity")
                ? Math.max(0, Math.min(255, stack.method_7969().method_10550("opacity"))) : 255;
        // A missing spider texture is replaced by the bundled pixel-spider cutout before the
        // presence check.
        if (kind == 2 && class_310.method_1551().method_1478()
                .method_14486(texture).isEmpty()) texture = new class_2960("grimwake_reborn",
                "textures/gui/beel/pixel-spider-cutout-v1.png");
        if (texture != null && class_310.method_1551().method_1478()
                .method_14486(texture).isPresent()) {
            if (PackSafe.shaderPack()) {
                // Nothing is drawn in the shadow pass and the counter is not incremented; a
                // failure inside the shader path is reported to `PackSafe.fail` and likewise
                // leaves the counter unchanged.
                if (PackSafe.shadowPass()) return;
                try {
                    PackSafe.fallback("beel-icons");
                    var fx = providers.getBuffer(PackSafe.glassDepth(texture,
                            texture.method_12832().startsWith("textures/gui/beel/labels/")));
                    // Corner (x, y) maps to UV (1-x, 1-y), so the texture is flipped on both axes
                    // relative to local coordinates. Kind 15 narrows x to 0.04..0.96.
                    for (float[] p : new float[][] {
                            {0,0,1,1}, {1,0,0,1}, {1,1,0,0}, {0,1,1,0}})
                        PackSafe.vertex(fx, matrices.method_23760(),
                                kind == 15 ? .04F + .92F * p[0] : p[0], p[1], .5F, 255, 255, 255,
                                opacity, p[2], p[3]);
                    draws++;
                } catch (RuntimeException | LinkageError e) { PackSafe.fail("beel icons", e); }
                return;
            }
            PackSafe.custom("beel-icons");
            var out = providers.getBuffer(textured(texture));
            for (float[] p : new float[][] {
                    {0,0,1,1}, {1,0,0,1}, {1,1,0,0}, {0,1,1,0}})
                out.method_22918(matrices.method_23760().method_23761(),
                        kind == 15 ? .04F + .92F * p[0] : p[0], p[1], .5F)
                    .method_22913(p[2], p[3]).method_1336(255, 255, 255, opacity).method_1344();
            draws++;
            return;
        }
        var out = providers.getBuffer(PIXELS);
        // Columns are mirrored (19 - px) and rows flipped (15 - py). Example: px=0, py=0 lands at
        // x 0.905..0.95, y 0.80..0.85; the grid spans x 0.05..0.95 and y 0.05..0.85.
        for (int py = 0; py < 16; py++)
            for (int px = 0; px < 20; px++) {
                String[] map = kind == 2 ? SPIDER : BEE;
                // Kind 3 combines the bee's left ten columns with the spider's right ten.
                if (kind == 3 && px >= 10) map = SPIDER;
                int color = color(map[py].charAt(px));
                if (color != 0) quad(out, matrices, .05F + (19 - px) * .045F,
                        .05F + (15 - py) * .05F, .045F, .05F, color);
            }
        // Kind 1 adds a row of seven cells at y 0.8 and three raised cells at columns 0, 3 and 6,
        // with the middle one taller (0.1 against 0.065).
        if (kind == 1)
            for (int i = 0; i < 7; i++) quad(out, matrices, .34F + i * .045F, .8F, .045F, .05F, 0xFFD44D);
        if (kind == 1)
            for (int i : new int[] {0, 3, 6})
                quad(out, matrices, .34F + i * .045F, .85F, .045F, i == 3 ? .1F : .065F, 0xFFE28A);
        draws++;
    }

    private static void quad(class_4588 out, class_4587 matrices, float x, float y,
        float w, float h, int color) {
        vertex(out, matrices, x, y, color); vertex(out, matrices, x + w, y, color);
        vertex(out, matrices, x + w, y + h, color); vertex(out, matrices, x, y + h, color);
    }

    private static void vertex(class_4588 out, class_4587 matrices, float x, float y, int rgb) {
        out.method_22918(matrices.method_23760().method_23761(), x, y, .5F)
                .method_1336(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, 255).method_1344();
    }

    public static long drawsForTests() { return draws; }
}
