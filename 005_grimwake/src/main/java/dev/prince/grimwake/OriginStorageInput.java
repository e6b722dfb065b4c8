/*
 * Handles an empty packet on CHANNEL by opening the player's origin stash on the server thread,
 * after a chain of checks. A packet with any payload is ignored. Requests are rate-limited per
 * player to one every 10 ticks; the next-allowed tick is kept in NEXT, which is cleared on
 * disconnect and on server stop. Past the player-state, character-confirmation and origin-disabled
 * checks, a predicate command decides whether openKey runs.
 */
package dev.prince.grimwake;

import dev.prince.grimwake.storage.UniversalStash;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Server-side handler for the open-origin-storage key packet.
 * <p>The server rechecks the player, the character's confirmation, origin
 * policy and the inventory predicate before opening the stash.
 */
public final class OriginStorageInput implements ModInitializer {
    public static final class_2960 CHANNEL = new class_2960("grimwake_reborn", "open_origin_storage");
    private static final Map<UUID, Integer> NEXT = new HashMap<>();

    @Override
    public void onInitialize() {
        ServerPlayNetworking.registerGlobalReceiver(CHANNEL, (server, player, handler, buffer, responder) -> {
            // Any payload bytes drop the request. The open itself is handed to server.execute so
            // that it runs on the server thread.
            if (buffer.readableBytes() != 0) return;
            server.execute(() -> open(player));
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                NEXT.remove(handler.field_14140.method_5667()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> NEXT.clear());
    }

    private static void open(class_3222 player) {
        MinecraftServer server = player.method_5682();
        // Rejects a player object that is no longer the list entry for its UUID, or one that fails
        // any of the three player-state checks that follow.
        if (server == null || server.method_3760().method_14602(player.method_5667()) != player
                || player.method_7325() || !player.method_5805() || player.method_31481()) return;
        int tick = server.method_3780();
        // The first request passes against the default of 0. A request at tick 200 stores 210, so
        // requests before tick 210 are ignored.
        if (tick < NEXT.getOrDefault(player.method_5667(), 0)) return;
        NEXT.put(player.method_5667(), tick + 10);
        CharacterStore.Character character = CharacterStore.get(server).player(player.method_5667());
        if (!UniversalStash.confirmed(player, character.confirmed)
                || Capacity.originDisabled(player)) return;
        class_2170 commands = server.method_3734();
        class_2168 source = player.method_5671().method_9206(4).method_9217();
        UniversalStash.prepare(player);
        // UniversalStash.prepare runs first; the predicate is then tested through a command, and
        // only a result of exactly 1 counts as allowed.
        int allowed = commands.method_44252(source, "execute if predicate grimwake:inventory/allowed");
        if (allowed != 1) {
            player.method_7353(class_2561.method_43470("Your current origin does not have an origin stash."), true);
            return;
        }
        // Runs openKey inside Grimwake.safely, under the label "origin storage key".
        Grimwake.safely("origin storage key", () -> UniversalStash.openKey(player));
    }

}
