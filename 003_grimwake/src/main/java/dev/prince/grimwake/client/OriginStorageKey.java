/*
 * Registers an unbound origin-storage key and, at the end of each client tick, turns each pending
 * press into one empty packet on OriginStorageInput.CHANNEL. A press is dropped when there is no
 * player or world or a screen is open, and is answered with an action-bar notice when the server
 * has not registered the channel.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.OriginStorageInput;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_3675;

public final class OriginStorageKey implements ClientModInitializer {
    public static class_304 key;

    @Override
    public void onInitializeClient() {
        // Key code -1 leaves the binding with no default key until the player sets one.
        key = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.grimwake_reborn.origin_storage", class_3675.class_307.field_1668, -1,
                "category.grimwake_reborn"));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Loops once per queued press, so every press is consumed even when it is skipped
            // below.
            while (key.method_1436()) {
                if (client.field_1724 == null || client.field_1687 == null || client.field_1755 != null) {
                    continue;
                }
                if (!ClientPlayNetworking.canSend(OriginStorageInput.CHANNEL)) {
                    client.field_1724.method_7353(class_2561.method_43470("Origin storage is not supported by this server."), true);
                    continue;
                }
                ClientPlayNetworking.send(OriginStorageInput.CHANNEL, PacketByteBufs.create());
            }
        });
    }
}
