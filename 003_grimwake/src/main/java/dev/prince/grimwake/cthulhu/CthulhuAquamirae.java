package dev.prince.grimwake.cthulhu;

import java.util.Optional;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

/**
 * Aquamirae integration: keeps a modifier on the {@code aquamirae:depths_resilience} attribute
 * (+0.5, or +1.0 with the resilience2 quest) while active.
 */
public final class CthulhuAquamirae {
    private CthulhuAquamirae() {}

    /** Fixed UUID of the depths_resilience modifier. */
    static final UUID RESILIENCE = UUID.fromString("c7a11d00-0000-4000-8000-0000000a9a01");

    public static boolean loaded() { return FabricLoader.getInstance().isModLoaded("aquamirae"); }

    /**
     * Sets the modifier with the given id on an attribute to value, replacing a differing one and
     * removing it when value is zero. Does nothing if the attribute is not registered or the
     * player lacks it.
     */
    static void modifier(class_3222 p, class_2960 attribute, UUID id,
            double value, class_1322.class_1323 op) {
        // The lookup is empty when no attribute is registered under this id, and the method then
        // returns without touching the player.
        Optional<class_1320> attr =
                class_7923.field_41190.method_17966(attribute);
        if (attr.isEmpty()) return;
        class_1324 inst = p.method_5996(attr.get());
        if (inst == null) return;
        class_1322 old = inst.method_6199(id);
        // The tolerance skips the remove and re-add when the value has not changed.
        if (old != null && Math.abs(old.method_6186() - value) < 1.0e-9) return; // already at this value
        // The old modifier is removed first, so the player holds only one modifier with this id.
        if (old != null) inst.method_6200(id);
        // A value of zero leaves the modifier removed.
        if (Math.abs(value) > 1.0e-9)
            inst.method_26835(new class_1322(id, "Child of Cthulhu", value, op));
    }

    static void tick(class_3222 p, boolean on) {
        if (!loaded()) return;
        // With on set this gives 1.0 if the resilience2 quest flag is set, else 0.5. With on unset
        // it gives 0.0, which removes the modifier.
        double add = on
                ? (CthulhuStore.get(p.method_5682()).p(p).quest.method_10577("resilience2") ? 1.0 : 0.5)
                : 0.0;
        modifier(p, new class_2960("aquamirae", "depths_resilience"), RESILIENCE, add,
                class_1322.class_1323.field_6328);
    }

    /** depths_resilience value, for tests: -1 if the attribute is missing, else its value. */
    public static double resilienceForTests(class_3222 p) {
        Optional<class_1320> attr =
                class_7923.field_41190.method_17966(new class_2960("aquamirae", "depths_resilience"));
        if (attr.isEmpty()) return -1.0;
        class_1324 inst = p.method_5996(attr.get());
        // The -1 result separates a missing attribute from a real value of 0.
        return inst == null ? -1.0 : inst.method_6194();
    }
}
