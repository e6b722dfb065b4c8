package dev.prince.grimwake.client;

import dev.prince.grimwake.OriginsCompat;

import java.util.Map;

import net.minecraft.class_310;
import net.minecraft.class_3486;

/** Client-side check for the lich's underwater vision. */
public final class LichVision {
    private LichVision() {}

    /** True when the local player, seen in first person, is submerged in water
     *  and has the lich:lich origin, so the water overlay can be skipped. */
    public static boolean skipWaterOverlay(class_310 client) {
        // Every cheap check runs before any reflection; failing any of them shows the overlay.
        if (client.field_1724 == null
                || client.method_1560() != client.field_1724 // spectating an entity: not my eyes
                || !client.field_1690.method_31044().method_31034()
                || client.field_1724.method_7325()
                || !client.field_1724.method_5777(class_3486.field_15517)
                || !OriginsCompat.enabled()) {
            return false;
        }
        try {
            // Any runtime or linkage error from reflection returns false, so missing Origins
            // classes only show the overlay.
            Object component = OriginsCompat.call(ComponentKey.VALUE, "get", client.field_1724);
            Object origins = OriginsCompat.call(component, "getOrigins");
            if (!(origins instanceof Map<?, ?> map)) return false;
            for (Object origin : map.values()) {
                if (origin != null && "lich:lich".equals(
                        OriginsCompat.call(origin, "getIdentifier").toString())) {
                    return true;
                }
            }
            return false;
        } catch (RuntimeException | LinkageError exception) {
            return false;
        }
    }

    /** The Origins ModComponents.ORIGIN key, resolved reflectively on first use. */
    private static final class ComponentKey {
        /**
         * Resolved on first use of this holder, after the enabled() check. A failure here surfaces
         * as a linkage error, which the caller catches.
         */
        static final Object VALUE = resolve();

        private static Object resolve() {
            try {
                return Class.forName("io.github.apace100.origins.registry.ModComponents")
                        .getField("ORIGIN").get(null);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }
}
