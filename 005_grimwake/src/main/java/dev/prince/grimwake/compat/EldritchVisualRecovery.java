/*
 * Clears guard state for visual features whenever the client joins or leaves a server. Both
 * connection events call reset, which removes matching ids from the guard's OFF set and FAILS map
 * through GuardAccess, then asks OriginFxGate to refresh.
 */
package dev.prince.grimwake.compat;

import dev.prince.grimwake.client.OriginFxGate;
import dev.prince.grimwake.compat.mixin.GuardAccess;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

public final class EldritchVisualRecovery implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> reset());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
    }

    /**
     * Matches any id with the render- prefix plus six exact tick and clear ids; a null id throws.
     */
    public static boolean visual(String id) {
        return id.startsWith("render-")
                || id.equals("tick-domain")
                || id.equals("tick-moon")
                || id.equals("tick-fx")
                || id.equals("tick-light")
                || id.equals("tick-spill")
                || id.equals("clear");
    }

    // Re-enables visual guard entries and their failure counters on every join or disconnect.
    public static void reset() {
        GuardAccess.off().removeIf(EldritchVisualRecovery::visual);
        GuardAccess.failures().keySet().removeIf(EldritchVisualRecovery::visual);
        OriginFxGate.refreshNow();
    }
}
