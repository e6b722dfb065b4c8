/*
 * Plays client-side bat and heart effects from incoming packets: a bat swarm flying between two
 * points, a heart model pulled from a chest to a caster's hand and crushed, and small bat flocks
 * orbiting an owner. The packet receiver decodes each message at once and queues a record into
 * BLINKS, HEARTS or FLOCKS through client.execute. tick expires records by world-time age and
 * fires one-shot sounds and particles, guarded by each record's flag array. render draws every
 * live record each frame from the same start times plus the partial tick. Bat and tether positions
 * are recomputed every frame from elapsed time and the record's seed via rnd, so no per-bat state
 * is stored; init must run once to hook all of this up.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.GrimProfiler;
import dev.prince.grimwake.VampireGeoFx;
import dev.prince.grimwake.geo.client.GeoFxClient;
import dev.prince.grimwake.geo.client.GwGeoFx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_2390;
import net.minecraft.class_2394;
import net.minecraft.class_2400;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5819;
import net.minecraft.class_761;
import net.minecraft.class_765;
import net.minecraft.class_7833;
import net.minecraft.class_7923;

/** Client state and drawing for the vampire geo FX. */
public final class VampireGeoClient {

    private VampireGeoClient() {
    }

    /**
     * Model ids passed to GwGeoFx.draw and GeoFxClient.playLocal; SHARDS plays at most once per
     * heart, at the shatter moment in tick.
     */
    static final class_2960 BAT = GwGeoFx.id("vampire_bat");
    static final class_2960 HEART = GwGeoFx.id("heart_crystal");
    static final class_2960 SHARDS = GwGeoFx.id("heart_shards");

    /**
     * BATS is the swarm size per blink; below fx level 2 only even indices draw, leaving 5.
     * FLOCK_BATS sets both the default orbit count and the angular spacing, so the reduced 2-bat
     * flock keeps 120° gaps. FLOCK_TIMEOUT is in world ticks; RANGE is in blocks and is compared
     * squared.
     */
    static final int BATS = 10;
    static final int FLOCK_BATS = 3;
    static final int FLOCK_TIMEOUT = 100;
    static final double RANGE = 48.0;

    /**
     * Blink timeline in seconds per bat, measured from that bat's stagger: burst 0–0.18, fly
     * 0.18–1.08, reform 1.08–1.48. The 1.48 cap in drawAll equals BURST + FLY + REFORM. The last
     * bat (i = 9) starts 0.36 s late and finishes at 1.84, inside BLINK_END.
     */
    static final double BURST = 0.18;
    static final double FLY = 0.9;
    static final double REFORM = 0.4;
    static final double STAGGER = 0.04;
    static final double BLINK_END = 1.89;

    /**
     * Heart and flash timeline in seconds: the hand flash runs 1.10–2.10 and the heart model stops
     * at ABSORB_END. HEART_END only sets how long tick keeps the record: 2.25 × 20 + 2 = 47 ticks.
     */
    static final double FLASH_AT = 1.10;
    static final double FLASH_LEN = 1.00;
    static final double ABSORB_END = 1.95;
    static final double HEART_END = 2.25;

    static final float BAT_SCALE = 0.26f;
    static final float FLOCK_SCALE = 0.20f;
    static final float HEART_SCALE = 0.55f;

    /**
     * start is the client world time at which the packet was applied. The sounded flags make each
     * tick-side sound fire once: index 0 on the first tick and index 1 on arrival.
     */
    private record Blink(int owner, class_243 from, class_243 to, long start, long seed, boolean[] sounded) {
    }

    /**
     * done flags gate the one-shot tick events: 0 is blood at 0.30 s, 1 the crush sound at 1.51 s,
     * 2 the shatter at 1.61 s. chest is the fallback position when target cannot be found or is
     * not alive.
     */
    private record Heart(int caster, int target, class_243 chest, long start, long seed, boolean[] done) {
    }

    /**
     * Touched only on the client thread: the receiver defers its writes through client.execute,
     * and the tick and render callbacks run there as well.
     */
    private static final List<Blink> BLINKS = new ArrayList<>();
    private static final List<Heart> HEARTS = new ArrayList<>();
    /** owner entity id -> last-seen client world time. */
    private static final Map<Integer, Long> FLOCKS = new HashMap<>();

    /**
     * Looked up by id at play time. When the registry lacks them, sound() uses the vanilla entry
     * its caller passes and blood() uses BLOOD.
     */
    private static final class_2960 WHOOSH = new class_2960("simplyswords", "magic_sword_whoosh_06");
    private static final class_2960 CRUSH = new class_2960("simplyswords", "dark_sword_attack_02");
    private static final class_2960 DRIP = new class_2960("simplyswords", "dripping_blood");
    private static final class_2390 BLOOD = new class_2390(new org.joml.Vector3f(0.62f, 0.02f, 0.06f), 0.7f);

    /**
     * The counters below only grow. The ForTests accessors read them, and disconnect does not
     * clear them.
     */
    private static boolean initialized;
    private static long blinksSeen;
    private static long heartsSeen;
    private static long batDraws;
    private static long flockDraws;
    private static long heartDraws;
    private static long shatters;
    private static long flashes;
    /** Matrix-stack push/pop imbalances observed — must stay 0. */
    private static long stackLeaks;

    /**
     * Guarded so repeated calls do not register the receiver and listeners twice, which would
     * queue and draw every effect twice.
     */
    static void init() {
        if (initialized) {
            return;
        }
        initialized = true;

        // Fields are read from buf immediately and in wire order, and the state change is posted
        // with client.execute. Kind 1 is a blink, 2 a heart, 3 refreshes a flock owner and 4
        // removes one; any other kind is ignored.
        ClientPlayNetworking.registerGlobalReceiver(VampireGeoFx.PACKET, (client, handler, buf, sender) -> {
            int kind = buf.readUnsignedByte();
            if (kind == 1) {
                int owner = buf.method_10816();
                class_243 from = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
                class_243 to = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
                buf.readLong();
                long seed = buf.readInt();
                client.execute(() -> {
                    // Drops the effect if the world is gone or the connection changed between
                    // receipt and execution, so a previous session's packets never reach a new
                    // one.
                    if (client.field_1687 == null || client.method_1562() != handler) {
                        return;
                    }
                    // Holds at most 8 blinks: the oldest (index 0, the earliest added) is evicted
                    // before a ninth is added.
                    if (BLINKS.size() >= 8) {
                        BLINKS.remove(0);
                    }
                    // The start time comes from the local world time, not the packet, so the
                    // timeline begins when the client applies it.
                    BLINKS.add(new Blink(owner, from, to, client.field_1687.method_8510(), seed, new boolean[3]));
                    blinksSeen++;
                });
            } else if (kind == 2) {
                int caster = buf.method_10816();
                int target = buf.method_10816();
                class_243 chest = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
                buf.readLong();
                long seed = buf.readInt();
                client.execute(() -> {
                    if (client.field_1687 == null || client.method_1562() != handler) {
                        return;
                    }
                    if (HEARTS.size() >= 8) {
                        HEARTS.remove(0);
                    }
                    HEARTS.add(new Heart(caster, target, chest, client.field_1687.method_8510(), seed,
                            new boolean[4]));
                    heartsSeen++;
                });
            } else if (kind == 3 || kind == 4) {
                int owner = buf.method_10816();
                client.execute(() -> {
                    if (client.field_1687 == null) {
                        return;
                    }
                    if (kind == 4) {
                        FLOCKS.remove(owner);
                    } else if (FLOCKS.size() < 32 || FLOCKS.containsKey(owner)) {
                        FLOCKS.put(owner, client.field_1687.method_8510());
                    }
                });
            }
        });

        // The records hold entity ids from the old world, so they are discarded on disconnect
        // while the counters survive.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            BLINKS.clear();
            HEARTS.clear();
            FLOCKS.clear();
        });

        // tick handles expiry and one-shot cues at tick rate; render draws interpolated positions
        // every frame after entities.
        ClientTickEvents.END_CLIENT_TICK.register(VampireGeoClient::tick);
        WorldRenderEvents.AFTER_ENTITIES.register(VampireGeoClient::render);
    }

    /**
     * Expiry works in whole world ticks. A blink lives max(1.89, 2.10) × 20 + 4 = 46 ticks, a
     * heart 47, and a flock 100 ticks after its last refresh. A record whose start lies in the
     * future, such as after world time jumps backwards, is also dropped, as is any flock whose
     * owner id no longer resolves.
     */
    private static void tick(class_310 c) {
        if (c.field_1687 == null) {
            BLINKS.clear();
            HEARTS.clear();
            FLOCKS.clear();
            return;
        }
        long now = c.field_1687.method_8510();
        BLINKS.removeIf(b -> now - b.start() > (Math.max(BLINK_END, FLASH_AT + FLASH_LEN) * 20) + 4
                || now < b.start());
        HEARTS.removeIf(h -> now - h.start() > (HEART_END * 20) + 2 || now < h.start());
        FLOCKS.entrySet().removeIf(
                e -> now - e.getValue() > FLOCK_TIMEOUT || now < e.getValue()
                        || c.field_1687.method_8469(e.getKey()) == null);

        // The departure whoosh fires on the first tick after the blink is queued. The arrival
        // whoosh fires once t reaches BURST + FLY = 1.08 s, one block above the owner's current
        // position if loaded, otherwise above the packet's destination.
        for (Blink b : BLINKS) {
            double t = (now - b.start()) / 20.0;
            if (!b.sounded()[0]) {
                b.sounded()[0] = true;
                sound(c, b.from().method_1031(0, 1, 0), WHOOSH, class_3417.field_14610, 0.7f, 1.1f);
            }
            if (!b.sounded()[1] && t >= BURST + FLY) {
                b.sounded()[1] = true;
                class_1297 e = c.field_1687.method_8469(b.owner());
                sound(c, (e != null ? e.method_19538() : b.to()).method_1031(0, 1, 0), WHOOSH,
                        class_3417.field_14610, 0.6f, 0.8f);
            }
        }

        // These cues use the same thresholds as the heart's render phases: 0.30 ends the pop, 1.51
        // starts the crush, 1.61 is the shatter.
        for (Heart h : HEARTS) {
            double t = (now - h.start()) / 20.0;
            if (!h.done()[0] && t >= 0.30) {
                h.done()[0] = true;
                blood(c, h.chest(), 10);
            }
            if (!h.done()[1] && t >= 1.51) {
                h.done()[1] = true;
                class_1297 e = c.field_1687.method_8469(h.caster());
                if (e != null) {
                    sound(c, hand(c, e, 1.0f), CRUSH, class_3417.field_15095, 0.8f, 0.6f);
                }
            }
            if (!h.done()[2] && t >= 1.61) {
                h.done()[2] = true;
                class_1297 e = c.field_1687.method_8469(h.caster());
                // The shatter model and blood play only if the caster is within 48 blocks of the
                // render camera. The flag is set either way, so a distant caster never gets a late
                // shatter.
                if (e != null && e.method_5707(c.field_1773.method_19418().method_19326()) < 48.0 * 48.0) {
                    class_243 at = hand(c, e, 1.0f);
                    GeoFxClient.playLocal(SHARDS, at, e.method_36454(), 0.0f, 0.8f, "shatter", 13);
                    shatters++;
                    blood(c, at, 6);
                }
            }
        }
    }

    /**
     * Silent when field_1719 is null or the point is over 24 blocks from it; the return comes
     * before any registry lookup. Otherwise the modded id is resolved on every call, falling back
     * to the given sound when it is not registered.
     */
    private static void sound(class_310 c, class_243 at, class_2960 modded, class_3414 fallback, float volume,
            float pitch) {
        if (c.field_1719 == null || c.field_1719.method_5707(at) > 24.0 * 24.0) {
            return; // out of earshot: no lookup, no play
        }
        class_3414 s = class_7923.field_41172.method_17966(modded).orElse(fallback);
        c.field_1687.method_8486(at.field_1352, at.field_1351, at.field_1350, s, class_3419.field_15248, volume,
                pitch, false);
    }

    /**
     * n is first passed through OriginFxGate.thin, and nothing spawns if that leaves 0 or the
     * point is over 48 blocks from field_1719. The registered drip particle is used only if it is
     * a class_2400, which the cast relies on; otherwise BLOOD. Each particle is offset up to ±0.15
     * per axis, with horizontal speed up to ±0.03 and a fixed 0.02 upward.
     */
    private static void blood(class_310 c, class_243 at, int n) {
        n = OriginFxGate.thin(0, n);
        if (n <= 0 || c.field_1719 == null || c.field_1719.method_5707(at) > 48.0 * 48.0) {
            return;
        }
        class_2394 p = class_7923.field_41180.method_17966(DRIP)
                .filter(t -> t instanceof class_2400)
                .map(t -> (class_2394) t)
                .orElse(BLOOD);
        class_5819 r = c.field_1687.method_8409();
        for (int i = 0; i < n; i++) {
            c.field_1687.method_8406(p,
                    at.field_1352 + (r.method_43058() - 0.5) * 0.3,
                    at.field_1351 + (r.method_43058() - 0.5) * 0.3,
                    at.field_1350 + (r.method_43058() - 0.5) * 0.3,
                    (r.method_43058() - 0.5) * 0.06, 0.02, (r.method_43058() - 0.5) * 0.06);
        }
    }

    /** Deterministic [0,1) from (seed, index, slot) — identical every render. */
    private static double rnd(long seed, int i, int slot) {
        // Combines the three inputs with fixed odd multipliers, then applies xor-shift and
        // multiply rounds to spread nearby inputs apart. The top 53 bits are scaled by 2^-53,
        // giving a double in [0, 1).
        long h = seed * 0x9E3779B97F4A7C15L + i * 0xC2B2AE3D27D4EB4FL + slot * 0x165667B19E3779F9L;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        return ((h >>> 11) * (1.0 / (1L << 53)));
    }

    /**
     * Smoothstep: clamps to [0, 1], then returns 3t² − 2t³, so the slope is zero at both ends; for
     * example 0.25 gives 0.15625.
     */
    private static double smooth(double t) {
        t = Math.max(0.0, Math.min(1.0, t));
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Cubic ease-out: fast start and flat finish, so 0.5 gives 1 − 0.125 = 0.875. The clamp lets
     * callers pass values past 1 to hold the end point.
     */
    private static double easeOut(double t) {
        t = Math.max(0.0, Math.min(1.0, t));
        return 1.0 - (1.0 - t) * (1.0 - t) * (1.0 - t);
    }

    /** One bat's position at {@code tau} seconds after its stagger. */
    private static class_243 batAt(Blink b, int i, double tau, class_243 end) {
        long s = b.seed();
        class_243 a = b.from();
        // Per-bat start point within ±0.3 of from horizontally and 0.2–1.7 above it. Each rnd slot
        // (0–9) serves one purpose, so a given bat always gets the same offsets.
        class_243 from = a.method_1031((rnd(s, i, 0) - 0.5) * 0.6, 0.2 + rnd(s, i, 1) * 1.5,
                (rnd(s, i, 2) - 0.5) * 0.6);
        double out = rnd(s, i, 3) * Math.PI * 2.0;
        // The burst moves 0.55 outward in a random horizontal direction and 0.25–0.55 up, reached
        // with easeOut over the first 0.18 s.
        class_243 burst = from.method_1031(Math.cos(out) * 0.55, 0.25 + rnd(s, i, 4) * 0.3, Math.sin(out) * 0.55);
        if (tau < BURST) {
            return from.method_35590(burst, easeOut(tau / BURST));
        }
        // fwd runs from one block above the start to one block above the end, and side and up
        // complete an orthonormal basis for the spiral. The (1,0,0) fallbacks avoid normalizing a
        // near-zero vector when the points coincide or the path is vertical.
        class_243 c0 = a.method_1031(0, 1, 0);
        class_243 c1 = end.method_1031(0, 1, 0);
        class_243 dir = c1.method_1020(c0);
        double len = dir.method_1033();
        class_243 fwd = len < 1e-3 ? new class_243(1, 0, 0) : dir.method_1021(1.0 / len);
        class_243 side = fwd.method_1036(new class_243(0, 1, 0));
        side = side.method_1027() < 1e-4 ? new class_243(1, 0, 0) : side.method_1029();
        class_243 up = side.method_1036(fwd);
        // Each bat gets a spiral radius of 0.3–0.75 and its own starting phase.
        double radius = 0.3 + rnd(s, i, 5) * 0.45;
        double phase = rnd(s, i, 6) * Math.PI * 2.0;
        // Fly makes two full turns (4π) around the eased straight path, plus an arch of sin(πu) ×
        // min(1.2, 0.15 × len), for example 0.6 at the midpoint of a 4-block hop. Over the first
        // 15% of u the position blends from the burst point onto the path, so the phases join
        // without a jump.
        if (tau < BURST + FLY) {
            double u = (tau - BURST) / FLY;
            double ang = phase + u * Math.PI * 4.0;
            double lift = Math.sin(Math.PI * u) * Math.min(1.2, 0.15 * len);
            class_243 path = c0.method_35590(c1, smooth(u)).method_1031(0, lift, 0)
                    .method_1019(side.method_1021(Math.cos(ang) * radius))
                    .method_1019(up.method_1021(Math.sin(ang) * radius));
            return burst.method_35590(path, smooth(u / 0.15));
        }
        // Reform continues the angle from phase + 4π, where fly ended, and shrinks the radius to
        // 0. At v = 0 the bat therefore sits exactly where fly left it, c1 plus the spiral offset.
        // Past REFORM, v is capped at 1 and the bat rests on its landing point.
        double v = Math.min(1.0, (tau - BURST - FLY) / REFORM);
        double ang = phase + Math.PI * 4.0 + v * Math.PI * 3.0;
        double r = radius * (1.0 - v);
        /* Land at a jittered point around the target, not its center. */
        class_243 target = end.method_1031((rnd(s, i, 7) - 0.5) * 0.5, 0.3 + rnd(s, i, 8) * 1.3,
                (rnd(s, i, 9) - 0.5) * 0.5);
        class_243 spiral = c1.method_35590(target, smooth(v))
                .method_1019(side.method_1021(Math.cos(ang) * r))
                .method_1019(up.method_1021(Math.sin(ang) * r));
        return spiral;
    }

    /**
     * The cast hand: for the first-person camera entity, in front of and right of the eyes; other
     * entities get a right-hand anchor projected from their body yaw.
     */
    static class_243 hand(class_310 c, class_1297 e, float delta) {
        // With e as field_1719 and the option check true, the anchor is 0.6 along the look vector,
        // 0.32 to its right and 0.30 below the eyes, all interpolated by delta. The right vector
        // falls back to (1,0,0) when looking straight up or down.
        if (e == c.field_1719 && c.field_1690.method_31044().method_31034()) {
            class_243 eye = e.method_5836(delta);
            class_243 look = e.method_5828(delta);
            class_243 right = look.method_1036(new class_243(0, 1, 0));
            right = right.method_1027() < 1e-4 ? new class_243(1, 0, 0) : right.method_1029();
            return eye.method_1019(look.method_1021(0.6)).method_1019(right.method_1021(0.32))
                    .method_1031(0, -0.30, 0);
        }
        // A class_1309 interpolates between field_6220 and field_6283 by delta; other entities use
        // method_5705. At yaw 0, fwd is (0,0,1) and right is (-1,0,0); the anchor sits 0.36 right,
        // 0.30 forward and at half the entity's height.
        float yaw = e instanceof class_1309 living
                ? class_3532.method_17821(delta, living.field_6220, living.field_6283)
                : e.method_5705(delta);
        double r = Math.toRadians(yaw);
        class_243 fwd = new class_243(-Math.sin(r), 0, Math.cos(r));
        class_243 right = new class_243(-Math.cos(r), 0, -Math.sin(r));
        return e.method_30950(delta).method_1019(right.method_1021(0.36)).method_1019(fwd.method_1021(0.30))
                .method_1031(0, e.method_17682() * 0.5, 0);
    }

    /**
     * method_22911 is sampled before and after drawing, and any change counts as a leak. The
     * finally block makes both the profiler stop and this check run even if drawAll throws.
     */
    private static void render(WorldRenderContext context) {
        class_4587 stack = context.matrixStack();
        boolean flat = stack != null && stack.method_22911();
        long pf = GrimProfiler.start();
        try {
            drawAll(context);
        } finally {
            GrimProfiler.stop(0, pf);
            if (stack != null && stack.method_22911() != flat) {
                stackLeaks++;
            }
        }
    }

    /**
     * Returns before any lookups when no effect is active, and draws nothing at fx level 0. Any
     * other level below 2 thins the bats; 2 and above draws all of them.
     */
    private static void drawAll(WorldRenderContext context) {
        if (BLINKS.isEmpty() && HEARTS.isEmpty() && FLOCKS.isEmpty()) {
            return;
        }
        int fx = OriginFxGate.level(0);
        if (fx == 0) {
            return;
        }
        class_310 c = class_310.method_1551();
        class_4587 m = context.matrixStack();
        class_4597 vcp = context.consumers();
        if (c.field_1687 == null || m == null || vcp == null) {
            return;
        }
        class_243 cam = context.camera().method_19326();
        float delta = context.tickDelta();
        // Fractional time, world ticks plus the partial tick, so positions move smoothly between
        // ticks while tick() works in whole ticks.
        double now = c.field_1687.method_8510() + delta;

        for (Blink b : BLINKS) {
            double t = (now - b.start()) / 20.0;
            class_1297 owner = c.field_1687.method_8469(b.owner());
            // end follows the owner's interpolated position so the swarm lands where the owner is
            // now; the packet's destination is used only when the owner is not loaded.
            class_243 end = owner != null ? owner.method_30950(delta) : b.to();
            // A blink is culled only when both its start and its end are beyond RANGE of the
            // camera.
            if (b.from().method_1025(cam) > RANGE * RANGE && end.method_1025(cam) > RANGE * RANGE) {
                continue;
            }
            for (int i = 0; i < BATS; i++) {
                if (fx < 2 && (i & 1) == 1) {
                    continue; // reduced: alternate bats, still 5 readable silhouettes
                }
                // Each bat starts STAGGER after the previous one, so bat i is visible from t =
                // 0.04 i to 0.04 i + 1.48.
                double tau = t - i * STAGGER;
                if (tau < 0.0 || tau > 1.48) {
                    continue;
                }
                class_243 p = batAt(b, i, tau, end);
                // A second sample 0.03 s ahead gives the heading passed to face. It is capped at
                // 1.48 to stay inside the drawn window.
                class_243 q = batAt(b, i, Math.min(1.48, tau + 0.03), end);
                // Scale grows from 0 to full over the first 0.1 s and shrinks over the last 45% of
                // reform. Shrinking starts at tau = 1.08 + 0.22 = 1.30 and reaches 0 at 1.48,
                // where bat() skips the draw because the scale is below 0.01.
                float grow = (float) Math.min(1.0, tau / 0.1);
                float shrink = (float) (1.0 - smooth((tau - BURST - FLY - REFORM * 0.55) / (REFORM * 0.45)));
                // Adding i × 0.07 to the animation time keeps the bats' wing beats out of sync.
                if (bat(c, m, vcp, cam, p, q.method_1020(p), BAT_SCALE * grow * shrink, "flap", tau + i * 0.07)) {
                    batDraws++;
                }
            }
            // pulsing core at the owner's hand
            if (owner != null && t >= FLASH_AT && t < FLASH_AT + FLASH_LEN) {
                double k = (t - FLASH_AT) / FLASH_LEN * 3;
                double f = k - Math.floor(k);
                float pulse = (float) Math.pow(Math.sin(Math.PI * f), 2.0);
                class_243 at = hand(c, owner, delta);
                // Too close to the lens produces a billboard the size of the screen.
                if (at.method_1025(cam) > 0.35) {
                    sprite(context, at.method_1020(cam), 0.18f + 0.10f * pulse, 0xFF3050, (int) (220 * pulse));
                }
                // Counted once per frame inside the window, whether or not the sprite passed the
                // lens check.
                flashes++;
            }
        }

        // Flock bats orbit the owner's interpolated position as a pure function of world time.
        // Dead or unloaded owners are skipped here but stay tracked until tick() removes them or a
        // kind-4 packet arrives.
        for (Map.Entry<Integer, Long> e : FLOCKS.entrySet()) {
            class_1297 owner = c.field_1687.method_8469(e.getKey());
            if (owner == null || !owner.method_5805()) {
                continue;
            }
            class_243 base = owner.method_30950(delta);
            if (base.method_1025(cam) > RANGE * RANGE) {
                continue;
            }
            double s = now / 20.0;
            // The orbit has radius 0.85, turns at 1.6 rad/s with bats 120° apart, and bobs between
            // heights 1.0 and 1.6. The heading sample is 0.1 rad further round, with its height
            // taken 0.06 s later. The reduced level draws 2 bats but keeps the 3-bat spacing.
            for (int k = 0; k < (fx < 2 ? 2 : FLOCK_BATS); k++) {
                double a = s * 1.6 + k * Math.PI * 2.0 / FLOCK_BATS;
                double h = 1.3 + 0.3 * Math.sin(s * 1.3 + k * 2.1);
                class_243 p = base.method_1031(Math.cos(a) * 0.85, h, Math.sin(a) * 0.85);
                class_243 ahead = base.method_1031(Math.cos(a + 0.1) * 0.85,
                        1.3 + 0.3 * Math.sin((s + 0.06) * 1.3 + k * 2.1), Math.sin(a + 0.1) * 0.85);
                // sin > 0.3 holds for about 40% of each cycle, so each bat glides a bit less than
                // half the time.
                boolean glide = Math.sin(s * 0.7 + k * 2.3) > 0.3; // mix flapping and gliding
                if (bat(c, m, vcp, cam, p, ahead.method_1020(p), FLOCK_SCALE, glide ? "glide" : "flap",
                        s + k * 0.37)) {
                    flockDraws++;
                }
            }
        }

        for (Heart h : HEARTS) {
            heart(c, context, h, now, delta, cam);
        }
    }

    /**
     * Draws one bat model at {@code p}, heading along {@code dir}.
     *
     * @return whether anything was submitted
     */
    private static boolean bat(class_310 c, class_4587 m, class_4597 vcp, class_243 cam, class_243 p, class_243 dir,
            float scale, String anim, double time) {
        // Skips tiny models and any within 0.6 blocks of the camera (0.36 squared). The push and
        // pop sit in try/finally so the stack stays balanced even if translating, rotating or
        // drawing throws, which render's leak counter checks. The position is made camera-relative
        // before translating.
        if (scale < 0.01f || p.method_1025(cam) < 0.36) {
            return false;
        }
        m.method_22903();
        try {
            m.method_22904(p.field_1352 - cam.field_1352, p.field_1351 - cam.field_1351,
                    p.field_1350 - cam.field_1350);
            face(m, dir);
            m.method_22905(scale, scale, scale);
            return GwGeoFx.draw(BAT, anim, time, m, vcp, light(c, p), class_1799.field_8037, -1, 1.0f,
                    0x900_0000_0000L | (anim.hashCode() & 0xFFFFL));
        } finally {
            m.method_22909();
        }
    }

    /** Orient the matrix along {@code dir} by yaw and pitch. */
    private static void face(class_4587 m, class_243 dir) {
        // A zero-length direction leaves the matrix untouched. Yaw comes from atan2(−x, z), so
        // (0,0,1) gives 0 and a first rotation of 180°. Pitch is −asin(y), with y clamped to [−1,
        // 1] against rounding, and is negated again when applied.
        if (dir.method_1027() < 1e-8) {
            return;
        }
        class_243 d = dir.method_1029();
        float yaw = (float) Math.toDegrees(Math.atan2(-d.field_1352, d.field_1350));
        float pitch = (float) Math.toDegrees(-Math.asin(class_3532.method_15350(d.field_1351, -1.0, 1.0)));
        m.method_22907(class_7833.field_40716.rotationDegrees(180.0f - yaw));
        m.method_22907(class_7833.field_40714.rotationDegrees(-pitch));
    }

    /**
     * Samples packed light at the block containing p and raises its first unpacked component to at
     * least 6 before repacking.
     */
    private static int light(class_310 c, class_243 p) {
        int l = class_761.method_23794(c.field_1687, class_2338.method_49638(p));
        return class_765.method_23687(Math.max(6, class_765.method_24186(l)), class_765.method_24187(l));
    }

    private static void heart(class_310 c, WorldRenderContext context, Heart h, double now, float delta,
            class_243 cam) {
        // Draws nothing outside [0, ABSORB_END), though the record stays in HEARTS until tick's
        // 47-tick limit. Nothing is drawn without a loaded caster, since every phase ends at the
        // caster's hand.
        double t = (now - h.start()) / 20.0;
        if (t < 0.0 || t >= ABSORB_END) {
            return;
        }
        class_1297 caster = c.field_1687.method_8469(h.caster());
        if (caster == null) {
            return;
        }
        /* Follow the victim; the packet's chest is the fallback for a missing or dead target. */
        class_1297 victim = c.field_1687.method_8469(h.target());
        // The chest point is 62% of the victim's height above its interpolated position.
        class_243 chest = victim != null && victim.method_5805()
                ? victim.method_30950(delta).method_1031(0, victim.method_17682() * 0.62, 0)
                : h.chest();
        // The heart is culled only when both the chest and the caster are beyond RANGE of the
        // camera.
        if (chest.method_1025(cam) > RANGE * RANGE && caster.method_5707(cam) > RANGE * RANGE) {
            return;
        }
        class_243 hand = hand(c, caster, delta);
        class_243 toward = hand.method_1020(chest);
        // toward points from the chest to the hand. If the two coincide, +Z is used rather than
        // normalizing a near-zero vector.
        toward = toward.method_1027() < 1e-4 ? new class_243(0, 0, 1) : toward.method_1029();

        // s runs 0 → 1.3 over 1.61–1.95 s, and each of the four droplets starts 0.1 later; at t =
        // 1.78, droplet 0 has s = 0.65. Each droplet arcs up to 0.15, fades from alpha 230, and is
        // skipped within 0.3 blocks of the camera.
        if (t >= 1.61) { // shatter: droplets travel from the hand back to the caster
            class_243 own = caster.method_30950(delta).method_1031(0, caster.method_17682() * 0.62, 0);
            for (int i = 0; i < 4; i++) {
                double s = (t - 1.61) / (ABSORB_END - 1.61) * 1.3 - i * 0.1;
                if (s < 0 || s > 1) {
                    continue;
                }
                class_243 p = hand.method_35590(own, smooth(s)).method_1031(0, 0.15 * Math.sin(Math.PI * s), 0);
                if (p.method_1025(cam) > 0.09) {
                    sprite(context, p.method_1020(cam), 0.05f, 0xFF4A66, (int) (230 * (1 - s)));
                }
            }
            return;
        }

        // out is 0.35 blocks from the chest toward the hand.
        class_243 out = chest.method_1019(toward.method_1021(0.35));
        class_243 at;
        String anim;
        double at_t;
        // Pop reaches out at 0.25 s because easeOut clamps, then holds until 0.30. The arc lifts
        // by 4.4 s(1 − s), peaking at 1.1 blocks midway. beat and crush restart their animation
        // clocks at 0 so each clip plays from its start.
        if (t < 0.30) { // pop out of the chest
            at = chest.method_35590(out, easeOut(t / 0.25));
            anim = "pop";
            at_t = t;
        } else if (t < 1.15) { // pull toward the hand in an arc
            double s = smooth((t - 0.30) / 0.85);
            at = out.method_35590(hand, s).method_1031(0, 4.4 * s * (1 - s), 0);
            anim = "idle";
            at_t = t;
        } else if (t < 1.51) { // beat in the hand
            at = hand;
            anim = "beat";
            at_t = t - 1.15;
        } else {
            at = hand;
            anim = "crush";
            at_t = t - 1.51;
        }

        /* Tether: three thin lines from the chest to the crystal. */
        if (t < 0.30 && at.method_1025(chest) > 0.0001) {
            class_4588 buf = context.consumers().getBuffer(class_1921.method_23593());
            org.joml.Matrix4f mm = context.matrixStack().method_23760().method_23761();
            for (int i = 0; i < 3; i++) {
                class_243 o = new class_243((rnd(h.seed(), i, 0) - 0.5) * 0.16,
                        (rnd(h.seed(), i, 1) - 0.5) * 0.16, (rnd(h.seed(), i, 2) - 0.5) * 0.16);
                line(buf, mm, chest.method_1019(o).method_1020(cam), at.method_1020(cam), 0.012f, 0xB0102A, 200);
            }
        }

        class_4587 m = context.matrixStack();
        if (at.method_1025(cam) < 0.09) { // point-blank lens clamp
            return;
        }
        m.method_22903();
        try {
            m.method_22904(at.field_1352 - cam.field_1352, at.field_1351 - cam.field_1351,
                    at.field_1350 - cam.field_1350);
            // The facing direction is the heart-to-camera vector with y zeroed, so the model turns
            // only by yaw. It is lit with a fixed packed value instead of sampled light.
            face(m, cam.method_1020(at).method_18805(1.0, 0.0, 1.0));
            m.method_22905(HEART_SCALE, HEART_SCALE, HEART_SCALE);
            if (GwGeoFx.draw(HEART, anim, at_t, m, context.consumers(), 0xF000F0, class_1799.field_8037, -1,
                    1.0f, 0xA00_0000_0000L | (anim.hashCode() & 0xFFFFL))) {
                heartDraws++;
            }
        } finally {
            m.method_22909();
        }
    }

    /** Camera-facing colored quad, drawn without touching the stack. */
    private static void sprite(WorldRenderContext context, class_243 at, float size, int rgb, int alpha) {
        // Alpha at or below 2 is skipped. The half-axes are x and y vectors of length size rotated
        // by the camera rotation, so the quad faces the view. Corners 0 and 2 get full alpha and 1
        // and 3 three quarters (200 → 150). at must already be camera-relative, as both callers
        // subtract cam.
        if (alpha <= 2) {
            return;
        }
        org.joml.Quaternionf rot = context.camera().method_23767();
        org.joml.Vector3f r = new org.joml.Vector3f(size, 0, 0).rotate(rot);
        org.joml.Vector3f u = new org.joml.Vector3f(0, size, 0).rotate(rot);
        class_4588 buf = context.consumers().getBuffer(class_1921.method_23593());
        org.joml.Matrix4f mm = context.matrixStack().method_23760().method_23761();
        float x = (float) at.field_1352, y = (float) at.field_1351, z = (float) at.field_1350;
        float[][] q = { { x - r.x - u.x, y - r.y - u.y, z - r.z - u.z }, { x + r.x - u.x, y + r.y - u.y, z + r.z - u.z },
                { x + r.x + u.x, y + r.y + u.y, z + r.z + u.z }, { x - r.x + u.x, y - r.y + u.y, z - r.z + u.z } };
        for (int i = 0; i < 4; i++) {
            buf.method_22918(mm, q[i][0], q[i][1], q[i][2]).method_1336((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255,
                    i == 0 || i == 2 ? alpha : alpha * 3 / 4).method_1344();
        }
        for (int i = 3; i >= 0; i--) { // reversed winding: the pipeline culls back faces
            buf.method_22918(mm, q[i][0], q[i][1], q[i][2]).method_1336((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255,
                    i == 0 || i == 2 ? alpha : alpha * 3 / 4).method_1344();
        }
    }

    /** Flat ribbon segment from a to b of ±width. */
    private static void line(class_4588 buf, org.joml.Matrix4f mm, class_243 a, class_243 b, float width, int rgb,
            int alpha) {
        // The segment is crossed with a, which is camera-relative, giving a direction
        // perpendicular to both the segment and the line of sight, so the ribbon faces the viewer.
        // The finite check catches degenerate input whose normalized result is not a number.
        class_243 s = b.method_1020(a).method_1036(a).method_1029();
        if (!Double.isFinite(s.field_1352)) {
            return;
        }
        s = s.method_1021(width);
        class_243[] q = { a.method_1020(s), b.method_1020(s), b.method_1019(s), a.method_1019(s) };
        for (int i = 0; i < 4; i++) {
            buf.method_22918(mm, (float) q[i].field_1352, (float) q[i].field_1351, (float) q[i].field_1350)
                    .method_1336((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, alpha).method_1344();
        }
        for (int i = 3; i >= 0; i--) { // reversed winding: the pipeline culls back faces
            buf.method_22918(mm, (float) q[i].field_1352, (float) q[i].field_1351, (float) q[i].field_1350)
                    .method_1336((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, alpha).method_1344();
        }
    }

    /**
     * These accessors read counters that are cumulative from zero; nothing shown resets them.
     */
    public static long blinksForTests() {
        return blinksSeen;
    }

    public static long heartsForTests() {
        return heartsSeen;
    }

    public static long batDrawsForTests() {
        return batDraws;
    }

    public static long flockDrawsForTests() {
        return flockDraws;
    }

    public static long heartDrawsForTests() {
        return heartDraws;
    }

    public static long shattersForTests() {
        return shatters;
    }

    public static long flashesForTests() {
        return flashes;
    }

    public static long stackLeaksForTests() {
        return stackLeaks;
    }

    public static int flocksForTests() {
        return FLOCKS.size();
    }

    /**
     * Counts queued blinks and hearts, including ones past their drawing window that tick has not
     * yet removed.
     */
    public static int activeForTests() {
        return BLINKS.size() + HEARTS.size();
    }
}
