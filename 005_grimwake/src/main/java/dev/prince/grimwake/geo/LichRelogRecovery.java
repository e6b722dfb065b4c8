package dev.prince.grimwake.geo;

import com.mojang.datafixers.util.Pair;

import dev.prince.grimwake.LichAppearance;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_2540;
import net.minecraft.class_2744;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * After a player joins, respawns or changes world, re-sends the lich accessory and appearance
 * state a few times on a fixed schedule, so the client ends up with it even if earlier packets
 * arrived before it was ready.
 */
public final class LichRelogRecovery implements ModInitializer {
    /**
     * began holds the clock value at scheduling, and attempt is the index into DELAYS of the next
     * replay.
     */
    private record Pending(class_3222 player, long began, int attempt) {}

    /**
     * Keyed by UUID, so scheduling a player again replaces its entry and restarts it at attempt 0.
     */
    private static final Map<UUID, Pending> PENDING = new LinkedHashMap<>();
    /**
     * Counts server ticks. It is reset to 0 together with the queue when the server stops.
     */
    private static long clock;

    /**
     * Ticks after scheduling at which each replay is sent.
     */
    private static final int[] DELAYS = {20, 60, 120};

    /**
     * Armor slots re-sent for a lich.
     */
    private static final class_1304[] ARMOR = {
            class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166
    };

    @Override
    public void onInitialize() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> schedule(handler.field_14140));

        // Only drop the entry if it still belongs to the disconnecting player object.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            Pending pending = PENDING.get(handler.field_14140.method_5667());
            if (pending != null && pending.player() == handler.field_14140) {
                PENDING.remove(handler.field_14140.method_5667());
            }
        });

        // Respawns and world changes create a new player entity, so the replay starts over.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> schedule(newPlayer));
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) -> schedule(player));

        ServerTickEvents.END_SERVER_TICK.register(LichRelogRecovery::tick);

        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            PENDING.clear();
            clock = 0;
        });
    }

    private static void schedule(class_3222 player) {
        // Bounded so a flood of joins cannot grow the queue without limit.
        if (PENDING.size() >= 512 && !PENDING.containsKey(player.method_5667())) return;
        // A player who is already queued is still rescheduled when the queue is full.
        PENDING.put(player.method_5667(), new Pending(player, clock, 0));
    }

    private static void tick(MinecraftServer server) {
        clock++;
        // The loop walks a copy because it removes and replaces entries, and changing the map
        // while iterating its own view would throw.
        for (var entry : List.copyOf(PENDING.entrySet())) {
            Pending pending = entry.getValue();
            class_3222 player = pending.player();

            // Entries of another server instance are left alone.
            if (player.method_5682() != server) continue;

            // The player object is gone or was replaced by a newer one.
            if (player.method_31481() || server.method_3760().method_14602(player.method_5667()) != player) {
                // The two-argument remove and the three-argument replace only act while the key
                // still maps to this exact entry, so a newer entry for the same UUID is kept.
                PENDING.remove(entry.getKey(), pending);
                continue;
            }

            if (clock - pending.began() < DELAYS[pending.attempt()]) continue;

            replay(player);

            // After the last delay the entry is dropped, so each scheduling sends at most three
            // replays.
            if (pending.attempt() + 1 == DELAYS.length) {
                PENDING.remove(entry.getKey(), pending);
            } else {
                PENDING.replace(entry.getKey(), pending, new Pending(player, pending.began(), pending.attempt() + 1));
            }
        }
    }

    /**
     * Sends the accessories of up to 128 liches within 128 blocks in the same world to this
     * player, and its own lich appearance. If the player is a lich, also re-sends its armor to
     * itself and its armor and accessories to everyone tracking it.
     */
    public static void replay(class_3222 player) {
        int sent = 0;
        for (class_3222 other : player.method_5682().method_3760().method_14571()) {
            if (other.method_37908() != player.method_37908()) continue;
            // Compares squared distances against 128 * 128 = 16384, which avoids a square root.
            if (other.method_5858(player) > 128.0 * 128.0) continue;
            if (!Accessories.originMatches(other, "lich:lich")) continue;

            sendAccessories(other, player);
            // A lich player counts itself here, since it is in the same world at distance 0.
            if (++sent == 128) break;
        }

        // The appearance is only sent when the client can receive that channel.
        if (ServerPlayNetworking.canSend(player, LichAppearance.STATE)) {
            class_2540 payload = PacketByteBufs.create();
            LichAppearance.write(payload, LichAppearance.snapshot(player));
            ServerPlayNetworking.send(player, LichAppearance.STATE, payload);
        }

        // Armor and accessories are only re-sent for liches.
        if (!Accessories.originMatches(player, "lich:lich")) return;

        // One list is built and sent to the player and to every observer.
        List<Pair<class_1304, class_1799>> equipment = new ArrayList<>();
        for (class_1304 slot : ARMOR) {
            equipment.add(Pair.of(slot, player.method_6118(slot).method_7972()));
        }
        player.field_13987.method_14364(new class_2744(player.method_5628(), equipment));

        for (class_3222 observer : PlayerLookup.tracking(player)) {
            // The player already received its own armor above.
            if (observer == player) continue;
            sendAccessories(player, observer);
            observer.field_13987.method_14364(new class_2744(player.method_5628(), equipment));
        }
    }

    /**
     * Sends the accessories {@code subject} wants shown to {@code recipient}, if the recipient
     * can receive them.
     */
    private static void sendAccessories(class_3222 subject, class_3222 recipient) {
        if (!ServerPlayNetworking.canSend(recipient, GeoNet.ACCESSORIES)) return;

        ServerPlayNetworking.send(recipient, GeoNet.ACCESSORIES, GeoNet.write(new GeoNet.Snapshot(
                subject.method_5628(), subject.method_5667(), Accessories.wanted(subject))));
    }
}
