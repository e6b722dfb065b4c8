/*
 * Supplies the layer that pumpkin switch geometry is drawn with. initialize() hooks core shader
 * registration, and a successful load stores the shader in a static field. layer() checks that
 * field on each call. While it is null, layer() returns the built-in class_1921.method_23689 layer
 * for the texture. Once it is set, layer() builds one custom layer around PROGRAM and keeps it.
 * initialize() must run before shaders are registered, or the custom path is never taken.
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

public final class HollowHarvestPumpkinSwitchesRenderLayer extends class_1921 {
    public static final class_2960 TEXTURE = new class_2960("grimwake_reborn", "textures/hollow_harvest/pumpkin_theme_switches.png");
    public static final class_2960 SHADER_ID = new class_2960("grimwake_reborn", "hollow_harvest_pumpkin_switches");
    /**
     * Stays null until the loader callback runs, and is reset at the start of each registration
     * pass.
     */
    private static class_5944 shader;
    /**
     * The lambda reads the static field on every call, so an existing program and cached layer see
     * a shader that is replaced on reload without being rebuilt.
     */
    private static final class_5942 PROGRAM = new class_5942(() -> shader);
    private static class_1921 layer;
    private static boolean initialized;
    /**
     * Incremented once per successful shader load, across reloads.
     */
    private static volatile long registrations;

    private HollowHarvestPumpkinSwitchesRenderLayer() {
        super("hollow_pumpkin_switches_factory", class_290.field_1580, class_293.class_5596.field_27382, 256, false, true, () -> {}, () -> {});
    }

    public static void initialize() {
        // The guard keeps repeated calls from adding a second listener, which would register the
        // shader twice on each pass.
        if (initialized) return;
        initialized = true;
        CoreShaderRegistrationCallback.EVENT.register(context -> {
            // Cleared first so that if register throws, layer() falls back rather than using the
            // shader from the previous pass.
            shader = null;
            try {
                context.register(SHADER_ID, class_290.field_1580, loaded -> {
                    shader = loaded;
                    registrations++;
                });
            } catch (IOException error) {
                LoggerFactory.getLogger("HollowHarvestPumpkinSwitches").error(
                    "Pumpkin switch glow unavailable; retaining the complete original controls with vanilla transparency",
                    error);
            }
        });
    }

    public static class_1921 layer() {
        // The fallback layer is not cached; each call asks for it again.
        if (shader == null) return class_1921.method_23689(TEXTURE);
        // Built only the first time a shader is present. It is then kept even if a later pass
        // clears the shader, in which case the check above bypasses it.
        if (layer == null) {
            layer = class_1921.method_24049(
                "hollow_pumpkin_switches",
                class_290.field_1580,
                class_293.class_5596.field_27382,
                256,
                false,
                true,
                class_1921.class_4688.method_23598()
                    .method_34578(PROGRAM)
                    .method_34577(new class_4668.class_4683(TEXTURE, false, false))
                    .method_23615(class_4668.field_21370)
                    .method_23604(class_4668.field_21348)
                    .method_23603(class_4668.field_21344)
                    .method_23608(class_4668.field_21383)
                    .method_23611(class_4668.field_21385)
                    .method_23616(class_4668.field_21349)
                    .method_23617(false));
        }
        return layer;
    }

    public static boolean shaderReadyForTests() { return shader != null; }
    public static long shaderRegistrationCountForTests() { return registrations; }
    /**
     * Only 0 or 1, since at most one custom layer is ever cached.
     */
    public static int cachedLayerCountForTests() { return layer == null ? 0 : 1; }
}
