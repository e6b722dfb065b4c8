/*
 * Receives the server's launch packet and checks it. On the client thread, it replaces the local
 * player's velocity with a straight-up speed.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.WingDefense;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/** Applies a server-sent vertical launch velocity to the local player. */
public final class WingLaunchClient implements ClientModInitializer {
    @Override public void onInitializeClient() {
        ClientPlayNetworking.registerGlobalReceiver(WingDefense.LAUNCH, (client, handler, buffer, sender) -> {
            // Exactly one double; any other payload is ignored.
            if (buffer.readableBytes() != Double.BYTES) return;
            final double y = buffer.readDouble();
            // Accepts only finite speeds from 0 to 3, which rejects NaN and negatives.
            if (!Double.isFinite(y) || y < 0.0D || y > 3.0D) return;
            // Defers the work to the client thread before touching the player.
            client.execute(() -> {
                if (client.field_1724 == null) return;
                client.field_1724.method_24830(false);
                // Zeroes any horizontal motion.
                client.field_1724.method_18800(0.0D, y, 0.0D);
                client.field_1724.field_6007 = true;
            });
        });
    }
}
