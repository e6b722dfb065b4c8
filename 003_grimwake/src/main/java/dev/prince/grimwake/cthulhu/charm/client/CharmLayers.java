/*
 * Builds one shared render layer, GLOW, for the charm effects by combining the game's render-phase
 * constants into a named layer with a 32768-sized buffer. The class extends the layer type only to
 * reach those protected phase fields from a static initializer.
 */
package dev.prince.grimwake.cthulhu.charm.client;

import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;

final class CharmLayers extends class_1921 {

    // Glow layer for the charm effects.
    static final class_1921 GLOW =
            class_1921.method_24049("grimwake_cth6_glow", class_290.field_1576,
                    class_293.class_5596.field_27382,
                    32768, false, true, class_1921.class_4688.method_23598()
                            .method_34578(CharmLayers.field_29442)
                            .method_23615(CharmLayers.field_21366)
                            .method_23603(CharmLayers.field_21345)
                            .method_23616(CharmLayers.field_21350)
                            .method_23617(false));

    // Never instantiated; subclassing only gives access to the protected render phases.
    private CharmLayers() {
        // The zero buffer size and empty setup and teardown actions only satisfy the superclass
        // constructor, since the private constructor is never called.
        super("grimwake_cth6_unused", class_290.field_1592,
                class_293.class_5596.field_27382, 0, false, false, () -> {}, () -> {});
    }
}
