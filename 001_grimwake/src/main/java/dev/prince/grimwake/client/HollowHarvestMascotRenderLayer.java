/*
 * Supplies render layers for the pumpkin mascot, counter and flag textures, built with the custom
 * mascot shader once it has loaded. initialize hooks shader registration. Each registration first
 * clears the shader, and only a successful load stores the program and bumps the count. Until then
 * cachedLayer returns a fresh vanilla layer per call and caches nothing. Layers sit in a
 * seven-slot array: slot 0 is the antler mascot, slot 1 is shared by the cat mascot and counter
 * variant 0 (both use CAT_TEXTURE), slots 2 to 5 are the other counter variants and slot 6 is the
 * flag.
 */
package dev.prince.grimwake.client;

import java.io.IOException;

import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_4668;
import net.minecraft.class_5944;

import org.slf4j.LoggerFactory;

/**
 * Cached render layers for the pumpkin mascot textures. They use the custom mascot shader once it
 * has been registered and fall back to a vanilla entity layer otherwise.
 */
public final class HollowHarvestMascotRenderLayer extends class_1921 {
    public static final class_2960 ANTLER_TEXTURE =
            new class_2960("grimwake_reborn", "textures/hollow_harvest/antler_pumpkin_full_body.png");
    public static final class_2960 CAT_TEXTURE =
            new class_2960("grimwake_reborn", "textures/hollow_harvest/cat_pumpkin_mascot.png");
    public static final class_2960 FLAG_TEXTURE =
            new class_2960("grimwake_reborn", "textures/hollow_harvest/counter_flag_gray_jade_sides_yellow_center.png");
    private static final class_2960[] COUNTER_TEXTURES = {
            CAT_TEXTURE,
            new class_2960("grimwake_reborn", "textures/hollow_harvest/counter_mascot_candelabra.png"),
            new class_2960("grimwake_reborn", "textures/hollow_harvest/counter_mascot_moon_cat.png"),
            new class_2960("grimwake_reborn", "textures/hollow_harvest/counter_mascot_kitten.png"),
            new class_2960("grimwake_reborn", "textures/hollow_harvest/counter_mascot_crows.png")
    };
    public static final class_2960 SHADER_ID =
            new class_2960("grimwake_reborn", "hollow_harvest_mascot");

    private static class_5944 shader;
    /**
     * The shader is read through a supplier, so layers cached earlier use whatever program the
     * latest registration stored rather than the one present when they were built.
     */
    private static final class_4668.class_5942 PROGRAM = new class_4668.class_5942(() -> shader);
    private static final class_1921[] LAYERS = new class_1921[7];
    private static boolean initialized;
    private static volatile long registrations;

    /**
     * The shown code never calls this constructor. Extending the layer class lets cachedLayer use
     * the inherited protected state constants such as field_21370 without qualification.
     */
    private HollowHarvestMascotRenderLayer() {
        super("hollow_mascot_factory", class_290.field_1580, class_293.class_5596.field_27382,
                256, false, true, () -> {}, () -> {});
    }

    public static void initialize() {
        if (initialized) return;
        // The flag is set before registering, so a second initialize call cannot add a duplicate
        // callback.
        initialized = true;
        CoreShaderRegistrationCallback.EVENT.register(context -> {
            // Cleared at the start of each registration, so a failed load leaves the layers on the
            // vanilla fallback instead of a stale program.
            shader = null;
            try {
                context.register(SHADER_ID, class_290.field_1580,
                        program -> { shader = program; registrations++; });
            } catch (IOException e) {
                LoggerFactory.getLogger("HollowHarvestMascot").error(
                        "Mascot source shader unavailable; retaining complete original atlas mascots", e);
            }
        });
    }

    public static class_2960 texture(boolean cat) { return cat ? CAT_TEXTURE : ANTLER_TEXTURE; }
    public static class_2960 counterTexture(int variant) {
        // Out-of-range variants are clamped. For example, -3 gives the cat texture and 9 gives the
        // crows texture at index 4.
        return COUNTER_TEXTURES[Math.max(0, Math.min(4, variant))];
    }

    public static class_1921 layer(boolean cat) {
        return cachedLayer(cat ? 1 : 0, texture(cat));
    }
    public static class_1921 counterLayer(int variant) {
        // Clamped once here so the slot index and the texture always agree: variant 4 maps to slot
        // 5, and variant 0 reuses the cat mascot's slot 1.
        int bounded = Math.max(0, Math.min(4, variant));
        return cachedLayer(1 + bounded, counterTexture(bounded));
    }
    public static class_1921 flagLayer() { return cachedLayer(6, FLAG_TEXTURE); }

    private static class_1921 cachedLayer(int index, class_2960 texture) {
        // A missing shader means nothing is cached. Once it is present, each slot is built on
        // first request and reused after that.
        if (shader == null) return class_1921.method_23689(texture);
        if (LAYERS[index] == null) {
            LAYERS[index] = class_1921.method_24049("hollow_pumpkin_mascot_" + index,
                    class_290.field_1580, class_293.class_5596.field_27382,
                    256, false, true,
                    class_1921.class_4688.method_23598()
                            .method_34578(PROGRAM)
                            .method_34577(new class_4668.class_4683(texture, false, false))
                            .method_23615(field_21370)
                            .method_23604(field_21348)
                            .method_23603(field_21344)
                            .method_23608(field_21383)
                            .method_23611(field_21385)
                            .method_23616(field_21349)
                            .method_23617(false));
        }
        return LAYERS[index];
    }

    public static boolean shaderReadyForTests() { return shader != null; }
    public static long shaderRegistrationCountForTests() { return registrations; }
    public static int cachedLayerCountForTests() {
        int count = 0;
        // Counts only the filled slots, from 0 up to 7. The count stays 0 while the fallback path
        // is in use.
        for (class_1921 cached : LAYERS) if (cached != null) count++;
        return count;
    }
}
