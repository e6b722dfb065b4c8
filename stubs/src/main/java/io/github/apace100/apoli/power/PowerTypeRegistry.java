// Stand-in for building and running the mod here: a plain replacement of Apoli, not its code.
package io.github.apace100.apoli.power;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2960;

/** The power types, by id. No data packs load here, so it starts empty. */
public final class PowerTypeRegistry {
    private static final Map<class_2960, PowerType<?>> TYPES = new HashMap<>();

    private PowerTypeRegistry() {
    }

    public static boolean contains(class_2960 id) {
        return TYPES.containsKey(id);
    }

    /** Callers check contains first: an id that is not registered is refused. */
    public static PowerType<?> get(class_2960 id) {
        PowerType<?> type = TYPES.get(id);
        if (type == null) throw new IllegalArgumentException("Power type " + id + " is not registered");
        return type;
    }
}
