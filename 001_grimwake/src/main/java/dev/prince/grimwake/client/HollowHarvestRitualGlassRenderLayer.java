/*
 * Provides the layers the ritual board and seal are drawn with. initialize() registers a core
 * shader on each shader registration pass and stores it once it loads. layer(board) returns the
 * built-in class_1921.method_23689 layer for that texture while no shader is stored. Once a shader
 * is stored, it builds and caches one custom layer per texture, both sharing PROGRAM. The custom
 * layers match the pumpkin switch layer except for the class_4668 value passed to method_23616.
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

public final class HollowHarvestRitualGlassRenderLayer extends class_1921 {
    public static final class_2960 SHADER_ID = new class_2960("grimwake_reborn", "hollow_harvest_ritual_glass");
    /**
     * Null until a registration pass loads the shader; each pass resets it first.
     */
    private static class_5944 shader;
    /**
     * Reads the field at each call, so cached layers pick up a shader reloaded later.
     */
    private static final class_5942 PROGRAM = new class_5942(() -> shader);
    private static class_1921 boardLayer;
    private static class_1921 sealLayer;
    private static boolean initialized;
    private static volatile long registrations;

    private HollowHarvestRitualGlassRenderLayer() {
        super("hollow_ritual_glass_factory", class_290.field_1580, class_293.class_5596.field_27382, 256, false, true, () -> {}, () -> {});
    }

    public static void initialize() {
        if (initialized) return;
        initialized = true;
        CoreShaderRegistrationCallback.EVENT.register(context -> {
            // Cleared before registering so that an IOException leaves layer() on the built-in
            // path.
            shader = null;
            try {
                context.register(SHADER_ID, class_290.field_1580, loaded -> {
                    shader = loaded;
                    registrations++;
                });
            } catch (IOException error) {
                LoggerFactory.getLogger("HollowHarvestRitualGlass").error(
                    "Ritual glass shader unavailable; retaining visible original-asset vanilla rendering", error);
            }
        });
    }

    public static class_1921 layer(boolean board) {
        // The fallback is per texture and is not cached.
        if (shader == null) return class_1921.method_23689(board ? HollowHarvestRitualGlassClient.BOARD_TEXTURE : HollowHarvestRitualGlassClient.SEAL_TEXTURE);
        if (board) {
            if (boardLayer == null) boardLayer = create("hollow_ritual_board", HollowHarvestRitualGlassClient.BOARD_TEXTURE);
            return boardLayer;
        }
        if (sealLayer == null) sealLayer = create("hollow_ritual_seal", HollowHarvestRitualGlassClient.SEAL_TEXTURE);
        return sealLayer;
    }

    /**
     * Called at most once per texture while a shader is present, under distinct names for board
     * and seal.
     */
    private static class_1921 create(String name, class_2960 texture) {
        return class_1921.method_24049(
            name,
            class_290.field_1580,
            class_293.class_5596.field_27382,
            256,
            false,
            true,
            class_1921.class_4688.method_23598()
                .method_34578(PROGRAM)
                .method_34577(new class_4668.class_4683(texture, false, false))
                .method_23615(class_4668.field_21370)
                .method_23604(class_4668.field_21348)
                .method_23603(class_4668.field_21344)
                .method_23608(class_4668.field_21383)
                .method_23611(class_4668.field_21385)
                .method_23616(class_4668.field_21350)
                .method_23617(false));
    }

    public static boolean shaderReadyForTests() { return shader != null; }
    public static long shaderRegistrationCountForTests() { return registrations; }
    /**
     * Ranges from 0 to 2, one for each cached texture layer.
     */
    public static int cachedLayerCountForTests() { return (boardLayer == null ? 0 : 1) + (sealLayer == null ? 0 : 1); }
}
