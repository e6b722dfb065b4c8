/*
 * Makes one check at class load for the dependency mod and, when it is missing, reports sculk
 * powers and functions as blocked. Power checks are cached per power object, and function checks
 * go by namespace and path prefix. init adds a once-per-second loop that runs the suspend function
 * for players with a sculk origin or sculk tags. CLEANING lets that one call pass blockedFunction
 * on the calling thread.
 */
package dev.prince.grimwake;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Gates the sculk faction on Deeper and Darker: its powers and functions are blocked when that mod
 * is absent, and active when it is present. Power lookups go through {@link OriginsCompat}.
 */
public final class SculkGate {
    /** The mod the faction is built against. */
    public static final String DEPENDENCY = "deeperdarker";

    /**
     * Fixed for the life of the class; nothing changes it later.
     */
    private static final boolean ENABLED = FabricLoader.getInstance().isModLoaded(DEPENDENCY);
    /**
     * Weak keys let cached verdicts go once a power object is no longer referenced, and the map is
     * wrapped in synchronizedMap.
     */
    private static final Map<Object, Boolean> POWERS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * True only while init's loop runs the suspend function, so blockedFunction lets it through.
     */
    private static final ThreadLocal<Boolean> CLEANING = ThreadLocal.withInitial(() -> false);

    public static boolean enabled() {
        return ENABLED;
    }

    private static final Set<String> SCULK_ORIGINS = Set.of("sculk_lord:sculk_sovereign",
            "sculk_lord:sculk_sovereign_lore_guardian", "sculk_lord:sculk_sovereign_lore_feast",
            "sculk_lord:sculk_sovereign_lore_both");

    public static boolean origin(String id) {
        // A null id is mapped to "" because Set.of contains throws NullPointerException on null.
        return "royal_origins:sculk_initiate".equals(id) || SCULK_ORIGINS.contains(id == null ? "" : id);
    }

    public static boolean powerId(String id) {
        // Expects a non-null id; the match is by namespace and path prefix, plus one exact id.
        return id.startsWith("sculk_lord:") || id.startsWith("sculk_system:")
                || id.startsWith("royal_origins:sculk_") || id.startsWith("royal_origins:reading/sculk_")
                || id.equals("grimwake:inventory/sculk");
    }

    public static boolean blockedPower(Object power) {
        if (ENABLED) return false;
        // The first check per power object decides from its type identifier's string, and that
        // answer is reused afterwards.
        return POWERS.computeIfAbsent(power, p -> powerId(OriginsCompat.call(OriginsCompat.call(p, "getType"),
                "getIdentifier").toString()));
    }

    public static boolean blockedFunction(class_2960 id) {
        if (ENABLED || CLEANING.get()) return false;
        String ns = id.method_12836(), p = id.method_12832();
        // In these namespaces everything is blocked except "load" and paths ending in "/load":
        // "setup/load" passes, but "reload" is blocked.
        if ((ns.equals("sculk_lord") || ns.equals("sculk_system"))) return !p.equals("load") && !p.endsWith("/load");
        if (ns.equals("royal_origins"))
            return p.startsWith("awakening/sculk/") || p.startsWith("bolts/sculk/")
                    || p.startsWith("hud/sculk") || p.startsWith("scroll/sculk");
        if (ns.equals("six_crowns")) return p.equals("open/sculk") || p.startsWith("navigation/sculk/");
        return ns.equals("grimwake") && (p.equals("ui/sculk_control") || p.equals("ui/sculk_toggle"));
    }

    public static void init() {
        // With the dependency present no tick handler is registered.
        if (ENABLED) return;
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (server.method_3780() % 20 != 0) return;
            for (class_3222 player : server.method_3760().method_14571()) {
                CharacterStore.Character ch = CharacterStore.get(server).player(player.method_5667());
                // Players without a sculk origin and without either sculk tag are skipped.
                if (!origin(ch.origin) && !player.method_5752().contains("sculk.user") && !player.method_5752().contains("ro.sculkhud")) continue;
                CLEANING.set(true);
                try {
                    // run the suspend function for this player while the gate lets it through
                    server.method_3740().method_12905(new class_2960("sculk_system:gate/suspend"))
                            .ifPresent(f -> server.method_3740().method_12904(f, player.method_5671().method_9206(2).method_9217()));
                } finally {
                    // Removing the flag in finally clears it even if the function throws.
                    CLEANING.remove();
                }
            }
        });
    }

    private SculkGate() {
    }
}
