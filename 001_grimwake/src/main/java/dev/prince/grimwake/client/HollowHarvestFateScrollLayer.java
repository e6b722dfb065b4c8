/*
 * Supplies the material for the scroll: a custom layer that runs a mod shader when that shader has
 * loaded, otherwise a stock layer with the same texture. initialize() hooks shader registration,
 * which fills the shared shader field. layer() reads that field on every call to choose between
 * the two.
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

/** Amber-lit material for the Hollow Harvest scroll item model. */
public final class HollowHarvestFateScrollLayer extends class_1921 {
    private static class_5944 shader;
    /**
     * The supplier reads shader at draw time, so the cached layer uses whichever instance the
     * latest registration stored.
     */
    private static final class_4668.class_5942 PROGRAM = new class_4668.class_5942(() -> shader);
    private static class_1921 layer;
    private static boolean initialized;

    /**
     * Subclassing gives access to the layer factory. The format and quad mode used here match the
     * attributes the scroll renderer writes per vertex: position, colour, UV, overlay, light and
     * normal.
     */
    private HollowHarvestFateScrollLayer() {
        super("hollow_fate_scroll_factory", class_290.field_1580, class_293.class_5596.field_27382,
                512, false, true, () -> { }, () -> { });
    }

    public static void initialize() {
        if (initialized) return;
        initialized = true;
        CoreShaderRegistrationCallback.EVENT.register(context -> {
            // Cleared before each registration, so a failed load leaves null and layer() falls
            // back to the stock layer.
            shader = null;
            try {
                context.register(new class_2960("grimwake_reborn", "hollow_harvest_fate_scroll"),
                        class_290.field_1580, loaded -> shader = loaded);
            } catch (IOException failure) {
                LoggerFactory.getLogger("HollowHarvestFateScroll")
                        .warn("Amber scroll material unavailable; retaining original scroll artwork", failure);
            }
        });
    }

    public static boolean shaderReadyForTests() {
        return shader != null;
    }

    public static class_1921 layer() {
        if (shader == null) return class_1921.method_23580(HollowHarvestFateScrollClient.TEXTURE);
        // Built once, on the first call after the shader has loaded, and reused after that.
        if (layer == null) {
            layer = class_1921.method_24049("hollow_fate_scroll", class_290.field_1580, class_293.class_5596.field_27382,
                    512, false, true, class_1921.class_4688.method_23598()
                            .method_34578(PROGRAM)
                            .method_34577(new class_4668.class_4683(HollowHarvestFateScrollClient.TEXTURE, false, false))
                            .method_23615(class_4668.field_21370)
                            .method_23604(class_4668.field_21348)
                            .method_23603(class_4668.field_21345)
                            .method_23608(class_4668.field_21383)
                            .method_23611(class_4668.field_21385)
                            .method_23616(class_4668.field_21350)
                            .method_23617(false));
        }
        return layer;
    }
}
