/*
 * Client half of the tarot relics. It receives two server packets, keeps a per-entity bit mask and
 * a short queue of timed card strikes, and draws their effects. The STATE receiver stores or
 * clears an entity's mask and tells the geo helper. The STRIKE receiver checks the packet and
 * queues a Strike numbered by a rising serial. The end-of-tick handler expires strikes and spawns
 * sickle particles, and the after-entities render pass reads the same two collections to draw
 * sickle trails, diving crows, falling bombs and bursts. Disconnecting, or having no world,
 * empties both collections.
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

public final class HollowHarvestTarotRelicsClient implements ClientModInitializer {
    /**
     * Maps an entity id to its relic mask. Only bit 1 is read here, and it marks owners whose
     * sickles are drawn.
     */
    private static final Map<Integer, Integer> MASKS = new HashMap<>();
    /**
     * Hands out the live map itself, so callers see and change the same entries.
     */
    static Map<Integer, Integer> masks() { return MASKS; }
    /**
     * Strikes in arrival order, oldest first, so removing index 0 trims the oldest.
     */
    private static final List<Strike> STRIKES = new ArrayList<>();
    private static final class_1799 CROW = new class_1799(class_1802.field_8153);
    /**
     * Colours packed as 0xRRGGBB, which vertex splits into channels.
     */
    private static final int EMBER = 0x3A1404, FLAME = 0xFF8A2E, INK = 0x0C0A10, DUSK = 0x8A6BFF;
    /**
     * Effect radius in blocks. It is always compared squared against squared distances.
     */
    private static final double FX_RANGE = 48.0;
    /**
     * Pre-incremented before each use, so the first strike gets serial 1.
     */
    private static long serial;

    @Override
    public void onInitializeClient() {
        HollowHarvestCombatCardsClient.initialize();
        // The varints are read on the network thread, but MASKS is only changed inside execute, on
        // the client thread.
        ClientPlayNetworking.registerGlobalReceiver(HollowHarvestTarotRelics.STATE, (client, handler, buf, sender) -> {
            int id = buf.method_10816(); int mask = buf.method_10816();
            client.execute(() -> {
                if (mask == 0) MASKS.remove(id);
                else if (MASKS.size() < 64 || MASKS.containsKey(id)) MASKS.put(id, mask);
                // Passes the stored value, so a new id rejected by the cap is reported as 0.
                HollowHarvestTarotGeo.ownerChanged(id, MASKS.getOrDefault(id, 0));
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(HollowHarvestTarotRelics.STRIKE, (client, handler, buf, sender) -> {
            int kind = buf.readUnsignedByte();
            var at = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
            // Delay is clamped to 0..40 ticks: for example 55 becomes 40 and a negative value
            // becomes 0.
            int delay = Math.max(0, Math.min(40, buf.method_10816())); int target = buf.method_10816();
            // Non-finite coordinates are dropped before they can reach distance checks or vertex
            // positions.
            if (!Double.isFinite(at.field_1352) || !Double.isFinite(at.field_1351) || !Double.isFinite(at.field_1350)) return;
            // Start is the world tick when queued. Above 48 strikes, the oldest are removed and
            // the geo forgets each one's bomb state.
            client.execute(() -> { if (client.field_1687 == null) return; STRIKES.add(new Strike(kind, at, client.field_1687.method_8510(), delay, target, ++serial)); while (STRIKES.size() > 48) HollowHarvestTarotGeo.forgetBomb(STRIKES.remove(0).serial); });
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> { MASKS.clear(); STRIKES.clear(); });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Without a world both collections are cleared, so ids do not leak into the next
            // world.
            if (client.field_1687 == null) { MASKS.clear(); STRIKES.clear(); return; }
            long now = client.field_1687.method_8510();
            STRIKES.removeIf(s -> {
                // A burst (kind 2) lives delay+8 ticks and the other kinds delay+4. For example, a
                // fall with delay 20 queued at tick 100 expires at tick 125.
                boolean done = (now - s.start) > s.delay + (s.kind == 2 ? 8 : 4);
                if (done) HollowHarvestTarotGeo.forgetBomb(s.serial);
                return done;
            });
            // Level 0 spawns nothing, level 1 spawns every 8 ticks and level 2 or higher every 4.
            int fxl = OriginFxGate.level(5);
            if (fxl > 0 && now % (fxl >= 2 ? 4 : 8) == 0 && client.field_1719 != null) for (var e : MASKS.entrySet()) {
                if ((e.getValue() & 1) == 0) continue;
                class_1297 owner = client.field_1687.method_8469(e.getKey());
                if (owner != null && owner.method_5858(client.field_1719) <= FX_RANGE * FX_RANGE) {
                    // The index steps 0,1,2 every 4 ticks (tick 0→0, 4→1, 8→2, 12→0), so the
                    // sickles take turns.
                    class_243 at = HollowHarvestTarotRelics.sickle(owner, (int) ((now / 4) % 3), now);
                    client.field_1687.method_8406(class_2398.field_27783, at.field_1352, at.field_1351, at.field_1350, 0.0, 0.01, 0.0);
                }
            }
        });

        WorldRenderEvents.AFTER_ENTITIES.register(context -> {
            class_310 client = class_310.method_1551();
            // Bails out when the context lacks a matrix stack or consumers, or when the gate is
            // off.
            if (client.field_1687 == null || context.matrixStack() == null || context.consumers() == null || OriginFxGate.off(5)) return;
            class_243 camera = context.camera().method_19326(); float delta = context.tickDelta();
            // Fractional tick time, so motion is smooth between ticks.
            double time = client.field_1687.method_8510() + delta;
            for (var e : MASKS.entrySet()) {
                if ((e.getValue() & 1) == 0) continue;
                class_1297 owner = client.field_1687.method_8469(e.getKey());
                // An owner is drawn only when method_5805 holds, its interpolated position is in
                // range, and method_5756 against the local player is false. Without a local player
                // that last check passes.
                if (owner != null && owner.method_5805() && owner.method_30950(delta).method_1025(camera) <= FX_RANGE * FX_RANGE && (client.field_1724 == null || !owner.method_5756(client.field_1724))) sickles(context, owner, time, delta);
            }
            for (var s : STRIKES) {
                if (s.at.method_1025(camera) > FX_RANGE * FX_RANGE) continue;
                if (s.kind == 2) { // bomb burst after landing
                    double age = time - s.start;
                    // Draws for ages 0..7, inside the 8-tick tail the tick handler allows bursts.
                    if (age < 0 || age > 7) continue;
                    var from = landed(s);
                    // The seed comes from the serial. The last flag is true only on the first
                    // frame drawn, and burstShown then stays set.
                    HollowHarvestTarotGeo.bombBurst(context, s.serial, from, (int) (s.serial * 7), !s.burstShown);
                    s.burstShown = true;
                    continue;
                }
                // Progress over the delay, from 0 to 1. Math.max avoids dividing by zero at delay
                // 0. For example, 5 ticks into a 20-tick delay gives t=0.25.
                double t = (time - s.start) / Math.max(1, s.delay);
                if (t < 0 || t > 1) continue;
                class_1297 target = client.field_1687.method_8469(s.target);
                // Aims at 60% of the target's height at its interpolated position, or one block
                // above the strike point if the entity is absent.
                class_243 end = target != null ? target.method_30950(delta).method_1031(0, target.method_17682() * 0.6, 0) : s.at.method_1031(0, 1, 0);
                // Kinds other than 0, 1 and 2 draw nothing.
                if (s.kind == 0) dive(client, context, end, t, s.target); else if (s.kind == 1) drop(context, s, end, t);
            }
        });
    }

    // Where the bomb first hit ground: the matching fall strike's last frame when it is still around.
    private static class_243 landed(Strike burst) {
        Strike best = null;
        // Picks a fall strike whose landing tick (start+delay) is within 4 ticks of the burst's
        // start and whose last position is within 3 blocks. The newest start wins.
        for (var s : STRIKES) if (s.kind == 1 && s.last != null && Math.abs(s.start + s.delay - burst.start) <= 4 && s.last.method_1025(burst.at) < 9 && (best == null || s.start > best.start)) best = s;
        return best != null ? best.last : burst.at.method_1031(0, 0.8, 0);
    }

    private static void sickles(WorldRenderContext context, class_1297 owner, double time, float delta) {
        // Trail points are camera-relative, so the pose matrix is used as is.
        class_243 camera = context.camera().method_19326(); Matrix4f m = context.matrixStack().method_23760().method_23761();
        // Interpolation offset, added to sickle positions computed from the owner's tick position.
        class_243 lerp = owner.method_30950(delta).method_1020(owner.method_19538());
        for (int k = 0; k < 3; k++) {
            List<class_243> trail = new ArrayList<>();
            // Eleven samples spanning 7 ticks back to now, oldest first, so strip tapers at the
            // old end.
            for (int j = 10; j >= 0; j--) trail.add(HollowHarvestTarotRelics.sickle(owner, k, time - j * 0.7).method_1019(lerp).method_1020(camera));
            // The whole trail is skipped if any sample is within 1.3 blocks of the camera.
            if (trail.stream().allMatch(p -> p.method_1027() > 1.3 * 1.3)) {
                // A wide, dim EMBER band under a narrow FLAME core.
                strip(context.consumers().getBuffer(class_1921.method_49042()), m, trail, 0.07F, EMBER, 150);
                strip(context.consumers().getBuffer(class_1921.method_23593()), m, trail, 0.03F, FLAME, 150);
            }
            // Skip sickles right at the camera.
            class_243 at = HollowHarvestTarotRelics.sickle(owner, k, time).method_1019(lerp);
            // 0.81 is 0.9 squared.
            if (at.method_1020(camera).method_1027() < 0.81) continue;
            HollowHarvestTarotGeo.sickle(context, owner, k, at, time);
        }
    }

    private static void dive(class_310 client, WorldRenderContext context, class_243 end, double t, int seed) {
        class_243 camera = context.camera().method_19326(); Matrix4f m = context.matrixStack().method_23760().method_23761();
        // Diving crow: eased in from above and to the side onto the target.
        double a = seed * 2.399; class_243 from = end.method_1031(Math.cos(a) * 5, 7, Math.sin(a) * 5);
        // from sits 7 blocks above the target and 5 out, at an angle set by the target id, so
        // different targets get different approach sides.
        List<class_243> trail = new ArrayList<>();
        for (int j = 8; j >= 0; j--) {
            // Each sample lags 0.05 progress behind the next, clamped at 0. Squaring u makes the
            // dive accelerate.
            double u = Math.max(0, t - j * 0.05);
            trail.add(from.method_35590(end, u * u).method_1020(camera));
        }
        if (trail.stream().allMatch(p -> p.method_1027() > 1.3 * 1.3)) {
            strip(context.consumers().getBuffer(class_1921.method_49042()), m, trail, 0.12F, INK, 200);
            strip(context.consumers().getBuffer(class_1921.method_23593()), m, trail, 0.03F, DUSK, 120);
        }
        // The head uses the same t*t easing as the newest trail sample.
        class_243 head = from.method_35590(end, t * t), dir = end.method_1020(from).method_1029();
        // (-z,0,x) is horizontal and perpendicular to dir, and serves as the model's side axis.
        item(client, context, CROW, head.method_1020(camera), dir, new class_243(-dir.field_1350, 0, dir.field_1352).method_1029(), 0.8F, 0);
    }

    private static void drop(WorldRenderContext context, Strike s, class_243 end, double t) {
        // Height above end is 5*(1-t²). For example, t=0.5 gives 3.75 blocks.
        class_243 at = end.method_1031(0, 5 * (1 - t * t), 0);
        // Remember the position for the landing burst; skip rendering right at the camera.
        s.last = at;
        if (at.method_1020(context.camera().method_19326()).method_1027() < 0.81) return;
        // t*delay is ticks elapsed. With delay 20 it swells at 13 or later, and a delay of 7 or
        // less swells on the first frame.
        boolean swell = !s.swelled && t * s.delay >= s.delay - 7; // swells once in the last 7 ticks of the fall
        if (swell) s.swelled = true;
        HollowHarvestTarotGeo.bombFall(context, s.serial, at, s.target, swell);
    }

    private static void item(class_310 client, WorldRenderContext context, class_1799 stack, class_243 at, class_243 tip, class_243 side, float scale, int seed) {
        Vector3f x = new Vector3f((float) tip.field_1352, (float) tip.field_1351, (float) tip.field_1350);
        Vector3f y = new Vector3f((float) side.field_1352, (float) side.field_1351, (float) side.field_1350);
        // z is perpendicular to tip and side.
        Vector3f z = new Vector3f(x).cross(y);
        if (z.lengthSquared() < 1.0e-6) return; // tip and side are parallel
        z.normalize();
        // y is rebuilt from z and x, so the three columns are orthonormal even if side was not
        // exactly perpendicular to tip.
        y = new Vector3f(z).cross(x).normalize();
        // setFromNormalized expects an orthonormal rotation matrix, which the steps above produce.
        Quaternionf q = new Quaternionf().setFromNormalized(new Matrix3f().setColumn(0, x).setColumn(1, y).setColumn(2, z));
        class_4587 matrices = context.matrixStack();
        // Push here is paired with the pop at the end, leaving the shared stack unchanged.
        matrices.method_22903();
        matrices.method_22904(at.field_1352, at.field_1351, at.field_1350); matrices.method_22907(q);
        // Fixed extra turns that lay the item model along the tip axis.
        matrices.method_22907(class_7833.field_40714.rotationDegrees(90)); matrices.method_22907(class_7833.field_40718.rotationDegrees(-45));
        matrices.method_22905(scale, scale, scale);
        client.method_1480().method_23178(stack, class_811.field_4319, 15728880, class_4608.field_21444, matrices, context.consumers(), client.field_1687, seed);
        matrices.method_22909();
    }

    private static void strip(class_4588 buf, Matrix4f m, List<class_243> pts, float width, int rgb, int alpha) {
        // Fewer than two points make no quad.
        int n = pts.size(); if (n < 2 || alpha <= 0) return;
        class_243[] sides = new class_243[n];
        for (int i = 0; i < n; i++) { // width tapers to zero at the oldest sample
            // Central difference between neighbours, one-sided at either end.
            class_243 dir = pts.get(Math.min(n - 1, i + 1)).method_1020(pts.get(Math.max(0, i - 1)));
            class_243 s = dir.method_1036(pts.get(i)).method_1029(); // NaN when dir is parallel to the point, guarded below
            // Half-width grows with i/(n-1): zero at the oldest sample, full at the newest. A NaN
            // side falls back to the zero vector.
            sides[i] = Double.isFinite(s.field_1352) ? s.method_1021(width * i / (n - 1.0F)) : class_243.field_1353;
        }
        for (int i = 1; i < n; i++) {
            // Alpha ramps the same way. With 11 points and alpha 150, the first segment goes from
            // 0 to 15.
            int a0 = (int) (alpha * (i - 1) / (n - 1.0F)), a1 = (int) (alpha * i / (n - 1.0F));
            class_243 p = pts.get(i - 1), q = pts.get(i);
            // One quad per segment, running p-left, q-left, q-right, p-right.
            vertex(buf, m, p.method_1020(sides[i - 1]), rgb, a0); vertex(buf, m, q.method_1020(sides[i]), rgb, a1);
            vertex(buf, m, q.method_1019(sides[i]), rgb, a1); vertex(buf, m, p.method_1019(sides[i - 1]), rgb, a0);
        }
    }

    private static void vertex(class_4588 buf, Matrix4f m, class_243 v, int rgb, int alpha) {
        // Alpha is capped at 255, and the colour channels come from the packed rgb.
        buf.method_22918(m, (float) v.field_1352, (float) v.field_1351, (float) v.field_1350).method_1336(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, Math.min(255, alpha)).method_1344();
    }

    /**
     * Counts entries that have bit 1 set.
     */
    public static int sicklesForTests() { return (int) MASKS.values().stream().filter(v -> (v & 1) != 0).count(); }
    /**
     * Kinds outside 0..2 are not counted.
     */
    public static String strikesForTests() { int[] n = new int[3]; for (var s : STRIKES) if (s.kind >= 0 && s.kind < 3) n[s.kind]++; return "dive " + n[0] + ", drop " + n[1] + ", burst " + n[2]; }

    /** One queued struck card; fields are only touched on the client thread. */
    private static final class Strike {
        /**
         * 0 is a crow dive, 1 a bomb fall and 2 a landing burst.
         */
        final int kind;
        final class_243 at;
        /**
         * World tick when the strike was queued.
         */
        final long start;
        /**
         * Delay is in ticks, already clamped to 0..40, and target is an entity id.
         */
        final int delay, target;
        final long serial; // key for the geo's per-bomb state
        /**
         * One-shot flags, so the swell and the first burst frame each fire once.
         */
        boolean swelled, burstShown;
        class_243 last; // the falling bomb's last clientside position
        Strike(int kind, class_243 at, long start, int delay, int target, long serial) {
            this.kind = kind; this.at = at; this.start = start; this.delay = delay; this.target = target; this.serial = serial;
        }
    }
}
