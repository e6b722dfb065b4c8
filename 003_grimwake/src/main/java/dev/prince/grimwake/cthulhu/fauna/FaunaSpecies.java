package dev.prince.grimwake.cthulhu.fauna;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_4048;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * Species lists are built lazily from the entity registry and kept until invalidate() runs; byId
 * and any() answer from them.
 */
public final class FaunaSpecies {
    private FaunaSpecies() {
    }

    public static final class_2960 PIRANHA = new class_2960("grimwake_reborn", "domain_piranha");

    /** The gated species, compared by id only. */
    public static final class_2960 MAZE_MOTHER = new class_2960("aquamirae", "maze_mother");

    /** Entity types listed and on by default, besides water mobs and the curated ones. */
    public static final class_6862<class_1299<?>> POOL =
            class_6862.method_40092(class_7924.field_41266, new class_2960("cthulhu", "domain_fauna"));

    /** Entity types never listed. */
    public static final class_6862<class_1299<?>> BLOCKED =
            class_6862.method_40092(class_7924.field_41266, new class_2960("cthulhu", "fauna_blocked"));

    public record Species(class_2960 id, class_1299<?> type, String mod, int size,
                          boolean defaultOn, int weight, boolean piranha, boolean gated) {
        /** Display name; the piranha has its own translation key. */
        public class_2561 name() {
            return piranha ? class_2561.method_48321("entity.grimwake_reborn.cth_piranha", "Eldritch Piranha")
                    : type.method_5897();
        }

        /** True for the largest size class. */
        public boolean large() { return size >= 2; }
    }

    /** Entity ids never listed as fauna. */
    private static final Set<String> NEVER = Set.of(
            "minecraft:player", "minecraft:ender_dragon", "minecraft:wither", "minecraft:warden",
            "minecraft:elder_guardian", "minecraft:giant", "minecraft:iron_golem",
            "aquamirae:captain_cornelia", "aquamirae:terrible_chakram", "aquamirae:maze_rose");

    /** Listed, but off by default. */
    private static final Set<String> DEFAULT_OFF = Set.of(
            "aquamirae:abyssal_scyphoid", "aquamirae:eel", "aquamirae:maw",
            "aquamirae:scuttler", "aquamirae:shellback", "aquamirae:tortured_soul");

    /** Listed even when they are not in a water spawn group. */
    private static final Set<String> CURATED = Set.of(
            "aquamirae:anglerfish", "aquamirae:spinefish", "aquamirae:abyssal_scyphoid",
            "aquamirae:eel", "aquamirae:maw", "aquamirae:tortured_soul",
            "aquamirae:golden_moth", "aquamirae:scuttler", "aquamirae:shellback");

    /** Weights by id; anything unlisted gets 1. */
    private static final Map<String, Integer> WEIGHT = Map.ofEntries(
            Map.entry("minecraft:cod", 5), Map.entry("minecraft:salmon", 4),
            Map.entry("minecraft:tropical_fish", 5), Map.entry("minecraft:pufferfish", 2),
            Map.entry("minecraft:squid", 3), Map.entry("minecraft:glow_squid", 4),
            Map.entry("minecraft:dolphin", 2), Map.entry("minecraft:axolotl", 1),
            Map.entry("minecraft:tadpole", 1),
            Map.entry("aquamirae:anglerfish", 2), Map.entry("aquamirae:spinefish", 3),
            Map.entry("aquamirae:golden_moth", 1));

    /**
     * Volatile so a list built on one thread is seen whole by others; two threads may build at
     * once, and either result may end up kept.
     */
    private static volatile List<Species> cache;

    public static void invalidate() {
        cache = null;
        synchronized (EXTRA) { EXTRA.clear(); }
    }

    public static List<Species> all() {
        List<Species> c = cache;
        // List.copyOf leaves callers a list they cannot modify.
        if (c == null) { cache = c = List.copyOf(build()); }
        return c;
    }

    /**
     * Linear scan of the built list; null for unlisted ids, which include blocked and
     * never-allowed types.
     */
    public static Species byId(class_2960 id) {
        for (Species s : all()) {
            if (s.id.equals(id)) return s;
        }
        return null;
    }

    /** Memoised results of {@link #any} for ids outside the built list, null results included. */
    private static final Map<class_2960, Species> EXTRA = new HashMap<>();

    /** Null when the id names no entity type, or one that is blocked or never allowed. */
    public static Species any(class_2960 id) {
        // Listed species come first, so any() agrees with all() for every listed id.
        Species k = byId(id);
        if (k != null) return k;
        synchronized (EXTRA) {
            // containsKey rather than a null check on get, so a memoised null does not repeat the
            // registry lookup.
            if (EXTRA.containsKey(id)) return EXTRA.get(id);
            Species s = null;
            Optional<class_1299<?>> t = class_7923.field_41177.method_17966(id);
            if (t.isPresent() && !in(t.get(), BLOCKED) && !never(id.toString(), t.get())) {
                // Species found this way are never on by default and never the piranha, whatever
                // tags they carry.
                s = new Species(id, t.get(), modName(id.method_12836()), sizeOf(t.get()),
                        false, WEIGHT.getOrDefault(id.toString(), 1), false, id.equals(MAZE_MOTHER));
            }
            // Grows by one entry per distinct id asked for, until invalidate() clears it.
            EXTRA.put(id, s);
            return s;
        }
    }

    /** The piranha first, then the rest: default-on species ahead, each group sorted by id. */
    private static List<Species> build() {
        ArrayList<Species> out = new ArrayList<>();
        // The piranha entry is always first and always on, with fixed size 0 and weight 6.
        out.add(new Species(PIRANHA, class_1299.field_6070, "grimwake_reborn", 0, true, 6, true, false));
        ArrayList<Species> rest = new ArrayList<>();
        for (class_1299<?> t : class_7923.field_41177) {
            class_2960 id = class_7923.field_41177.method_10221(t);
            String key = id.toString();
            boolean inTag = in(t, POOL);
            boolean gated = id.equals(MAZE_MOTHER);
            // Blocked and never-allowed checks come before the listing test, so they override the
            // tag and the curated set.
            if (in(t, BLOCKED)) continue;
            if (never(key, t)) continue;
            /* Only water mobs, tagged, gated or curated types are listed. */
            class_1311 g = t.method_5891();
            boolean water = g == class_1311.field_6300 || g == class_1311.field_30092
                    || g == class_1311.field_24460
                    || g == class_1311.field_34447;
            if (!(inTag || water || gated || CURATED.contains(key))) continue;
            int size = sizeOf(t);
            /* On by default only when tagged or gated and not default-off; large ones only when gated. */
            boolean on = (inTag || gated) && !DEFAULT_OFF.contains(key)
                    && (size < 2 || gated);
            rest.add(new Species(id, t, modName(id.method_12836()), size, on,
                    WEIGHT.getOrDefault(key, 1), false, gated));
        }
        // false sorts before true, so default-on species come first; ids then sort as strings,
        // e.g. "aquamirae:eel" before "minecraft:cod".
        rest.sort(Comparator.comparing((Species s) -> !s.defaultOn()).thenComparing(s -> s.id().toString()));
        out.addAll(rest);
        return out;
    }

    private static boolean in(class_1299<?> t, class_6862<class_1299<?>> tag) {
        try {
            // A failing tag check counts as not in the tag rather than aborting the build.
            return t.method_20210(tag);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Ship breakers, the NEVER ids, and types that cannot be summoned or are misc are never listed. */
    private static boolean never(String id, class_1299<?> t) {
        if (id.contains("shipbreaker") || id.contains("ship_breaker") || NEVER.contains(id)) {
            return true;
        }
        try {
            // A type that cannot be queried is treated as never listed.
            return !t.method_5896() || t.method_5891() == class_1311.field_17715;
        } catch (RuntimeException e) {
            return true;
        }
    }

    /** 0 small, 1 medium, 2 large, by the larger of width and height; 1 when unknown. */
    static int sizeOf(class_1299<?> t) {
        try {
            class_4048 d = t.method_18386();
            float r = Math.max(d.field_18067, d.field_18068);
            // Example: a larger dimension of 1.2 gives 0, 1.3 gives 1, 2.4 gives 2.
            return r < 1.3f ? 0 : r < 2.4f ? 1 : 2;
        } catch (RuntimeException e) {
            return 1;
        }
    }

    private static String modName(String namespace) {
        // Falls back to the raw namespace when no loaded mod has that id.
        return FabricLoader.getInstance().getModContainer(namespace)
                .map(c -> c.getMetadata().getName()).orElse(namespace);
    }
}
