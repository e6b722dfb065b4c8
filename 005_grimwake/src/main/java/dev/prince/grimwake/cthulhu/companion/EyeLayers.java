/*
 * Holds one translucent glow render layer for the companion eye. The class extends class_1921 so
 * that GLOW can name the inherited static fields (field_29442, field_21366 and so on) without
 * qualifying them.
 */
package dev.prince.grimwake.cthulhu.companion;

import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;

/** Render layers for the companion eye. */
final class EyeLayers extends class_1921 {
    /**
     * Private, so no instance is made outside the class; the super call has placeholder arguments
     * because a subclass constructor must call one.
     */
    private EyeLayers() {
        super("grimwake_eye_unused", class_290.field_1592, class_293.class_5596.field_27382, 0, false, false, () -> { }, () -> { });
    }

    /** Translucent glow layer for the eye texture. */
    static final class_1921 GLOW = class_1921.method_24049("grimwake_eye_glow", class_290.field_1576,
            class_293.class_5596.field_27382, 8192, false, true,
            class_1921.class_4688.method_23598().method_34578(field_29442).method_23615(field_21366)
                    .method_23603(field_21345).method_23616(field_21350).method_23617(false));
}
