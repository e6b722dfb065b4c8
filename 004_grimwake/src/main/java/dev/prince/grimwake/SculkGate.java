/*
 * Shuts off Sculk-related content when the deeperdarker mod is not loaded. Callers ask
 * blockedPower for origin powers and blockedFunction for datapack functions; both always answer
 * false when the mod is present. Without it, init runs the sculk_system:gate/suspend function
 * every 20 ticks for players who have a Sculk origin or tag. While that function runs, the
 * thread-local CLEANING flag makes blockedFunction let everything through.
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

/** Turns off the Sculk content unless Deeper and Darker is installed. */
public final class SculkGate {
    public static final String DEPENDENCY = "deeperdarker";
    /**
     * Read once when the class loads, so the mod list is only checked a single time.
     */
    private static final boolean ENABLED = FabricLoader.getInstance().isModLoaded(DEPENDENCY);
    /**
     * Caches the blocked result for each power object; the weak keys let power objects be
     * collected, and the map is synchronized so it can be read and written from different threads.
     */
    private static final Map<Object, Boolean> POWERS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Set while the gate's own suspend function runs; without it, blockedFunction would block
     * sculk_system:gate/suspend, which does not end in load.
     */
    private static final ThreadLocal<Boolean> CLEANING = ThreadLocal.withInitial(() -> false);

    private SculkGate() {
    }

    public static boolean enabled() {
        return ENABLED;
    }

    public static boolean origin(String id) {
        // A null id is tested as the empty string, which is not in the set, so null gives false.
        return "royal_origins:sculk_initiate".equals(id) || Set.of(
                "sculk_lord:sculk_sovereign",
                "sculk_lord:sculk_sovereign_lore_guardian",
                "sculk_lord:sculk_sovereign_lore_feast",
                "sculk_lord:sculk_sovereign_lore_both").contains(id == null ? "" : id);
    }

    /**
     * Matches by namespace or path prefix, plus one exact id; id must not be null.
     */
    public static boolean powerId(String id) {
        return id.startsWith("sculk_lord:") || id.startsWith("sculk_system:")
                || id.startsWith("royal_origins:sculk_") || id.startsWith("royal_origins:reading/sculk_")
                || id.equals("grimwake:inventory/sculk");
    }

    public static boolean blockedPower(Object power) {
        if (ENABLED) return false;
        // Reads the identifier reflectively through OriginsCompat as getType().getIdentifier(),
        // and the result is cached, so later calls on the same power object skip the lookup.
        return POWERS.computeIfAbsent(power, p ->
                powerId(OriginsCompat.call(OriginsCompat.call(p, "getType"), "getIdentifier").toString()));
    }

    public static boolean blockedFunction(class_2960 id) {
        if (ENABLED || CLEANING.get()) return false;
        String ns = id.method_12836();
        String p = id.method_12832();
        // In these two namespaces everything is blocked except load functions:
        // sculk_lord:setup/load runs, sculk_lord:tick is blocked.
        if (ns.equals("sculk_lord") || ns.equals("sculk_system")) {
            return !p.equals("load") && !p.endsWith("/load");
        }
        if (ns.equals("royal_origins")) {
            return p.startsWith("awakening/sculk/") || p.startsWith("bolts/sculk/")
                    || p.startsWith("hud/sculk") || p.startsWith("scroll/sculk");
        }
        if (ns.equals("six_crowns")) {
            return p.equals("open/sculk") || p.startsWith("navigation/sculk/");
        }
        return ns.equals("grimwake") && (p.equals("ui/sculk_control") || p.equals("ui/sculk_toggle"));
    }

    public static void init() {
        // With the dependency present nothing is registered and the gate does no work.
        if (ENABLED) return;
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Runs once every 20 server ticks.
            if (server.method_3780() % 20 != 0) return;
            for (class_3222 player : server.method_3760().method_14571()) {
                CharacterStore.Character ch = CharacterStore.get(server).player(player.method_5667());
                // Only players with a Sculk origin or one of the two tags are suspended; every
                // other player is skipped.
                if (!origin(ch.origin) && !player.method_5752().contains("sculk.user")
                        && !player.method_5752().contains("ro.sculkhud")) continue;
                CLEANING.set(true);
                try {
                    // The function runs with the player's command source, adjusted by
                    // method_9206(2) and method_9217; if it is not found, nothing happens.
                    server.method_3740().method_12905(new class_2960("sculk_system:gate/suspend"))
                            .ifPresent(f -> server.method_3740().method_12904(f, player.method_5671()
                                    .method_9206(2).method_9217()));
                } finally {
                    // Cleared in finally so an exception cannot leave the flag set and unblock
                    // every function on this thread.
                    CLEANING.remove();
                }
            }
        });
    }
}
