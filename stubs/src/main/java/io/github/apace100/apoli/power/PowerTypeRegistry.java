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

    public static PowerType<?> get(class_2960 id) {
        return TYPES.get(id);
    }
}
