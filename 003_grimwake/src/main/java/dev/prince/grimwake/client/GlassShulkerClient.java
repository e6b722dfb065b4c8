/*
 * Receives effect packets from the server, keeps one visual per owner UUID in an insertion-ordered
 * map capped at 128, and mirrors each shell's box into GlassShulker.CLIENT_SHELLS; every removal
 * path clears both maps together. Kind 0 deletes an owner's entry, kind 1 is a box shell that
 * lives until its time passes, and kind 2 launches orbs from around the center toward a target
 * entity. The tick handler clears state on world change, expires shells, and sends input packets
 * on key-press edges while the player's origin is glass_shulker. The render handler draws shells
 * and orbs within 64 blocks under a per-frame orb budget.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.GlassShulker;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_761;

/** Client-side visuals and ability input for the Glass Shulker origin. */
public final class GlassShulkerClient implements ClientModInitializer {
    /**
     * For kind 1, time is the expiry tick and radius/height size the box; for kind 2, time is the
     * start tick and target is an entity id; theme indexes GlassShulker.COLORS.
     */
    private record Visual(int kind, class_243 center, long time, int target, int theme,
                          double radius, double height) {}
    /**
     * Insertion order makes the first key the oldest owner; re-putting an existing owner keeps its
     * original position.
     */
    private static final Map<UUID, Visual> VISUALS = new LinkedHashMap<>();
    /**
     * Key states from the previous tick, used to detect the press edge.
     */
    private boolean primaryDown;
    private boolean secondaryDown;
    /**
     * Compared by identity with the client's current world to detect a world change.
     */
    private Object lastWorld;

    /** Finds a key binding by its translation key, falling back to the given binding. */
    private static class_304 find(class_310 client, String name, class_304 fallback) {
        // Linear scan over every binding; the fallback may be null, which the callers check.
        for (class_304 k : client.field_1690.field_1839) {
            if (name.equals(k.method_1431())) return k;
        }
        return fallback;
    }

    @Override
    public void onInitializeClient() {
        // Field order must match the sender: UUID, kind, three center doubles, time, target,
        // theme, then radius and height only for kind 1. floorMod keeps theme a valid index, e.g.
        // with 8 colors a byte of 13 becomes 5.
        ClientPlayNetworking.registerGlobalReceiver(GlassShulker.VISUAL, (client, handler, buf, sender) -> {
            try {
                UUID owner = buf.method_10790();
                int kind = buf.readUnsignedByte();
                class_243 center = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
                long time = buf.readLong();
                int target = buf.method_10816();
                int theme = Math.floorMod(buf.readUnsignedByte(), GlassShulker.COLORS.length);
                double radius = kind == 1 ? buf.readDouble() : 0;
                double height = kind == 1 ? buf.readDouble() : 0;
                // Rejects unknown kinds, non-finite centers, radius outside 0..4 and height
                // outside 0..7 before anything is stored.
                if (kind > 2 || !Double.isFinite(center.field_1352) || !Double.isFinite(center.field_1351)
                        || !Double.isFinite(center.field_1350) || radius < 0 || radius > 4
                        || height < 0 || height > 7) return;
                // Map changes are deferred to client.execute instead of running on the networking
                // thread.
                client.execute(() -> {
                    if (kind == 0) {
                        VISUALS.remove(owner);
                        GlassShulker.CLIENT_SHELLS.remove(owner);
                    } else {
                        // Cap the map at 128 entries by evicting the oldest one.
                        if (VISUALS.size() >= 128 && !VISUALS.containsKey(owner)) {
                            UUID oldest = VISUALS.keySet().iterator().next();
                            VISUALS.remove(oldest);
                            GlassShulker.CLIENT_SHELLS.remove(oldest);
                        }
                        VISUALS.put(owner, new Visual(kind, center, time, target, theme, radius, height));
                        if (kind == 1) {
                            // The box stands on the center: center (10,64,10) with radius 2 and
                            // height 3 gives (8,64,8) to (12,67,12).
                            GlassShulker.CLIENT_SHELLS.put(owner, new class_238(center.field_1352 - radius,
                                center.field_1351, center.field_1350 - radius,
                                center.field_1352 + radius, center.field_1351 + height,
                                center.field_1350 + radius));
                        } else {
                            // A kind 2 visual replaces any earlier shell, so its stale box is
                            // dropped.
                            GlassShulker.CLIENT_SHELLS.remove(owner);
                        }
                    }
                });
            } catch (RuntimeException ignored) {}
        });

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            VISUALS.clear();
            GlassShulker.CLIENT_SHELLS.clear();
            lastWorld = null;
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Entries hold times from the old world, so they are cleared whenever the world object
            // changes, including to or from null.
            if (lastWorld != client.field_1687) {
                VISUALS.clear();
                GlassShulker.CLIENT_SHELLS.clear();
                lastWorld = client.field_1687;
            }
            if (client.field_1687 != null) {
                for (var iterator = VISUALS.entrySet().iterator(); iterator.hasNext();) {
                    var entry = iterator.next();
                    var visual = entry.getValue();
                    // Only shells expire here; orb visuals are pruned in the render handler.
                    if (visual.kind == 1 && client.field_1687.method_8510() > visual.time) {
                        UUID key = entry.getKey();
                        iterator.remove();
                        GlassShulker.CLIENT_SHELLS.remove(key);
                    }
                }
            }
            // Resetting the key states means a key already held when the origin becomes eligible
            // is sent as a fresh press on the next tick.
            if (client.field_1724 == null || GrimwakeClient.snapshot == null
                    || !"grimwake_reborn:glass_shulker".equals(GrimwakeClient.snapshot.character().origin)) {
                primaryDown = false; secondaryDown = false;
                return;
            }
            // Looked up every tick, so a rebinding takes effect immediately.
            class_304 primary = find(client, "key.origins.primary_active", GrimwakeClient.primary);
            class_304 secondary = find(client, "key.origins.secondary_active", GrimwakeClient.secondary);
            boolean pd = primary != null && primary.method_1434();
            boolean sd = secondary != null && secondary.method_1434();
            // Sends only while client.field_1755 is null, but the states below are still recorded,
            // so a key held during that time does not fire afterwards.
            if (client.field_1755 == null) {
                if (pd && !primaryDown) send(0);
                if (sd && !secondaryDown) send(1);
            }
            primaryDown = pd; secondaryDown = sd;
        });
        WorldRenderEvents.AFTER_ENTITIES.register(context -> {
            if (VISUALS.isEmpty()) return;
            class_310 client = class_310.method_1551();
            if (client.field_1687 == null || client.field_1724 == null
                    || context.matrixStack() == null || context.consumers() == null) return;
            long now = client.field_1687.method_8510();
            class_243 camera = context.camera().method_19326();
            // Orb budget per frame is 12 at level 0, 32 at level 1 and 64 otherwise; shells do not
            // consume it.
            int fxLevel = OriginFxGate.level(14);
            if (OriginFxGate.off(14)) return;
            int budget = fxLevel == 0 ? 12 : fxLevel == 1 ? 32 : 64;
            for (var iterator = VISUALS.entrySet().iterator(); iterator.hasNext();) {
                var entry = iterator.next();
                var visual = entry.getValue();
                // Orb visuals end 115 ticks after the start: the last orb launches at 20+7*10=90
                // and arrives at 100, leaving margin.
                if ((visual.kind == 1 ? now > visual.time : now - visual.time > 15 + 100)) {
                    UUID key = entry.getKey();
                    iterator.remove();
                    GlassShulker.CLIENT_SHELLS.remove(key);
                    continue;
                }
                // Far or over-budget entries are skipped for this frame but kept; 64*64 compares
                // against squared distance.
                if (camera.method_1025(visual.center) > 64 * 64 || budget <= 0) continue;
                int color = GlassShulker.COLORS[visual.theme];
                // Unpacks a 0xRRGGBB color into 0..1 channels.
                float r = ((color >> 16) & 255) / 255f, g = ((color >> 8) & 255) / 255f, b = (color & 255) / 255f;
                if (visual.kind == 1) {
                    class_243 c = visual.center.method_1020(camera);
                    glass(context.matrixStack(), context.consumers(), new class_238(c.field_1352 - visual.radius,
                        c.field_1351, c.field_1350 - visual.radius, c.field_1352 + visual.radius,
                        c.field_1351 + visual.height, c.field_1350 + visual.radius), r, g, b);
                    continue;
                }
                // If the target id resolves to nothing, this frame draws no orbs but the entry
                // stays.
                class_1297 target = client.field_1687.method_8469(visual.target);
                if (target == null) continue;
                // Aim point is the interpolated position raised by half of method_17682.
                class_243 end = target.method_30950(context.tickDelta()).method_1031(0, target.method_17682() / 2, 0);
                double age = now - visual.time + context.tickDelta();
                // Orb n launches at age 20+10n and flies 10 ticks; e.g. orb 2 at age 45 has t=0.5
                // and eased t*t=0.25, a quarter of the way. Before launch t is 0 and the orb bobs
                // by up to 0.08 on a sine.
                for (int orb = 0; orb < 8 && budget > 0; orb++) {
                    double launch = 20 + orb * 10;
                    double t = Math.max(0, Math.min(1, (age - launch) / 10));
                    // Orbs that have already arrived are not drawn.
                    if (age > launch + 10) continue;
                    class_243 start = GlassShulker.orbPoint(visual.center, orb);
                    class_243 point = start.method_35590(end, t * t)
                        .method_1031(0, t == 0 ? Math.sin(age * 0.08 + orb) * 0.08 : 0, 0);
                    // Each drawn orb uses one budget unit, so the loop also stops mid-visual.
                    sphere(context.matrixStack(), context.consumers(), point.method_1020(camera), 0.19f, r, g, b);
                    budget--;
                }
            }
        });
    }

    public static void send(int action) {
        // Nothing is sent when the server cannot receive this channel; the payload is a single
        // action byte.
        if (!ClientPlayNetworking.canSend(GlassShulker.INPUT)) return;
        class_2540 buf = PacketByteBufs.create();
        buf.writeByte(action);
        ClientPlayNetworking.send(GlassShulker.INPUT, buf);
    }

    private static void vertex(class_4588 consumer, class_4587 matrices, double x, double y, double z, float r, float g, float b, float a) {
        // Positions are transformed by the current matrix top, then the vertex is finished.
        consumer.method_22918(matrices.method_23760().method_23761(), (float) x, (float) y, (float) z)
            .method_22915(r, g, b, a).method_1344();
    }

    /**
     * Draws six faint faces at alpha 0.1, a 0.7-alpha outline of the box, and a thinner 0.4-alpha
     * band inset 0.035 that sits from 0.28 to 0.22 below the top.
     */
    private static void glass(class_4587 matrices, class_4597 consumers, class_238 box, float r, float g, float b) {
        class_4588 quad = consumers.getBuffer(class_1921.method_49042());
        double x = box.field_1323, X = box.field_1320, y = box.field_1322, Y = box.field_1325,
            z = box.field_1321, Z = box.field_1324;
        // Four corners per face in order: min-z, max-z, min-x, max-x, top and bottom faces.
        double[][][] faces = {{{x, y, z}, {X, y, z}, {X, Y, z}, {x, Y, z}},
            {{X, y, Z}, {x, y, Z}, {x, Y, Z}, {X, Y, Z}}, {{x, y, Z}, {x, y, z}, {x, Y, z}, {x, Y, Z}},
            {{X, y, z}, {X, y, Z}, {X, Y, Z}, {X, Y, z}}, {{x, Y, z}, {X, Y, z}, {X, Y, Z}, {x, Y, Z}},
            {{x, y, Z}, {X, y, Z}, {X, y, z}, {x, y, z}}};
        for (double[][] face : faces) for (double[] point : face)
            vertex(quad, matrices, point[0], point[1], point[2], r, g, b, 1 / 10f);
        class_761.method_22982(matrices, consumers.getBuffer(class_1921.method_23594()), box, r, g, b, 0.7f);
        class_761.method_22982(matrices, consumers.getBuffer(class_1921.method_23594()),
            new class_238(x + 0.035, Y - 0.28, z + 0.035, X - 0.035, Y - 0.22, Z - 0.035), r, g, b, 0.4f);
    }

    private static void sphere(class_4587 matrices, class_4597 consumers, class_243 pos, float size, float r, float g, float b) {
        class_4588 quad = consumers.getBuffer(class_1921.method_49042());
        // 6 rings by 12 slices gives 72 quads, or 288 vertices, per orb.
        int rings = 6, slices = 12;
        for (int i = 0; i < rings; i++) for (int j = 0; j < slices; j++) {
            // Latitude runs from -pi/2 to pi/2 and longitude over a full turn; each quad corner
            // converts from spherical to offset coordinates scaled by size.
            double lat0 = -Math.PI / 2 + Math.PI * i / rings;
            double lat1 = -Math.PI / 2 + Math.PI * (i + 1) / rings;
            double lon0 = Math.PI * 2 * j / slices;
            double lon1 = Math.PI * 2 * (j + 1) / slices;
            double[][] vertices = {{lat0, lon0}, {lat0, lon1}, {lat1, lon1}, {lat1, lon0}};
            for (double[] v : vertices) vertex(quad, matrices,
                pos.field_1352 + Math.cos(v[0]) * Math.cos(v[1]) * size,
                pos.field_1351 + Math.sin(v[0]) * size,
                pos.field_1350 + Math.cos(v[0]) * Math.sin(v[1]) * size,
                r, g, b, 0.85f);
        }
    }
}
