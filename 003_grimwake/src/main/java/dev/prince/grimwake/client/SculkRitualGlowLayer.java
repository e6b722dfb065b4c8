/*
 * Supplies three render layers: a ritual glow layer using a built-in shader, a textured hex panel,
 * and a textured reference ring. The panel and ring read custom programs that initialize registers
 * on each core-shader load. The glow and panel are fixed layers. reference() picks the ring layer
 * per call: the custom layer without a shader pack, and otherwise a lazily built layer on a
 * built-in textured shader, over PackBake's baked texture or the plain ring. Only the reference
 * path has a failure fallback.
 */
package dev.prince.grimwake.client;

import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_4668;
import net.minecraft.class_5944;
import net.minecraft.class_757;

/** Render layers for the ritual glow, the hex panel, and the sculk
 * reference ring. */
public final class SculkRitualGlowLayer extends class_1921 {
    /**
     * Assigned only by the registration callback and never reset here, so it keeps the last
     * program delivered.
     */
    private static class_5944 panelShader;
    /**
     * Untextured, with a different vertex format from the other two layers, and its shader comes
     * from a static method reference rather than a registered program.
     */
    private static final class_1921 GLOW = class_1921.method_24049(
            "sculk_ritual_glow", class_290.field_1576,
            class_293.class_5596.field_27382, 4096, false, true,
            class_1921.class_4688.method_23598()
                    .method_34578(new class_4668.class_5942(
                            class_757::method_34540))
                    .method_23615(field_21370)
                    .method_23604(field_21348)
                    .method_23603(field_21344)
                    .method_23616(field_21349)
                    .method_23617(false));
    /**
     * Binds the hex grimoire texture; until the callback runs the supplier yields null.
     */
    private static final class_1921 PANEL = class_1921.method_24049(
            "sculk_hex_panel", class_290.field_1575,
            class_293.class_5596.field_27382, 4096, false, true,
            class_1921.class_4688.method_23598()
                    .method_34578(new class_4668.class_5942(() -> panelShader))
                    .method_34577(new class_4668.class_4683(
                            new class_2960("grimwake", "textures/gui/hex_grimoire.png"),
                            false, false))
                    .method_23615(field_21370)
                    .method_23604(field_21348)
                    .method_23603(field_21344)
                    .method_23616(field_21349)
                    .method_23617(false));

    /**
     * Shared by the custom REFERENCE layer and the plain shader-pack fallback, so both show the
     * same ring art.
     */
    private static final class_2960 REFERENCE_TEXTURE = new class_2960(
            "grimwake_reborn", "textures/gui/sculk_reference_ring.png");

    private static class_5944 referenceShader;

    /** Reference ring drawn with its own custom shader. */
    private static final class_1921 REFERENCE = class_1921.method_24049(
            "sculk_reference_art", class_290.field_1575,
            class_293.class_5596.field_27382, 4096, false, true,
            class_1921.class_4688.method_23598()
                    .method_34578(new class_4668.class_5942(
                            () -> referenceShader))
                    .method_34577(new class_4668.class_4683(
                            REFERENCE_TEXTURE, false, false))
                    .method_23615(field_21370)
                    .method_23604(field_21348)
                    .method_23603(field_21344)
                    .method_23616(field_21349)
                    .method_23617(false));

    /** Lazily built vanilla-shader layers used while a shader pack is loaded. */
    private static class_1921 referenceFx;
    /**
     * Both stay null until reference() first needs them under a shader pack, then are reused.
     */
    private static class_1921 referencePlain;
    /**
     * Each call builds a new layer with the same state settings as REFERENCE but a built-in
     * textured shader, so callers cache the result.
     */
    private static class_1921 vanillaTextured(String name, class_2960 texture) {
        return class_1921.method_24049(
                name, class_290.field_1575,
                class_293.class_5596.field_27382, 4096, false, true,
                class_1921.class_4688.method_23598()
                        .method_34578(new class_4668.class_5942(
                                class_757::method_34543))
                        .method_34577(new class_4668.class_4683(
                                texture, false, false))
                        .method_23615(field_21370)
                        .method_23604(field_21348)
                        .method_23603(field_21344)
                        .method_23616(field_21349)
                        .method_23617(false));
    }

    private SculkRitualGlowLayer() {
        super("sculk_ritual_factory", class_290.field_1576,
                class_293.class_5596.field_27382, 4096, false, true,
                () -> { }, () -> { });
    }

    public static class_1921 layer() { return GLOW; }

    /**
     * Returns PANEL and records custom use even when a shader pack is loaded; only
     * panelReadyForTests takes the pack state into account.
     */
    public static class_1921 panel() {
        PackSafe.custom("sculk-hex");
        return PANEL;
    }

    /** The custom reference layer without a shader pack; with one, a vanilla
     * layer over the baked texture if present, else over the plain ring. */
    public static class_1921 reference() {
        if (!PackSafe.shaderPack()) {
            PackSafe.custom("sculk-ref");
            return REFERENCE;
        }
        try {
            PackSafe.fallback("sculk-ref");
            // A null result means no baked texture is available, so the plain ring texture is used
            // instead.
            class_2960 baked = PackBake.sculkReference();
            if (baked != null) {
                // Built on the first call that finds a baked texture, then returned as is on later
                // calls.
                if (referenceFx == null) {
                    referenceFx = vanillaTextured("sculk_reference_pack", baked);
                }
                return referenceFx;
            }
            if (referencePlain == null) {
                referencePlain = vanillaTextured(
                        "sculk_reference_plain", REFERENCE_TEXTURE);
            }
            return referencePlain;
        } catch (RuntimeException | LinkageError e) {
            PackSafe.fail("sculk reference", e);
            return REFERENCE;
        }
    }

    public static boolean panelReadyForTests() {
        // False under a shader pack even when the program loaded, because panel rendering is then
        // not considered ready.
        return panelShader != null && !PackSafe.shaderPack();
    }

    public static void initialize() {
        CoreShaderRegistrationCallback.EVENT.register(context -> {
            // Unlike the text and mist layers, neither program is cleared before registering.
            context.register(new class_2960("grimwake_reborn", "sculk_hex_panel"),
                    class_290.field_1575, program -> panelShader = program);
            context.register(new class_2960("grimwake_reborn",
                            "sculk_reference_art"),
                    class_290.field_1575, program -> referenceShader = program);
        });
    }
}
