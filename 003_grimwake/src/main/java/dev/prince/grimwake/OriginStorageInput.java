/*
 * Opens a player's origin storage when the client sends an empty packet on CHANNEL; a packet with
 * any payload is ignored. The work is moved onto the server thread. open then checks that the
 * player is still the one the player list holds, is not removed, is alive, and is not method_7325.
 * It applies a per-player 10-tick cooldown kept in NEXT. It requires a confirmed character whose
 * origin is not disabled, and a passing predicate command. NEXT entries are dropped on disconnect
 * and the whole map is cleared when the server stops.
 */
package dev.prince.grimwake;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class OriginStorageInput implements ModInitializer {
    public static final class_2960 CHANNEL = new class_2960("grimwake_reborn", "open_origin_storage");
    private static final Map<UUID, Integer> NEXT = new HashMap<>();
    @Override public void onInitialize() {
        ServerPlayNetworking.registerGlobalReceiver(CHANNEL, (server, player, handler, buffer, response) -> {
            if (buffer.readableBytes()!=0) return;
            server.execute(() -> open(player));
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler,server)->NEXT.remove(handler.field_14140.method_5667()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server->NEXT.clear());
    }

    private static void open(class_3222 player) {
        MinecraftServer server = player.method_5682();
        if (server == null || server.method_3760().method_14602(player.method_5667())!=player || player.method_31481() || !player.method_5805() || player.method_7325()) return;
        int tick = server.method_3780();
        // A player with no entry defaults to 0, so their first request passes.
        if (tick<NEXT.getOrDefault(player.method_5667(),0)) return;
        // Cooldown of 10 ticks between openings
        NEXT.put(player.method_5667(), tick+10);
        // The cooldown is already set here, so a request refused below still starts a new wait.
        var data = CharacterStore.get(server).player(player.method_5667());
        if (!data.confirmed || Capacity.originDisabled(player)) return;
        // The predicate runs from the player's command source at level 4; only a result of exactly
        // 1 counts as allowed.
        int predicate=server.method_3734().method_44252(player.method_5671().method_9206(4).method_9217(), "execute if predicate grimwake:inventory/allowed");
        if (predicate!=1) {
            player.method_7353(class_2561.method_43470("Your current origin does not have an origin stash."), true); return;
        }
        Grimwake.safely("origin storage key", () -> OriginAbilityStorage.open(player));
    }
}
