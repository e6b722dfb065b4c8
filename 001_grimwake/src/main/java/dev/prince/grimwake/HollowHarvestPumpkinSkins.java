/*
 * Keeps each player's chosen pumpkin-head cosmetic from a catalog of 33, saves it in world saved
 * data, and sends the choices of nearby players to each client that accepts the STATE channel.
 * initialize must run once to register the catalog items and hook the server events. After that,
 * select stores a choice, marks the store dirty and forces a broadcast. A once-per-second tick
 * resends only when a viewer's snapshot has changed. SENT holds the last snapshot per viewer and
 * is shared by the tick, join, disconnect, reload and stop hooks.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_18;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/** First-class, durable, versioned pumpkin-head cosmetic preference. */
public final class HollowHarvestPumpkinSkins {
    public static final class_2960 STATE =
        new class_2960("grimwake_reborn", "hollow_pumpkin_skin_state");
    /**
     * Catalog size; valid indexes are 0 to 32 everywhere, so the single skin byte written in
     * broadcast always holds the index.
     */
    private static final int COUNT = 33;
    private static final class_1792[] ITEMS = new class_1792[COUNT];
    private static final String[] NAMES = new String[COUNT];
    /**
     * Last snapshot sent to each viewer UUID, used to skip identical resends; entries are dropped
     * on disconnect and the map is emptied when the server stops.
     */
    private static final Map<UUID, Snapshot> SENT = new HashMap<>();
    private static boolean initialized;

    static {
        NAMES[0] = "Original Hollow Face";
        NAMES[1] = "Original Lantern Face";
        NAMES[2] = "Original Harvest Face";
        // Fills indexes 3 to 26 in two runs of twelve: i = 1 sets NAMES[3] and NAMES[15], and i =
        // 12 sets NAMES[14] and NAMES[26].
        for (int i = 1; i <= 12; i++) {
            NAMES[i + 2] = "Reforged Carving " + i;
            NAMES[i + 14] = "Reforged Lantern " + i;
        }
        NAMES[27] = "Reforged Uncarved";
        NAMES[28] = "Reforged Long Stem";
        NAMES[29] = "Reforged Weathered";
        NAMES[30] = "Marrowfen 3D Carving";
        NAMES[31] = "Marrowfen 3D Lantern";
        NAMES[32] = "Marrowfen Uncarved";
    }

    private HollowHarvestPumpkinSkins() {}

    private record Visual(int entity, UUID uuid, int skin) {}
    private record Snapshot(class_2960 realm, List<Visual> visuals) {}

    public static void initialize() {
        // Guard so that a second call neither registers the items again nor adds the event hooks
        // twice.
        if (initialized) {return;}
        initialized = true;
        // Starts at 3 because the first three heads come from HollowHarvestPumpkinControls in
        // item. An id already in the registry is reused rather than registered again, and each new
        // item has a max stack of 1.
        for (int index = 3; index < COUNT; index++) {
            class_2960 id = new class_2960("grimwake_reborn", "hollow_harvest_head_" + index);
            ITEMS[index] = class_7923.field_41178.method_10250(id)
                ? class_7923.field_41178.method_10223(id)
                : class_2378.method_10230(class_7923.field_41178, id,
                    new class_1792(new class_1792.class_1793().method_7889(1)));
        }
        // Unforced resend every 20 ticks. Joins and data pack reloads force a full resend, so new
        // or reloaded clients receive state even when nothing changed.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (server.method_3780() % 20 == 0) {broadcast(server, false);}
        });
        ServerPlayConnectionEvents.JOIN.register((h, s, server) -> broadcast(server, true));
        ServerPlayConnectionEvents.DISCONNECT.register((h, server) -> SENT.remove(h.field_14140.method_5667()));
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resources, success) -> broadcast(server, true));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> SENT.clear());
    }

    public static int skinCount() {return COUNT;}

    public static String name(int index) {
        return index >= 0 && index < COUNT ? NAMES[index] : "Unknown Pumpkin Head";
    }

    /** A fresh, non-bound copy for display contexts that must never mutate player systems. */
    public static class_1799 item(int index) {
        if (index < 0 || index >= COUNT) {return class_1799.field_8037;}
        return index < 3 ? HollowHarvestPumpkinControls.headStack(index)
            : ITEMS[index] == null ? class_1799.field_8037 : new class_1799(ITEMS[index]);
    }

    /**
     * A saved choice wins. Otherwise the stored pumpkinStyle is folded into 0 to 2 with floorMod,
     * so a style of -1 gives 2 and a style of 4 gives 1.
     */
    public static int selected(class_3222 player) {
        return selections(player.method_5682()).choices.getOrDefault(player.method_5667(),
            Math.floorMod(HollowHarvestStore.get(player.method_5682()).player(player.method_5667())
                .pumpkinStyle, 3));
    }

    public static String status(class_3222 player) {
        return "Head: " + name(selected(player)) + " · Cosmetic only; your equipment is unchanged.";
    }

    public static String select(class_3222 player, int index) {
        // Rejects stale or removed player objects: the player-list entry for this UUID must be
        // this exact instance, and the Hollow Harvest origin must be active.
        if (player == null || player.method_5682() == null || player.method_31481()
                || player.method_5682().method_3760().method_14602(player.method_5667()) != player
                || !HollowHarvestOrigin.active(player)) {
            return "Resume your living Hollow Harvest before choosing a pumpkin head.";
        }
        if (index < 0 || index >= COUNT) {return "That pumpkin head is not in your catalog.";}
        SkinSelections store = selections(player.method_5682());
        // Marks the saved data dirty so the choice is written on the next save, then forces a
        // broadcast so viewers see it without waiting for the tick.
        store.choices.put(player.method_5667(), index);
        store.method_80();
        broadcast(player.method_5682(), true);
        return status(player);
    }

    /**
     * One shared store, loaded or created under a fixed saved-data key on a single server world,
     * so every dimension reads the same choices.
     */
    private static SkinSelections selections(MinecraftServer server) {
        return server.method_30002().method_17983().method_17924(SkinSelections::read,
            SkinSelections::new, "grimwake_hollow_pumpkin_skins");
    }

    public static final class SkinSelections extends class_18 {
        final Map<UUID, Integer> choices = new HashMap<>();
        public static SkinSelections read(class_2487 root) {
            SkinSelections store = new SkinSelections();
            class_2487 players = root.method_10562("players");
            // An entry is kept only if the type check passes and its index is in range. Keys that
            // are not valid UUIDs throw and are skipped, so one bad entry never stops the load.
            for (String key : players.method_10541()) {
                try {
                    int index = players.method_10550(key);
                    if (players.method_10573(key, 99) && index >= 0 && index < COUNT) {
                        store.choices.put(UUID.fromString(key), index);
                    }
                } catch (IllegalArgumentException ignored) {}
            }
            return store;
        }
        @Override public class_2487 method_75(class_2487 root) {
            class_2487 players = new class_2487();
            choices.forEach((id, index) -> {
                // Out-of-range indexes are also dropped when writing. The version is written as 1,
                // but read does not look at it.
                if (index >= 0 && index < COUNT) {players.method_10569(id.toString(), index);}
            });
            root.method_10566("players", players);
            root.method_10569("version", 1);
            return root;
        }
    }

    private static void broadcast(MinecraftServer server, boolean force) {
        for (class_3222 viewer : server.method_3760().method_14571()) {
            // Clients without the channel get nothing and never get a SENT entry.
            if (!ServerPlayNetworking.canSend(viewer, STATE)) {continue;}
            ArrayList<Visual> visible = new ArrayList<>();
            for (class_3222 subject : server.method_3760().method_14571()) {
                // A subject, the viewer included, counts only if it is in the viewer's world,
                // within 128 blocks (squared distance 16384) and active. The list stops growing at
                // 128 entries.
                if (visible.size() >= 128 || subject.method_51469() != viewer.method_51469()
                        || subject.method_5858(viewer) > 128 * 128 || !HollowHarvestOrigin.active(subject)) {
                    continue;
                }
                visible.add(new Visual(subject.method_5628(), subject.method_5667(), selected(subject)));
            }
            Snapshot snapshot = new Snapshot(viewer.method_51469().method_27983().method_29177(),
                List.copyOf(visible));
            // Record equality compares the dimension and the visuals in order, so any change in
            // who is visible, their entity id or their skin triggers a send.
            if (!force && snapshot.equals(SENT.get(viewer.method_5667()))) {continue;}
            SENT.put(viewer.method_5667(), snapshot);
            // Packet layout: the dimension identifier and a varint count, then for each visual a
            // varint entity id, the UUID and one byte holding the skin index.
            class_2540 packet = PacketByteBufs.create();
            packet.method_10812(snapshot.realm());
            packet.method_10804(snapshot.visuals().size());
            for (Visual visual : snapshot.visuals()) {
                packet.method_10804(visual.entity());
                packet.method_10797(visual.uuid());
                packet.writeByte(visual.skin());
            }
            ServerPlayNetworking.send(viewer, STATE, packet);
        }
    }
}
