/*
 * Defines a summoned bat familiar that reuses the vampire bat model's asset at a smaller scale,
 * with its own attribute values and title; construction is passed straight to GeoSummon.
 */
package dev.prince.grimwake.geo;

import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

/**
 * A summoned bat familiar, drawn with the vampire bat model at a smaller scale.
 */
public class GeoFamiliar extends GeoSummon {
    public GeoFamiliar(class_1299<? extends GeoFamiliar> type, class_1937 world) {
        super(type, world);
    }

    /**
     * Starts from the shared mob attribute builder and sets four values; the builder is returned
     * unbuilt.
     */
    public static class_5132.class_5133 attributes() {
        return class_1308.method_26828()
                .method_26868(class_5134.field_23716, 8.0)
                .method_26868(class_5134.field_23721, 3.0)
                .method_26868(class_5134.field_23719, 0.4)
                .method_26868(class_5134.field_23720, 0.6);
    }

    /**
     * Borrowed from the vampire bat, so any change to that model's id also changes the familiar.
     */
    @Override
    public class_2960 assetId() { return GeoModels.VAMPIRE_BAT.id(); }

    @Override
    protected String title() { return "Bat Familiar"; }

    @Override
    public float modelScale() { return 0.55F; }
}
