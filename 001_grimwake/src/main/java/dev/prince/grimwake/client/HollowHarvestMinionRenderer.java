/*
 * Replaces the rendering of minions named in server sync packets with the headsman minion model
 * plus a row of five hit pips, and hides their display-entity parts. The receiver validates a
 * whole packet, then swaps three immutable maps together on the client thread, tagged with the
 * connection and dimension they came from. Disconnect clears them. current checks that tag against
 * the live world, and eligible also requires the entity's network id to map to its own UUID, so
 * stale or reused ids fall back to vanilla rendering. render and hidesVisual read these maps every
 * frame, and counters feed the test accessors.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.HollowHarvestEffigyVisuals;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_634;
import net.minecraft.class_7833;
import net.minecraft.class_8113;

import org.joml.Matrix4f;

/** Client-side replacement rendering for server-synced Hollow Harvest minions and their display parts. */
public final class HollowHarvestMinionRenderer {
    public static final float SCALE = 0.75F;
    // Visual height of the minion model drawn at SCALE.
    public static final float VISUAL_HEIGHT = 1.59375F;

    /**
     * Stores a display part's own UUID plus the network id and UUID of the minion it belongs to,
     * so both ends can be rechecked against the world.
     */
    private record Visual(UUID uuid, int parentId, UUID parentUuid) {}
    /**
     * These maps are keyed by entity network id and replaced as whole immutable copies, never
     * mutated, so a frame always reads one consistent packet.
     */
    private static Map<Integer, UUID> bases = Map.of();
    /**
     * Holds hits taken per minion, from 0 to 5. Ids that are missing count as 0 in pips.
     */
    private static Map<Integer, Integer> hits = Map.of();
    private static Map<Integer, Visual> visuals = Map.of();
    private static class_2960 dimension;
    private static class_634 connection;
    private static boolean initialized;
    private static long draws, hidden, packets;

    private HollowHarvestMinionRenderer() {}

    /** Registers the disconnect and visual-sync callbacks once. */
    public static void initialize() {
        if (initialized) return;
        initialized = true;
        // The model is set up alongside the callbacks. render and hidesVisual both refuse to act
        // until minionReady reports true.
        HollowHarvestHeadsmanModel.initialize();
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
        ClientPlayNetworking.registerGlobalReceiver(HollowHarvestEffigyVisuals.CHANNEL,
                (client, handler, buf, sender) -> {
                    // Packets over 12288 bytes are dropped before any parsing.
                    if (buf.readableBytes() > 12288) return;
            try {
                class_2960 nextDimension = buf.method_10810();
                int count = buf.method_10816();
                // Each packet allows at most 64 minions, each with up to 4 parts.
                if (count < 0 || count > 64) return;
                Map<Integer, UUID> nextBases = new HashMap<>();
                Map<Integer, Visual> nextVisuals = new HashMap<>();
                Map<Integer, Integer> nextHits = new HashMap<>();
                Set<Integer> ids = new HashSet<>();
                Set<UUID> uuids = new HashSet<>();
                for (int i = 0; i < count; i++) {
                    int id = buf.method_10816();
                    UUID uuid = buf.method_10790();
                    int partCount = buf.method_10816();
                    // Ids and UUIDs must be unique across minions and parts together. A duplicate,
                    // a negative id or a bad part count returns early, so the previous state is
                    // kept untouched.
                    if (id < 0 || !ids.add(id) || !uuids.add(uuid)
                            || partCount < 0
                            || partCount > 4) return;
                    nextBases.put(id, uuid);
                    for (int j = 0; j < partCount; j++) {
                        int partId = buf.method_10816();
                        UUID partUuid = buf.method_10790();
                        if (partId < 0 || !ids.add(partId) || !uuids.add(partUuid)) return;
                        nextVisuals.put(partId, new Visual(partUuid, id, uuid));
                    }
                    int taken = buf.readUnsignedByte();
                    // Hits above 5 are rejected because only five pips exist.
                    if (taken > 5) return;
                    nextHits.put(id, taken);
                }
                // Leftover bytes mean the layout did not match, so the whole packet is discarded.
                if (buf.isReadable()) return;
                Map<Integer, UUID> immutableBases = Map.copyOf(nextBases);
                Map<Integer, Visual> immutableVisuals = Map.copyOf(nextVisuals);
                Map<Integer, Integer> immutableHits = Map.copyOf(nextHits);
                // The maps are applied on the client thread and skipped if the connection changed
                // since the packet arrived, so data from an old server never lands.
                client.execute(() -> {
                    if (client.method_1562() != handler) return;
                    connection = handler;
                    dimension = nextDimension;
                    bases = immutableBases;
                    visuals = immutableVisuals;
                    hits = immutableHits;
                    packets++;
                });
            } catch (RuntimeException ignored) {}
        });
    }

    /**
     * Counters are not reset. Nulling the connection makes current false until the next packet.
     */
    private static void clear() {
        bases = Map.of();
        visuals = Map.of(); hits = Map.of(); dimension = null; connection = null;
    }

    private static boolean current(class_1297 entity) {
        class_310 client = class_310.method_1551();
        // The synced data applies only while the entity is in the client's world, on the
        // connection that sent it, and in the matching dimension.
        return client.field_1687 != null && entity.method_37908() == client.field_1687
                && client.method_1562() == connection && dimension != null
                && dimension.equals(client.field_1687.method_27983().method_29177());
    }

    private static boolean eligible(class_1309 entity) {
        // The base map must pair this network id with this exact UUID. A removed, dead or
        // invisible entity is drawn normally.
        return current(entity) && entity.method_5805() && !entity.method_31481() && !entity.method_5767()
                && entity.method_5667().equals(bases.get(entity.method_5628()));
    }

    /**
     * Draws the minion model and its hit pips in place of the entity. Returns false when vanilla
     * rendering should proceed instead.
     */
    public static boolean render(class_1309 entity, float yaw, float delta, class_4587 matrices,
                                 class_4597 providers, int light) {
        // Bails out before touching the matrix stack, so returning false leaves vanilla rendering
        // untouched.
        if (!eligible(entity) || !HollowHarvestHeadsmanModel.minionReady()) return false;
        matrices.method_22903();
        try {
            float bodyYaw = class_3532.method_17821(delta, entity.field_6220, entity.field_6283);
            matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F - bodyYaw));
            // Scaling X and Y by -SCALE mirrors both axes, which equals a half turn about Z, while
            // shrinking the model to 0.75.
            matrices.method_22905(-SCALE, -SCALE, SCALE);
            // If the model draw fails, the finally block still pops the stack and vanilla
            // rendering takes over. Pips are only drawn after a successful draw.
            if (!HollowHarvestHeadsmanModel.renderMinionPreview(matrices, providers, light,
                    entity.field_6012 + delta)) return false;
            draws++;
        } finally { matrices.method_22909(); }
        pips(entity, matrices, providers);
        return true;
    }

    private static void pips(class_1309 entity, class_4587 matrices, class_4597 providers) {
        int taken = hits.getOrDefault(entity.method_5628(), 0);
        class_310 client = class_310.method_1551();
        // Pips are skipped when method_5858 to the local player exceeds 1024. They are always
        // drawn when there is no local player.
        if (client.field_1724 != null && entity.method_5858(client.field_1724) > 1024.0D) return;
        matrices.method_22903();
        try {
            // Lifts the pips 0.32 above VISUAL_HEIGHT (1.91375 minus 1.59375), just over the
            // model's top.
            matrices.method_22904(0.0D, 1.91375D, 0.0D);
            matrices.method_22907(client.method_1561().method_24197());
            class_4588 buffer = providers.getBuffer(class_1921.method_49042());
            Matrix4f m = matrices.method_23760().method_23761();
            // pulse swings between 0.5 and 1.0 with the entity's age.
            float pulse = 0.75F + 0.25F * (float) Math.sin(entity.field_6012 * 0.35D);
            for (int i = 0; i < 5; i++) {
                // The row holds five 0.11-wide squares spaced 0.16 apart, centred so x runs from
                // -0.32 to 0.32.
                float x = (i - 2) * 0.16F; float s = 0.055F;
                // Pips at or after taken are the bright remaining ones. For example, taken 2 dims
                // pips 0 and 1 and lights 2 to 4. With taken 4, the last pip's green pulses
                // between 60 and 120, and taken 5 dims all five.
                boolean left = i >= taken;
                int r = left ? 0xff : 70;
                int g = left ? (i == taken && taken == 4
                        ? (int) (120.0F * pulse) : 150) : 55;
                int b = left ? 40 : 45, a = left ? 230 : 150;
                // The corners are listed in order around the square to form one quad per pip.
                float[][] q = {{x - s, -s}, {x + s, -s}, {x + s, s}, {x - s, s}};
                for (float[] v : q) {
                    buffer.method_22918(m, v[0], v[1], 0.0F)
                            .method_1336(r, g, b, a).method_1344();
                }
            }
        } finally { matrices.method_22909(); }
    }

    /** Hides display entities that belong to a synced minion currently drawn by {@link #render}. */
    public static boolean hidesVisual(class_1297 entity) {
        // Only the display-entity subtype is considered, and only under the same world, connection
        // and dimension check as minions.
        if (!(entity instanceof class_8113.class_8115) || !current(entity)
                || entity.method_31481()) return false;
        Visual visual = visuals.get(entity.method_5628());
        if (visual == null || !visual.uuid().equals(entity.method_5667())) return false;
        // The parent is found by id and then rechecked by UUID and eligibility, so a part is
        // hidden only while its minion would actually be drawn by render.
        class_1297 parent = entity.method_37908().method_8469(visual.parentId());
        if (!(parent instanceof class_1309 living) || !visual.parentUuid().equals(parent.method_5667())
                || !eligible(living) || !HollowHarvestHeadsmanModel.minionReady()) return false;
        hidden++;
        return true;
    }

    public static boolean readyForTests() { return HollowHarvestHeadsmanModel.minionReady(); }
    public static int syncedCountForTests() { return bases.size(); }
    public static int visualPartCountForTests() { return visuals.size(); }
    public static long drawCountForTests() { return draws; }
    public static long hiddenPartCountForTests() { return hidden; }
    public static long packetCountForTests() { return packets; }
}
