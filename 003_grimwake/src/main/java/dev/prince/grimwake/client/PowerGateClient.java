package dev.prince.grimwake.client;

import dev.prince.grimwake.PowerGate;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_1657;
import net.minecraft.class_310;

/**
 * Client lifecycle hooks for {@link PowerGate}: invalidates on join and whenever a player
 * loads, and ticks it with the world's players each client tick.
 */
public final class PowerGateClient {
    private static boolean started;

    private PowerGateClient() {
    }

    public static void init() {
        // Guards against registering the hooks twice.
        if (started) return;
        started = true;
        PowerGate.clientStarted();
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> PowerGate.invalidate());
        ClientEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            // Only player loads invalidate; other entities leave the gate alone.
            if (entity instanceof class_1657) PowerGate.invalidate();
        });
        ClientTickEvents.START_CLIENT_TICK.register(PowerGateClient::tick);
    }

    private static void tick(class_310 client) {
        // Passes null while no world is loaded, so tickClient must handle null.
        PowerGate.tickClient(client.field_1687 == null ? null : client.field_1687.method_18456());
    }
}
