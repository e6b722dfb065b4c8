/*
 * Every tenth server tick, and when a player joins, builds for each online viewer a list of nearby
 * effigy entities, each with its visual part entities and a clamped hit count, and sends it on
 * CHANNEL only if it differs from the last list that viewer received. initialize registers the
 * hooks once; send checks the viewer, calls snapshot, writes the packet and stores the result in
 * SENT. SENT is the shared per-viewer cache: clearing it on join forces a fresh packet, and
 * removal on disconnect or server stop limits it to connected viewers.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_8113;
import net.minecraft.server.MinecraftServer;

/** Sends only effigies currently inside each viewer's render range, capped and change-cached. */
public final class HollowHarvestEffigyVisuals {
    public static final class_2960 CHANNEL = new class_2960("grimwake_reborn", "hollow_effigy_visuals");
    /**
     * snapshot stops collecting effigies once the list reaches this size.
     */
    public static final int MAX_EFFIGIES = 64;
    /**
     * Extra entries in record.visuals past this count are ignored.
     */
    public static final int MAX_PARTS = 4;
    /**
     * Compared against the squared distance, so the limit is 96 * 96 = 9216.
     */
    public static final int RANGE = 96;
    private record Part(int id, UUID uuid) {}
    private record Effigy(int id, UUID uuid, List<Part> parts, int hits) {}
    private record Snapshot(class_2960 dimension, List<Effigy> effigies) {}
    /**
     * The last snapshot sent, keyed by viewer UUID; send compares against it so unchanged state
     * sends no packet.
     */
    private static final Map<UUID, Snapshot> SENT = new HashMap<>();
    private static boolean initialized;
    private static long packets;

    private HollowHarvestEffigyVisuals() {}

    public static void initialize() {
        // Keeps repeated calls from registering the hooks twice.
        if (initialized) return;
        initialized = true;
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Acts only when method_3780() is a multiple of 10.
            if (server.method_3780() % 10 != 0) return;
            for (class_3222 viewer : server.method_3760().method_14571()) send(viewer);
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // Dropping the cached entry first makes the following send always produce a packet for
            // the new connection.
            SENT.remove(handler.field_14140.method_5667()); send(handler.field_14140);
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> SENT.remove(handler.field_14140.method_5667()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> SENT.clear());
    }

    public static void send(class_3222 viewer) {
        MinecraftServer server = viewer.method_5682();
        // Skips viewers with no server, viewers for which method_31481() is true, entities that
        // are not the player list's current entry for their UUID, and clients that cannot receive
        // CHANNEL.
        if (server == null || viewer.method_31481()
                || server.method_3760().method_14602(viewer.method_5667()) != viewer
                || !ServerPlayNetworking.canSend(viewer, CHANNEL)) return;
        Snapshot snapshot = snapshot(viewer);
        // Records compare by component, so the same dimension and equal effigy lists (ids, UUIDs,
        // parts, hits in the same order) skip the send.
        if (snapshot.equals(SENT.get(viewer.method_5667()))) return;
        // Layout: dimension id, effigy count, then per effigy its id, UUID, part count, each
        // part's id and UUID, and one byte of hits.
        class_2540 out = PacketByteBufs.create();
        out.method_10812(snapshot.dimension());
        out.method_10804(snapshot.effigies().size());
        for (Effigy effigy : snapshot.effigies()) {
            out.method_10804(effigy.id()); out.method_10797(effigy.uuid());
            out.method_10804(effigy.parts().size());
            for (Part part : effigy.parts()) { out.method_10804(part.id()); out.method_10797(part.uuid()); }
            out.writeByte(effigy.hits());
        }
        ServerPlayNetworking.send(viewer, CHANNEL, out);
        // The snapshot is cached only after a send; packets counts sends for the test accessor.
        SENT.put(viewer.method_5667(), snapshot); packets++;
    }

    private static Snapshot snapshot(class_3222 viewer) {
        MinecraftServer server = viewer.method_5682();
        class_3218 world = viewer.method_51469();
        class_2960 dimension = world.method_27983().method_29177();
        HollowHarvestStore store = HollowHarvestStore.get(server);
        long now = server.method_30002().method_8510();
        ArrayList<Effigy> result = new ArrayList<>();
        // Every online owner's effigies are scanned, not only the viewer's own.
        for (class_3222 owner : server.method_3760().method_14571()) {
            HollowHarvestStore.Soul soul = store.players.get(owner.method_5667()); if (soul == null) continue;
            int examined = 0;
            for (HollowHarvestStore.Effigy record : soul.effigies) {
                // Only the first two records per owner are considered; the third makes examined 3
                // and ends that owner's loop even if the first two were rejected.
                if (++examined > 2) break;
                if (record.entity == null || record.expires <= now || record.health <= 0.0f
                        || !dimension.toString().equals(record.dimension) || !world.method_22340(record.pos)) continue;
                class_1297 base = world.method_14190(record.entity);
                // The entity must be a class_1309, pass both state checks, report this owner
                // through effigyOwner and lie within RANGE of the viewer.
                if (!(base instanceof class_1309) || !base.method_5805() || base.method_31481()
                        || !owner.method_5667().equals(HollowHarvestOrigin.effigyOwner(base))
                        || base.method_5858(viewer) > RANGE * RANGE) continue;
                ArrayList<Part> parts = new ArrayList<>();
                // A part must carry both the shared visual tag and this per-effigy tag, built from
                // the effigy UUID with dashes removed.
                String parent = "hollow_harvest.effigy_parent." + record.entity.toString().replace("-", "");
                for (UUID id : record.visuals) {
                    if (parts.size() >= MAX_PARTS) break;
                    class_1297 visual = world.method_14190(id);
                    if (visual instanceof class_8113.class_8115
                            && !visual.method_31481()
                            && visual.method_5752().contains("hollow_harvest.effigy_visual")
                            && visual.method_5752().contains(parent))
                        parts.add(new Part(visual.method_5628(), visual.method_5667()));
                }
                // Sorting parts here and effigies below by id makes the order independent of scan
                // order, so equal states compare equal in send.
                parts.sort(Comparator.comparingInt(Part::id));
                result.add(new Effigy(base.method_5628(), base.method_5667(), List.copyOf(parts),
                        class_3532.method_15340(record.hits, 0, 5)));
                if (result.size() >= MAX_EFFIGIES) break;
            }
            // Repeating the cap check after the inner loop also stops the outer loop over owners.
            if (result.size() >= MAX_EFFIGIES) break;
        }
        result.sort(Comparator.comparingInt(Effigy::id));
        return new Snapshot(dimension, List.copyOf(result));
    }

    public static long packetCountForTests() { return packets; }
    public static int viewerCacheCountForTests() { return SENT.size(); }
}
