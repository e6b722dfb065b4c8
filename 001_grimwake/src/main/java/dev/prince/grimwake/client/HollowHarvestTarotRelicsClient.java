/*
 * Keeps two client-side tables fed by server packets and draws relic effects from them. The STATE
 * receiver stores a relic bitmask per owner id. The STRIKE receiver queues short-lived strikes
 * stamped with the current world time. Both receivers defer their changes through client.execute,
 * so the tick and render callbacks read MASKS and STRIKES on the same thread. At the end of each
 * tick, expired strikes are dropped and, every fourth tick, a particle is spawned at one sickle.
 * After entities render, sickles are drawn for owners with bit 0 set, and each live strike is
 * drawn as a diving crow or a falling lantern.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.HollowHarvestTarotRelics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_7833;
import net.minecraft.class_811;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Draws the Tarot relics' remote effects and animates them over time. */
public final class HollowHarvestTarotRelicsClient implements ClientModInitializer {
    /**
     * One queued effect. Kind 0 draws a crow dive and kind 1 a lantern drop; any other kind is
     * queued but draws nothing. start is the world time at arrival, delay is the animation length
     * in ticks after clamping to 0..40, and target is the id of the entity the effect aims at.
     */
    private record Strike(int kind, class_243 at, long start, int delay, int target) {}

    /** Owner network id → relic bitmask. Cleared whenever the play connection closes. */
    private static final Map<Integer, Integer> MASKS = new HashMap<>();
    /**
     * Returns the live map itself, so callers see and can change the same entries that the
     * receivers and renderers use.
     */
    static Map<Integer, Integer> masks() { return MASKS; }
    /**
     * Kept in arrival order, capped at 48 by dropping the oldest entry, and pruned each tick once
     * a strike is more than 4 ticks past its delay.
     */
    private static final List<Strike> STRIKES = new ArrayList<>();
    private static final class_1799 SICKLE = new class_1799(class_1802.field_8303);
    private static final class_1799 LANTERN = new class_1799(class_1802.field_8693);
    private static final class_1799 CROW = new class_1799(class_1802.field_8153);
    /**
     * Packed 0xRRGGBB colours. EMBER and INK fill the wide dark trail strips, and FLAME and DUSK
     * the thin bright core drawn over them.
     */
    private static final int EMBER = 0x3A1404, FLAME = 0xFF8A2E, INK = 0x0C0A10, DUSK = 0x8A6BFF;
    /**
     * Distance tests compare squared distances against FX_RANGE * FX_RANGE, which is 2304, to
     * avoid a square root.
     */
    private static final double FX_RANGE = 48;

    @Override
    public void onInitializeClient() {
        HollowHarvestCombatCardsClient.initialize();
        ClientPlayNetworking.registerGlobalReceiver(HollowHarvestTarotRelics.STATE,
                (client, handler, buf, sender) -> {
                    // Reads the owner id, then the mask; the deferred task captures only these two
                    // ints.
                    int id = buf.method_10816(); int mask = buf.method_10816();
                    client.execute(() -> {
                        // A zero mask deletes the owner's entry rather than storing 0.
                        if (mask == 0) {
                            MASKS.remove(id);
                        } else if (MASKS.size() < 64 || MASKS.containsKey(id)) {
                            MASKS.put(id, mask);
                        }
                    });
                });
        ClientPlayNetworking.registerGlobalReceiver(HollowHarvestTarotRelics.STRIKE,
                (client, handler, buf, sender) -> {
                    // Wire order is one unsigned byte for the kind, three doubles for the
                    // position, then the delay and the target id.
                    int kind = buf.readUnsignedByte();
                    class_243 at = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
                    // Clamps the delay into 0..40, so -5 becomes 0 and 100 becomes 40.
                    int delay = Math.max(0, Math.min(40, buf.method_10816()));
                    int target = buf.method_10816();
                    // A packet with any non-finite coordinate is dropped before anything is
                    // queued.
                    if (!Double.isFinite(at.field_1352) || !Double.isFinite(at.field_1351)
                            || !Double.isFinite(at.field_1350)) return;
                    client.execute(() -> {
                        // With no world there is no time to stamp the strike with, so it is
                        // discarded.
                        if (client.field_1687 == null) return;
                        STRIKES.add(new Strike(kind, at, client.field_1687.method_8510(), delay, target));
                        while (STRIKES.size() > 48) STRIKES.remove(0);
                    });
                });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            MASKS.clear();
            STRIKES.clear();
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Any tick with no world empties both tables, so old entries cannot reach a later
            // world's rendering.
            if (client.field_1687 == null) {
                MASKS.clear();
                STRIKES.clear();
                return;
            }
            long now = client.field_1687.method_8510();
            // A strike lives delay + 4 ticks. With start 100 and delay 10, it is removed at now
            // 115, since 15 > 14. Rendering already stops once t > 1, so the extra ticks are only
            // margin.
            STRIKES.removeIf(s -> now - s.start() > s.delay() + 4);
            // Particles are spawned only on every fourth tick, and only while field_1719 is set,
            // because the range check measures from it.
            if (now % 4 == 0 && client.field_1719 != null) for (var e : MASKS.entrySet()) {
                // bit 0 of the mask marks an active sickle orbit
                if ((e.getValue() & 1) == 0) continue;
                class_1297 owner = client.field_1687.method_8469(e.getKey());
                if (owner == null || owner.method_5858(client.field_1719) > FX_RANGE * FX_RANGE) continue;
                // now / 4 % 3 steps the sickle index through 0, 1, 2 on successive emitting ticks.
                // For example, now 8 gives 2 and now 12 gives 0, so each emission lights a
                // different sickle in turn.
                class_243 at = HollowHarvestTarotRelics.sickle(owner, (int) (now / 4 % 3), now);
                client.field_1687.method_8406(class_2398.field_27783, at.field_1352, at.field_1351, at.field_1350,
                        0, 0.01, 0);
            }
        });
        WorldRenderEvents.AFTER_ENTITIES.register(context -> {
            class_310 client = class_310.method_1551();
            if (client.field_1687 == null || context.matrixStack() == null || context.consumers() == null) return;
            class_243 camera = context.camera().method_19326();
            float delta = context.tickDelta();
            // Adds the partial tick to the world time so that animation moves smoothly between
            // ticks.
            double time = client.field_1687.method_8510() + delta;
            for (var e : MASKS.entrySet()) {
                if ((e.getValue() & 1) == 0) continue;
                class_1297 owner = client.field_1687.method_8469(e.getKey());
                // Unlike the tick loop, rendering also requires a live owner, and it measures from
                // the owner's interpolated position to the camera.
                if (owner == null || !owner.method_5805()
                        || owner.method_30950(delta).method_1025(camera) > FX_RANGE * FX_RANGE) continue;
                sickles(client, context, owner, time, delta);
            }
            for (Strike s : STRIKES) {
                // t is progress from 0 to 1 through the strike. With start 100, delay 20 and time
                // 110.5, t = 0.525. A delay of 0 divides by 1, so such a strike shows only during
                // its first tick.
                double t = (time - s.start()) / Math.max(1, s.delay());
                if (t < 0 || t > 1 || s.at().method_1025(camera) > FX_RANGE * FX_RANGE) continue;
                // When the target entity is found, the effect aims at 60% of its height at its
                // interpolated position; otherwise it aims one unit above the strike point.
                class_1297 target = client.field_1687.method_8469(s.target());
                class_243 end = target != null
                        ? target.method_30950(delta).method_1031(0, target.method_17682() * 0.6, 0)
                        : s.at().method_1031(0, 1, 0);
                // The target id is passed as the seed, so the crow's approach bearing and the
                // lantern's spin vary from one target to another.
                if (s.kind() == 0) dive(client, context, end, t, s.target());
                else if (s.kind() == 1) drop(client, context, end, t, s.target());
            }
        });
    }

    /** Three sickles around the wearer, with fading trails, oriented along their path. */
    private static void sickles(class_310 client, WorldRenderContext context, class_1297 owner, double time, float delta) {
        class_243 camera = context.camera().method_19326();
        Matrix4f m = context.matrixStack().method_23760().method_23761();
        // lerp is the offset between the interpolated and current owner positions. Adding it to
        // every orbit point makes the orbit follow the render-time position.
        class_243 lerp = owner.method_30950(delta).method_1020(owner.method_19538());
        for (int k = 0; k < 3; k++) {
            ArrayList<class_243> trail = new ArrayList<>();
            // Builds 11 trail points, oldest first, from time − 7 up to now, in the
            // camera-relative coordinates that strip expects.
            for (int j = 10; j >= 0; j--)
                trail.add(HollowHarvestTarotRelics.sickle(owner, k, time - j * 0.7)
                        .method_1019(lerp).method_1020(camera));
            // The trail is skipped if any point lies within 1.3 of the camera.
            if (trail.stream().allMatch(p -> p.method_1027() > 1.3 * 1.3)) {
                // Drawn in two passes: a wide dark band on one render layer, then a thin bright
                // core on another.
                strip(context.consumers().getBuffer(class_1921.method_49042()), m, trail, 0.07f, EMBER, 150);
                strip(context.consumers().getBuffer(class_1921.method_23593()),
                        m, trail, 0.03f, FLAME, 150);
            }
            class_243 at = HollowHarvestTarotRelics.sickle(owner, k, time).method_1019(lerp);
            class_243 rel = at.method_1020(camera);
            // The sickle itself is hidden within 0.9 of the camera, since 0.9 squared is 0.81.
            if (rel.method_1027() < 0.81) continue;
            // A forward difference 0.2 ticks ahead along the orbit gives the blade's travel
            // direction.
            class_243 tangent = HollowHarvestTarotRelics.sickle(owner, k, time + 0.2)
                    .method_1020(HollowHarvestTarotRelics.sickle(owner, k, time)).method_1029();
            // out is the horizontal direction from the owner's point at 55% of its height to the
            // sickle. If it is zero or parallel to tangent, item draws nothing.
            class_243 out = at.method_1020(owner.method_30950(delta)
                    .method_1031(0, owner.method_17682() * 0.55, 0));
            out = new class_243(out.field_1352, 0, out.field_1350).method_1029();
            item(client, context, SICKLE, rel, tangent, out, 0.7f, 0);
        }
    }

    /** A crow diving onto the target with a fading trail, oriented along its path. */
    private static void dive(class_310 client, WorldRenderContext context, class_243 end, double t, int seed) {
        class_243 camera = context.camera().method_19326();
        Matrix4f m = context.matrixStack().method_23760().method_23761();
        // Multiplying the seed by 2.399 radians gives each target id a different approach bearing.
        // The crow starts 5 units out horizontally and 7 units above the end point.
        double angle = seed * 2.399;
        class_243 from = end.method_1031(Math.cos(angle) * 5, 7, Math.sin(angle) * 5);
        ArrayList<class_243> trail = new ArrayList<>();
        // Each trail sample steps back 0.05 in t, clamped at 0, and is eased by u*u so the dive
        // accelerates. For example, t = 0.5 and j = 8 give u = 0.1, which is 1% of the way.
        for (int j = 8; j >= 0; j--) {
            double u = Math.max(0, t - j * 0.05);
            trail.add(from.method_35590(end, u * u).method_1020(camera));
        }
        if (trail.stream().allMatch(p -> p.method_1027() > 1.3 * 1.3)) {
            strip(context.consumers().getBuffer(class_1921.method_49042()), m, trail, 0.12f, INK, 200);
            strip(context.consumers().getBuffer(class_1921.method_23593()),
                    m, trail, 0.03f, DUSK, 120);
        }
        // The head uses the same t*t easing, so it sits at the newest trail point.
        class_243 head = from.method_35590(end, t * t);
        class_243 dir = end.method_1020(from).method_1029();
        // The crow points along the straight from-to line, with its side vector being that line
        // turned 90 degrees in the horizontal plane.
        item(client, context, CROW, head.method_1020(camera), dir,
                new class_243(-dir.field_1350, 0, dir.field_1352).method_1029(), 0.8f, 0);
    }

    private static void drop(class_310 client, WorldRenderContext context, class_243 end, double t, int seed) {
        class_243 camera = context.camera().method_19326();
        // The lantern falls 5(1 − t²) above the end point, so at t = 0.5 it is 3.75 up.
        class_243 at = end.method_1031(0, 5 * (1 - t * t), 0).method_1020(camera);
        if (at.method_1027() < 0.81) return;
        class_4587 m = context.matrixStack();
        m.method_22903();
        m.method_22904(at.field_1352, at.field_1351, at.field_1350);
        // Spins t*540 degrees, one and a half turns over the drop, plus 37 degrees per seed.
        m.method_22907(class_7833.field_40716.rotationDegrees((float) (t * 540 + seed * 37)));
        m.method_22905(0.9f, 0.9f, 0.9f);
        client.method_1480().method_23178(LANTERN, class_811.field_4319,
                15728880, class_4608.field_21444, m,
                context.consumers(), client.field_1687, 0);
        m.method_22909();
    }

    private static void item(class_310 client, WorldRenderContext context, class_1799 stack,
                             class_243 at, class_243 tip, class_243 side, float scale, int seed) {
        // Builds an orthonormal frame with x along tip, z = tip × side and y = z × x, and rotates
        // the item into it. This relies on tip being unit length, as both callers normalize it.
        Vector3f x = new Vector3f((float) tip.field_1352, (float) tip.field_1351, (float) tip.field_1350);
        Vector3f y = new Vector3f((float) side.field_1352, (float) side.field_1351, (float) side.field_1350);
        Vector3f z = new Vector3f(x).cross(y);
        // If tip and side are parallel or zero, z is nearly zero and no frame exists, so nothing
        // is drawn.
        if (z.lengthSquared() < 1e-6) return;
        z.normalize();
        y = new Vector3f(z).cross(x).normalize();
        Quaternionf q = new Quaternionf().setFromNormalized(
                new Matrix3f().setColumn(0, x).setColumn(1, y).setColumn(2, z));
        class_4587 matrices = context.matrixStack();
        matrices.method_22903();
        matrices.method_22904(at.field_1352, at.field_1351, at.field_1350);
        matrices.method_22907(q);
        matrices.method_22907(class_7833.field_40714.rotationDegrees(90));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(-45));
        matrices.method_22905(scale, scale, scale);
        client.method_1480().method_23178(stack, class_811.field_4319,
                15728880, class_4608.field_21444,
                matrices, context.consumers(), client.field_1687, seed);
        matrices.method_22909();
    }

    /**
     * Emits one four-vertex quad per pair of consecutive points. Width and alpha both scale with
     * i/(n−1), so the oldest end has zero width and is transparent, and the ribbon widens and
     * brightens toward the newest point.
     */
    private static void strip(class_4588 buf, Matrix4f m, List<class_243> pts, float width, int rgb, int alpha) {
        int n = pts.size();
        if (n < 2 || alpha <= 0) return;
        class_243[] sides = new class_243[n];
        for (int i = 0; i < n; i++) {
            // The direction is a central difference, one-sided at the ends. Crossing it with the
            // camera-relative point gives a side vector perpendicular to both the path and the
            // line of sight.
            class_243 dir = pts.get(Math.min(n - 1, i + 1)).method_1020(pts.get(Math.max(0, i - 1)));
            class_243 s = dir.method_1036(pts.get(i)).method_1029();
            // If normalizing yields a non-finite x, the side falls back to class_243.field_1353,
            // collapsing that pair of vertices.
            sides[i] = Double.isFinite(s.field_1352) ? s.method_1021(width * i / (n - 1f)) : class_243.field_1353;
        }
        for (int i = 1; i < n; i++) {
            // With alpha 150 and n = 11, the first segment fades from alpha 0 to 15.
            int a0 = (int) (alpha * (i - 1) / (n - 1f));
            int a1 = (int) (alpha * i / (n - 1f));
            class_243 p = pts.get(i - 1), q = pts.get(i);
            vertex(buf, m, p.method_1020(sides[i - 1]), rgb, a0);
            vertex(buf, m, q.method_1020(sides[i]), rgb, a1);
            vertex(buf, m, q.method_1019(sides[i]), rgb, a1);
            vertex(buf, m, p.method_1019(sides[i - 1]), rgb, a0);
        }
    }

    private static void vertex(class_4588 buf, Matrix4f m, class_243 v, int rgb, int alpha) {
        // Splits the packed colour by shifting, so 0xFF8A2E gives 255, 138 and 46. Alpha is capped
        // at 255.
        buf.method_22918(m, (float) v.field_1352, (float) v.field_1351, (float) v.field_1350)
                .method_1336(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, Math.min(255, alpha)).method_1344();
    }

    /** For tests: how many sickle orbits are currently active. */
    public static int sicklesForTests() {
        // Counts entries with bit 0 set, the same test the renderers use.
        return (int) MASKS.values().stream()
                .filter(v -> (v & 1) != 0).count();
    }
}
