/*
 * Builds two static layers with class_1921.method_24049 and exposes a third name, BEAM, that
 * points at the same object as GLOW. DOME and GLOW share the vertex format, draw mode, flags and
 * state chain.
 */
package dev.prince.grimwake.cthulhu.client;

import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;

/**
 * Extending class_1921 is what lets the builder chains below refer to inherited static fields as
 * CthLayers.field_…; the private constructor only satisfies the superclass and keeps other code
 * from creating instances.
 */
final class CthLayers extends class_1921 {
    private CthLayers() {
        super("grimwake_cth_unused", class_290.field_1592,
                class_293.class_5596.field_27382, 0, false, false,
                () -> {}, () -> {});
    }

    /**
     * Differs from GLOW only in its buffer size (262144 against 32768) and the field passed to
     * method_23615 (field_21370 against field_21366).
     */
    static final class_1921 DOME = class_1921.method_24049(
            "grimwake_cth_dome", class_290.field_1576,
            class_293.class_5596.field_27382, 262144, false, true,
            class_1921.class_4688.method_23598()
                    .method_34578(CthLayers.field_29442)
                    .method_23615(CthLayers.field_21370)
                    .method_23603(CthLayers.field_21345)
                    .method_23616(CthLayers.field_21350)
                    .method_23617(false));

    static final class_1921 GLOW = class_1921.method_24049(
            "grimwake_cth_glow", class_290.field_1576,
            class_293.class_5596.field_27382, 32768, false, true,
            class_1921.class_4688.method_23598()
                    .method_34578(CthLayers.field_29442)
                    .method_23615(CthLayers.field_21366)
                    .method_23603(CthLayers.field_21345)
                    .method_23616(CthLayers.field_21350)
                    .method_23617(false));

    // Beams share the glow layer.
    static final class_1921 BEAM = GLOW;
}
