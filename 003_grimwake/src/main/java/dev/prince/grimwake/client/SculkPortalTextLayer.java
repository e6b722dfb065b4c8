/*
 * Swaps font render layers for sculk text layers while SculkPortalAtmosphere is active. register
 * maps each layer of a font set to a Font record. replace looks the layer up by identity and asks
 * layer() for a cached replacement. layer() returns null, so the caller keeps the original layer,
 * whenever the needed program is missing, the atmosphere is off or a shader pack is loaded. Every
 * shader load resets both programs and both caches, but the FONTS registrations persist across
 * reloads. used is a separate counter that callers bump after drawing through a replacement.
 */
package dev.prince.grimwake.client;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_4668;
import net.minecraft.class_5944;
import net.minecraft.class_8538;

/** Replaces registered font layers with sculk portal text layers that swap
 * only the shader while keeping the font texture, transparency, and depth
 * settings. */
public final class SculkPortalTextLayer extends class_1921 {
    private static class_5944 shader;
    private static class_5944 intensityShader;
    private static final Map<class_2960, class_1921> CACHE =
            new HashMap<>();
    private static final Map<class_2960, class_1921> INTENSITY_CACHE =
            new HashMap<>();
    /**
     * Identity keys: only the exact layer instances passed to register match in replace; an equal
     * but distinct layer returns null.
     */
    private static final Map<class_1921, Font> FONTS = new IdentityHashMap<>();
    private static long draws;

    private record Font(class_2960 texture,
                        boolean intensity) {}

    /** Maps all three layers of the set to the same font. */
    public static void register(class_8538 set, class_2960 texture,
                                boolean intensity) {
        // The three layers share one record; registering a layer again overwrites its previous
        // font.
        Font font = new Font(texture, intensity);
        FONTS.put(set.comp_1501(), font);
        FONTS.put(set.comp_1502(), font);
        FONTS.put(set.comp_1503(), font);
    }

    /** Returns null for layers that were never registered. */
    public static class_1921 replace(class_1921 original) {
        Font font = FONTS.get(original);
        // Registration alone does not guarantee a replacement, because layer() can still return
        // null for a registered font.
        return font == null ? null : layer(font.texture(), font.intensity());
    }

    private SculkPortalTextLayer() {
        super("sculk_text_factory", class_290.field_20888,
                class_293.class_5596.field_27382, 256, false, true,
                () -> { }, () -> { });
    }

    public static void initialize() {
        CoreShaderRegistrationCallback.EVENT.register(context -> {
            // Drop programs and cached layers from any previous load.
            shader = null;
            intensityShader = null;
            // Emptied on each load so replacement layers are rebuilt lazily against the new
            // programs.
            CACHE.clear();
            INTENSITY_CACHE.clear();
            context.register(new class_2960("grimwake_reborn",
                            "sculk_portal_text"),
                    class_290.field_20888, program -> shader = program);
            context.register(new class_2960("grimwake_reborn",
                            "sculk_portal_text_intensity"),
                    class_290.field_20888, program -> intensityShader = program);
        });
    }

    public static class_1921 layer(class_2960 texture) {
        // Defaults to the non-intensity program and cache.
        return layer(texture, false);
    }

    public static class_1921 layer(class_2960 texture, boolean intensity) {
        // Never bind a program that failed to load; null keeps the original
        // layer.
        class_5944 program = intensity ? intensityShader : shader;
        // Missing-program and inactive-atmosphere checks come first, so a fallback is recorded
        // only when a replacement would otherwise have been built.
        if (program == null
                || !SculkPortalAtmosphere.active()) {
            return null;
        }
        // Shader packs keep the original layer.
        if (PackSafe.shaderPack()) { PackSafe.fallback("sculk-text"); return null; }
        // Recorded on every successful call, including cache hits.
        PackSafe.custom("sculk-text");
        // One layer per texture per variant; all layers in a cache share a name and differ only in
        // the bound texture `id`, and the supplier re-reads the static program at draw time.
        return (intensity ? INTENSITY_CACHE : CACHE).computeIfAbsent(texture, id -> class_1921.method_24049(
                intensity ? "sculk_portal_text_intensity" : "sculk_portal_text",
                class_290.field_20888,
                class_293.class_5596.field_27382, 256, false, true,
                class_1921.class_4688.method_23598()
                        .method_34578(new class_4668.class_5942(() ->
                                intensity ? intensityShader : shader))
                        .method_34577(new class_4668.class_4683(
                                id, false, false))
                        .method_23615(field_21370)
                        .method_23604(field_21348)
                        .method_23603(field_21345)
                        .method_23616(field_21349)
                        .method_23617(false)));
    }

    /** Counts a draw through a replaced layer. */
    public static void used() {
        // Nothing in this class calls it; the count reflects only the draws that callers report.
        draws++;
    }

    public static long usesForTests() {
        return draws;
    }
}
