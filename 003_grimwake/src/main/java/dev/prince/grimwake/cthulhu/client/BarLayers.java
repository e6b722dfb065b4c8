package dev.prince.grimwake.cthulhu.client;

import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;

/**
 * The field's blended position-colour quad layers. {@code FILL} and {@code GLOW} share the
 * program, culling and colour-only write mask and differ only in their transparency. The
 * private constructor exists only so the protected render-phase constants can be reached.
 */
final class BarLayers extends class_1921 {
    /**
     * This is never called; its arguments only satisfy the superclass constructor.
     */
    private BarLayers() {
        super("grimwake_cthbar_unused", class_290.field_1592, class_293.class_5596.field_27382,
                0, false, false, () -> {}, () -> {});
    }

    /**
     * FILL and GLOW must keep identical arguments apart from the transparency phase, because the
     * class contract says they differ only there.
     */
    static final class_1921 FILL = class_1921.method_24049("grimwake_cthbar_fill",
            class_290.field_1576, class_293.class_5596.field_27382, 262_144, false, true,
            class_1921.class_4688.method_23598()
                    .method_34578(BarLayers.field_29442)
                    .method_23615(BarLayers.field_21370)
                    .method_23603(BarLayers.field_21345)
                    .method_23616(BarLayers.field_21350)
                    .method_23617(false));
    /**
     * This is identical to FILL except for the method_23615 argument.
     */
    static final class_1921 GLOW = class_1921.method_24049("grimwake_cthbar_glow",
            class_290.field_1576, class_293.class_5596.field_27382, 262_144, false, true,
            class_1921.class_4688.method_23598()
                    .method_34578(BarLayers.field_29442)
                    .method_23615(BarLayers.field_21366)
                    .method_23603(BarLayers.field_21345)
                    .method_23616(BarLayers.field_21350)
                    .method_23617(false));
}
