/*
 * Receives impale packets on the client, turns each into a Cast of Stab records, and keeps at most
 * eight casts in CASTS until their 35-tick life runs out. The end-of-tick handler copies followed
 * entity positions into each stab, sorts every stab of every cast by distance into the shared ALL
 * list, and assigns detail levels under caps that depend on OriginFxGate.level(2). It then spends
 * one particle budget, nearest stab first, on impact, telegraph, withdrawal, shockwave and drill
 * effects. The after-entities render handler reads those levels to draw a ring and a keyframed
 * falling item per stab; a stab that has not yet been ticked starts at level 1 and is drawn
 * item-only. Static counters record activity and are read back through the test accessors.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.GrimProfiler;
import dev.prince.grimwake.LichGeoFx;
import dev.prince.grimwake.geo.GeoModels;
import dev.prince.grimwake.geo.client.AccessoryLayer;
import dev.prince.grimwake.geo.client.GwGeoFx;
import dev.prince.grimwake.geo.client.LichCarrierFx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2388;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4066;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5819;
import net.minecraft.class_761;
import net.minecraft.class_765;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_811;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client side of the Lich impale: each stab follows its entity while the blade
 * falls, draws a geo ring (near stabs only) and the cast's item as a spinning,
 * drilling blade, and emits impact, drill and shake effects per tick.
 */
public final class LichGeoClient {
    private LichGeoClient() {}

    /**
     * Geo model id for the ring, played with the ANIM animation at the cast's age in seconds
     * (ticks divided by 20).
     */
    static final class_2960 RING = GwGeoFx.id("lich_impale_ring");
    static final String ANIM = "stab";
    /**
     * Times are in ticks since the cast started, and the pose curves take seconds, which is ticks
     * divided by 20. LIFE 35 is 1.75s, the last keyframe of POS and SIZE. IMPACT 11 is 0.55s,
     * where POS first reaches 0. FOLLOW_END 25 is 1.25s, where the drill stops accelerating. The
     * telegraph runs from tick 3 up to but not including tick 9. MAX_CASTS caps how many casts are
     * held at once.
     */
    static final int LIFE = 35, IMPACT = 11, FOLLOW_END = 25, TELEGRAPH_START = 3, TELEGRAPH_END = 9, MAX_CASTS = 8;
    /** Keyframes {seconds, pixels}: the blade's offset along the thrust axis. */
    static final float[][] POS = {{0f, 9f}, {.30f, 9f}, {.45f, 10.5f}, {.50f, 6.2f}, {.53f, 2.2f}, {.55f, 0f}, {1.75f, 0f}};
    /** Keyframes {seconds, scale}: the blade's size over its life. */
    static final float[][] SIZE = {{0f, .6f}, {.11f, 1.08f}, {.15f, 1f}, {1.25f, 1f}, {1.45f, .8f}, {1.65f, .3f}, {1.75f, 0f}};

    /**
     * Distances are in blocks and are compared against squared distances. A stab beyond CULL (1600
     * squared) is never drawn. NEAR is the radius for gaining the ring, and the wider NEAR_KEEP is
     * the radius for keeping it, so a stab near 12 blocks does not flip detail every tick.
     * ITEM_BLADE and ITEM_TIP size and offset the item model inside drawItem.
     */
    static final double CULL = 40, NEAR = 12, NEAR_KEEP = 13.5, ITEM_BLADE = .95, ITEM_TIP = Math.sqrt(0.5), ITEM_WHOLE = Math.sqrt(2.0);

    /** Ring tint per theme. */
    public static final int[] TINT = {-9510471, -8851386, -6903612, -3284676, -1358281, -6926101};

    /**
     * One impaled target of a cast. Position and aim arrive with the packet; tick rewrites x, y,
     * z, level, d2 and age, and sets the burst and shake flags.
     */
    private static final class Stab {
        final int entity;
        double x, y, z;
        final float height, width, yaw, scale, ax, ay, az;
        final float pen, drive;
        final int flags;
        int level = 1; // 0 culled, 1 item only (LOD), 2 item and geo ring
        int theme;
        /**
         * Squared distance from the tip to the viewer, refreshed each tick. It sorts ALL and picks
         * the level.
         */
        double d2;
        /**
         * Whole ticks since the owning cast started, copied from the cast so that the effect loops
         * can work from ALL alone.
         */
        long age;
        /**
         * burst makes the impact count happen once per stab. shaken marks that body0 and head0
         * hold a saved pose which must be written back when the shake ends.
         */
        boolean burst, shaken;
        float body0, head0;

        Stab(int entity, double x, double y, double z, float height, float width, float yaw, float scale, float ax, float ay, float az, float pen, float drive, int flags) {
            this.entity = entity;
            this.x = x;
            this.y = y;
            this.z = z;
            this.height = height;
            this.width = width;
            this.yaw = yaw;
            this.scale = scale;
            this.ax = ax;
            this.ay = ay;
            this.az = az;
            this.pen = pen;
            this.drive = drive;
            this.flags = flags;
        }

        /**
         * The tip is the entity position plus the aim offset (ax, ay, az). Effects and distance
         * checks use the tip, not the feet.
         */
        double tipX() {
            return x + ax;
        }

        double tipY() {
            return y + ay;
        }

        double tipZ() {
            return z + az;
        }

        /**
         * Blade size relative to the stab scale. For scale 1 the result is 1.25 / 0.95 ≈ 1.316.
         */
        float itemScale() {
            return (float) (scale * 1.25 / ITEM_BLADE);
        }
    }
    /**
     * One received impale: its owner, theme, the world time at which it arrived, the surviving
     * stabs, and the item drawn as the blade in every stab.
     */
    private static final class Cast {
        final int owner;
        final int theme;
        final long start;
        final Stab[] stabs;
        final class_1799 item;

        Cast(int owner, int theme, long start, Stab[] stabs, class_1799 item) {
            this.owner = owner;
            this.theme = theme;
            this.start = start;
            this.stabs = stabs;
            this.item = item;
            // Each stab gets its own copy of the theme, so the per-stab loops in tick can index
            // THEME_RGB without going back to the cast.
            for (Stab x : stabs) x.theme = theme;
        }
    }
    /**
     * Live casts, oldest first. The receiver evicts index 0 when MAX_CASTS is reached. The list is
     * touched only from client.execute, the tick handler and the render handler.
     */
    private static final List<Cast> CASTS = new ArrayList<>();
    /**
     * Scratch roster reused every tick: cleared, filled with every stab, then sorted
     * nearest-first.
     */
    private static final List<Stab> ALL = new ArrayList<>();

    /** Turns the item model so its blade lies along the thrust axis. */
    static final Quaternionf TO_THRUST = new Quaternionf().rotateZ((float) Math.toRadians(-90)).rotateX((float) Math.toRadians(90)).rotateZ((float) Math.toRadians(135));
    /** Particle budget per tick before effect-level and particle-setting thinning. */
    static final int PARTICLES_PER_TICK = 16;

    // ---- metrics ----
    private static boolean inited;
    /**
     * Running counters, never reset except maxFull and maxDrawn, which resetFrameMaxForTests
     * clears.
     */
    private static long seen, fullDraws, lodDraws, skippedFar, skippedBudget, skippedKit, impacts, stackLeaks, frames;
    private static int maxFull, maxDrawn;
    /**
     * World times of the last received cast and the last impact; -1 until one happens.
     */
    private static long lastStart = -1, lastImpact = -1;
    private static String last = "none";

    // ---- falling sword (the cast's item drawn as the blade) ----
    /** Pivot for the blade's spin, sway and shudder, in model pixels along the thrust axis. */
    static final float GRIP = 22f;

    private static long itemDraws, shakes, drillBursts, shockwaves;
    private static String lastItem = "none";

    /**
     * Registration happens once. The inited guard makes repeated calls return without registering
     * the handlers a second time.
     */
    static void init() {
        if (inited) return;
        inited = true;
        // Adds the shroud model id to AccessoryLayer's show-when-invisible set.
        AccessoryLayer.SHOW_WHEN_INVISIBLE.add(GeoModels.id("lich_wraith_shroud"));
        LichCarrierFx.init();
        ClientPlayNetworking.registerGlobalReceiver(LichGeoFx.PACKET, (client, handler, buf, sender) -> {
            try {
                int kind = buf.readUnsignedByte();
                // Only packet kind 1 is handled; any other kind is ignored after its first byte.
                if (kind != 1) return;
                int owner = buf.method_10816();
                // The long in this position is read to keep the buffer in step but is not used.
                buf.readLong();
                // The theme byte is clamped to the last TINT index (5), so TINT[theme] in drawAll
                // stays in range. For example, a byte of 9 becomes 5.
                int theme = Math.min(TINT.length - 1, buf.readUnsignedByte());
                int raw = buf.method_10816();
                int model = buf.readInt();
                // The item comes from a registry lookup by raw id. If the resulting stack is
                // empty, a fixed fallback item is used instead. A non-zero model number is stored
                // as CustomModelData so the custom model is drawn.
                class_1799 form = new class_1799(class_7923.field_41178.method_10200(raw));
                if (form.method_7960()) {
                    form = new class_1799(class_1802.field_22022);
                } else if (model != 0) {
                    form.method_7948().method_10569("CustomModelData", model);
                }
                // form is reassigned above, so the lambda below captures this unchanging copy.
                class_1799 look = form;
                // At most 48 stabs are read, even if the sent count is larger.
                int n = Math.min(48, buf.method_10816());
                Stab[] stabs = new Stab[n];
                for (int i = 0; i < n; i++) {
                    int id = buf.method_10816();
                    double x = buf.readDouble(), y = buf.readDouble(), z = buf.readDouble();
                    float h = buf.readFloat(), w = buf.readFloat(), yaw = buf.readFloat(), s = buf.readFloat();
                    float ax = buf.readFloat(), ay = buf.readFloat(), az = buf.readFloat();
                    float pen = buf.readFloat(), drive = buf.readFloat();
                    int flags = buf.readUnsignedByte();
                    // stabs with a non-finite position, yaw, scale or aim are dropped
                    if (Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z) && Float.isFinite(yaw)
                        && Float.isFinite(s) && Float.isFinite(ax) && Float.isFinite(ay) && Float.isFinite(az)) {
                        // Height and width fall back to 1.8 and 0.6 when not finite. Scale is kept
                        // in 0.2–4.8, the aim offset in ±40, pen in 0–40 and drive in 0–20; a
                        // non-finite pen or drive becomes 0.
                        stabs[i] = new Stab(id, x, y, z,
                            Float.isFinite(h) ? class_3532.method_15363(h, .1f, 40f) : 1.8f,
                            Float.isFinite(w) ? class_3532.method_15363(w, .1f, 40f) : .6f, yaw,
                            class_3532.method_15363(s, .2f, 4.8f), class_3532.method_15363(ax, -40f, 40f),
                            class_3532.method_15363(ay, -40f, 40f), class_3532.method_15363(az, -40f, 40f),
                            Float.isFinite(pen) ? class_3532.method_15363(pen, 0f, 40f) : 0f,
                            Float.isFinite(drive) ? class_3532.method_15363(drive, 0f, 20f) : 0f, flags);
                    }
                }
                // Dropped stabs leave null slots in the array; they are removed here so the loops
                // can assume non-null stabs.
                Stab[] ok = Arrays.stream(stabs).filter(Objects::nonNull).toArray(Stab[]::new);
                // The cast is added on the client thread. It is discarded if there is no world, or
                // if the connection changed after the packet was read, so a cast from an old
                // session never lands in a new one.
                client.execute(() -> {
                    if (client.field_1687 == null || client.method_1562() != handler) return;
                    if (OriginFxGate.off(2)) return;
                    // When the list is full, the oldest cast is evicted first, keeping the size at
                    // MAX_CASTS or below.
                    if (CASTS.size() >= MAX_CASTS) CASTS.remove(0);
                    // The start time is the world time at arrival, so every tick and frame age is
                    // measured from this value.
                    long now = client.field_1687.method_8510();
                    CASTS.add(new Cast(owner, theme, now, ok, look));
                    seen++;
                    lastStart = now;
                    lastItem = String.valueOf(class_7923.field_41178.method_10221(look.method_7909())) + "|"
                        + (look.method_7985() ? look.method_7969().method_10550("CustomModelData") : 0);
                    last = "impale x" + ok.length + " theme " + theme + " form " + lastItem;
                });
            } catch (RuntimeException ignored) {
                // malformed packet: drop it
            }
        });
        // Disconnecting drops all casts, so none survive into the next connection.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> CASTS.clear());
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Profiler timing is stopped in finally, so even a tick that throws is measured and
            // closed.
            long pf = GrimProfiler.start();
            try {
                tick(client);
            } finally {
                GrimProfiler.stop(2, pf);
            }
        });
        WorldRenderEvents.AFTER_ENTITIES.register(LichGeoClient::render);
    }

    /**
     * Piecewise-linear lookup over {time, value} rows sorted by rising time; before the first row
     * or after the last, the value is held. Example: key(POS, 0.4) falls between {0.30, 9} and
     * {0.45, 10.5}, so u = 0.1 / 0.15 ≈ 0.667 and the result is 10. Two rows with the same time
     * would make the division by zero.
     */
    static float key(float[][] k, float t) {
        if (t <= k[0][0]) return k[0][1];
        for (int i = 1; i < k.length; i++) if (t <= k[i][0]) {
            float u = (t - k[i - 1][0]) / (k[i][0] - k[i - 1][0]);
            return k[i - 1][1] + (k[i][1] - k[i - 1][1]) * u;
        }
        return k[k.length - 1][1];
    }

    /** smoothstep, so a pose formula at a phase boundary reads zero on both sides and never pops. */
    static float smooth(float x) {
        // Input is clamped to 0–1, so callers can pass raw phase ratios outside the phase.
        // smooth(0.5) = 0.25 × 2 = 0.5.
        x = Math.max(0, Math.min(1, x));
        return x * x * (3 - 2 * x);
    }

    /**
     * Roll about the thrust axis in degrees: a settling twist, a growing then
     * fading wobble, and from 0.55s on the drill spin.
     */
    static float roll(float t) {
        // The twist starts at -14° at t=0 and eases to 0 at 0.15s. The wobble ramps in over
        // 0.15–0.35s, holds until 0.45s, then fades linearly to 0 at 0.55s. After that, drill()
        // takes over and is still 0 until 0.6s, so the roll never jumps.
        if (t < .15f) return -14f * (1 - smooth(t / .15f));
        double w = 1.3 * Math.sin(56.548667764616276 * t);
        if (t < .45f) return (float) (w * smooth((t - .15f) / .2f));
        if (t < .55f) return (float) (w * (1 - (t - .45f) / .1f));
        return drill(t);
    }

    /** Drill spin in degrees: accelerates from 0.6s to 1.25s, then turns slowly on. */
    static float drill(float t) {
        // The spin is quadratic in u between 0.6s and 1.25s. At t = 0.925, u = 0.5 and the spin is
        // 225°; it reaches 900° at 1.25s. After that it adds 120° per second, so it is 960° at the
        // 1.75s end of life.
        float t0 = .6f, t1 = 1.25f;
        if (t < t0) return 0;
        if (t < t1) {
            float u = (t - t0) / (t1 - t0);
            return 900f * u * u;
        }
        return 900f + 120f * (t - t1);
    }

    /** Extra depth in pixels along the thrust axis once the blade has landed. */
    static float drive(float t, float drive) {
        // The result is negative, pushing the blade further in along the thrust axis. The drive
        // amount eases in over 0.55–0.7s, then 1.5 more pixels ease in over 0.7–1.25s. With drive
        // 4 at t=1.25 the result is -(4 + 1.5) = -5.5 pixels.
        if (t <= .55f) return 0;
        float in = drive * smooth((t - .55f) / .15f);
        float more = 1.5f * smooth((t - .7f) / .55f);
        return -(in + more);
    }

    /**
     * Side sway in degrees, present only from 0.15s to 0.45s and eased in over the first 0.2s of
     * that window.
     */
    static float sway(float t) {
        return t >= .15f && t < .45f ? (float) (.9 * Math.sin(69.11503837897544 * t) * smooth((t - .15f) / .2f)) : 0f;
    }

    /** Decaying shake on impact. */
    static float shudder(float t) {
        // The sine is 0 at 0.55s, so the shake starts without a jump. The exp(-9·Δt) envelope then
        // damps it, leaving about 1% of the amplitude after half a second.
        return t >= .55f ? (float) (2.2 * Math.exp(-(t - .55f) * 9f) * Math.sin(87.96459430051421 * (t - .55f))) : 0f;
    }

    /**
     * The budget is zero when the effect level is 0 or less, or when the particle option equals
     * class_4066.field_18199. The count from OriginFxGate.thin is halved with integer division
     * when the option equals field_18198; for example, 9 becomes 4.
     */
    private static int particleBudget(class_310 client) {
        int fx = OriginFxGate.level(2);
        if (fx <= 0) return 0;
        class_4066 mode = client.field_1690.method_42475().method_41753();
        if (mode == class_4066.field_18199) return 0;
        int n = OriginFxGate.thin(2, PARTICLES_PER_TICK);
        return mode == class_4066.field_18198 ? n / 2 : n;
    }

    /**
     * dirX and dirZ form a horizontal unit vector from the yaw in degrees. Yaw 0 gives (0, 1) and
     * yaw 90 gives (-1, 0). Effects step back from the tip along this vector by pen or by a blade
     * length.
     */
    private static double dirX(float yaw) {
        return -Math.sin(Math.toRadians(yaw));
    }

    private static double dirZ(float yaw) {
        return Math.cos(Math.toRadians(yaw));
    }

    /**
     * Per-tick work: expiry, following the stabbed entities, detail levels,
     * particles and the target shake.
     */
    private static void tick(class_310 client) {
        // With no world, all casts are dropped instead of waiting to expire.
        if (client.field_1687 == null) {
            CASTS.clear();
            return;
        }
        long now = client.field_1687.method_8510();
        // A cast is removed once its age passes LIFE + 1, that is, at age 37, so the render's age
        // < LIFE test hides it first. A cast is also removed if the world time runs more than 20
        // ticks behind its start.
        CASTS.removeIf(k -> now - k.start > LIFE + 1 || now < k.start - 20);
        if (CASTS.isEmpty() || client.field_1719 == null) return;
        class_243 eye = client.field_1719.method_19538();
        class_5819 random = client.field_1687.method_8409();
        int fx = OriginFxGate.level(2);

        // One roster over the whole scene: full-geo draws are the expensive part
        // and they already thin by distance, so spend them nearest-first.
        ALL.clear();
        for (Cast k : CASTS) {
            long age = now - k.start;
            for (Stab s : k.stabs) {
                // Following stops after FOLLOW_END; from then on the last copied position stays
                // fixed. Entities that are missing or fail method_5805 keep the previous position.
                if (age <= FOLLOW_END) { // follow the entity while the blade is still falling
                    class_1297 e = client.field_1687.method_8469(s.entity);
                    if (e != null && e.method_5805()) {
                        s.x = e.method_23317();
                        s.y = e.method_23318();
                        s.z = e.method_23321();
                    }
                }
                double dx = s.tipX() - eye.field_1352;
                double dy = s.tipY() - eye.field_1351;
                double dz = s.tipZ() - eye.field_1350;
                s.d2 = dx * dx + dy * dy + dz * dz;
                s.age = age;
                ALL.add(s);
            }
        }
        // Sorting ascending makes the caps and the particle budget go to the nearest stabs first.
        ALL.sort(Comparator.comparingDouble(s -> s.d2));
        // Caps by effect level: level 2 and above allows 16 ringed and 36 total, level 1 allows 8
        // and 18, and anything lower allows 3 and 8. Beyond the total cap, or beyond CULL, a stab
        // gets level 0 and is not drawn.
        int fullCap = fx >= 2 ? 16 : fx == 1 ? 8 : 3;
        int totalCap = fx >= 2 ? 36 : fx == 1 ? 18 : 8;
        int full = 0, total = 0;
        for (Stab s : ALL) {
            if (s.d2 > CULL * CULL || total >= totalCap) { s.level = 0; continue; }
            // Hysteresis uses last tick's level: a stab that already had the ring keeps it out to
            // 13.5 blocks, while a new one needs 12. Once the ring cap is full, the rest drop to
            // level 1.
            double lim = s.level == 2 ? NEAR_KEEP : NEAR;
            if (s.d2 <= lim * lim && full < fullCap) { s.level = 2; full++; } else s.level = 1;
            total++;
        }

        // Impact, telegraph and withdrawal particles, spent nearest-first from
        // one per-tick budget. Impacts are counted even when nothing is spawned.
        int left = particleBudget(client);
        // On the impact tick, the impact is counted and burst is set, even with no budget or a
        // culled stab; control then falls through to the branch below, which rechecks level and
        // budget. On every other tick, an empty budget or level 0 skips the stab.
        for (Stab s : ALL) {
            if (s.age == IMPACT && !s.burst) {
                s.burst = true;
                impacts++;
                lastImpact = now;
            } else if (left <= 0 || s.level == 0) continue;
            double dX = dirX(s.yaw), dZ = dirZ(s.yaw);
            if (s.age == IMPACT && s.level > 0 && left > 0) {
                {
                    // Impact particles appear at the tip, pulled back along the yaw direction by
                    // pen. Each loop stops as soon as left reaches zero.
                    double ex = s.tipX() - dX * s.pen, ey = s.tipY(), ez = s.tipZ() - dZ * s.pen;
                    // Each stab's THEME_RGB entry is unpacked as 8-bit red, green and blue
                    // channels into 0–1 floats for the dust colour; the same unpacking is repeated
                    // in the later branches.
                    int rgb = LichGeoFx.THEME_RGB[s.theme];
                    net.minecraft.class_2390 dust = new net.minecraft.class_2390(
                        new org.joml.Vector3f(((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f), .9f);
                    for (int i = 0; i < 3 && left > 0; i++, left--) {
                        client.field_1687.method_8406(new class_2388(class_2398.field_11217, class_2246.field_10166.method_9564()),
                            ex + (random.method_43058() - .5) * .3, ey + (random.method_43058() - .5) * .3 * s.scale, ez + (random.method_43058() - .5) * .3,
                            (random.method_43058() - .5) * .12, .05 + random.method_43058() * .1, (random.method_43058() - .5) * .12);
                    }
                    for (int i = 0; i < 2 && left > 0; i++, left--) {
                        client.field_1687.method_8406(dust, ex, ey, ez,
                            (random.method_43058() - .5) * .08, .03 + random.method_43058() * .05, (random.method_43058() - .5) * .08);
                    }
                }
            } else if (s.age >= TELEGRAPH_START && s.age < TELEGRAPH_END && (s.age & 1L) == 1 && s.level == 2 && s.d2 <= 24 * 24) {
                // Telegraph: on odd ages 3, 5 and 7, ringed stabs within 24 blocks get one dust
                // mote. The mote is set 9 model pixels back from the tip and drifts along the yaw.
                // The check above guarantees left is positive here.
                double t = 9 / 16.0 * s.scale;
                int rgb = LichGeoFx.THEME_RGB[s.theme];
                net.minecraft.class_2390 dust = new net.minecraft.class_2390(
                    new org.joml.Vector3f(((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f), .7f);
                left--;
                client.field_1687.method_8406(dust, s.tipX() - dX * t, s.tipY() + (random.method_43058() - .5) * .1, s.tipZ() - dZ * t,
                    dX * .04, 0, dZ * .04);
            } else if ((s.age == FOLLOW_END || s.age == FOLLOW_END + 4) && s.level == 2 && s.d2 <= 24 * 24) {
                // Withdrawal at ages 25 and 29, for ringed stabs within 24 blocks: half of a
                // 31-pixel length (about 0.97 blocks at scale 1) back from the tip, with block
                // particles scattered along it and one dust mote.
                double m = 31.0 / 16 * s.scale * .5;
                int rgb = LichGeoFx.THEME_RGB[s.theme];
                net.minecraft.class_2390 dust = new net.minecraft.class_2390(
                    new org.joml.Vector3f(((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f), 1f);
                for (int i = 0; i < 2 && left > 0; i++, left--) {
                    client.field_1687.method_8406(new class_2388(class_2398.field_11217, class_2246.field_10033.method_9564()),
                        s.tipX() - dX * m * (.4 + random.method_43058()), s.tipY() + (random.method_43058() - .3) * .2 * s.scale, s.tipZ() - dZ * m * (.4 + random.method_43058()),
                        (random.method_43058() - .5) * .1, .02, (random.method_43058() - .5) * .1);
                }
                if (left > 0) {
                    left--;
                    client.field_1687.method_8406(dust, s.tipX() - dX * m, s.tipY(), s.tipZ() - dZ * m, 0, .04, 0);
                }
            }
        }
        // Full-detail stabs at the highest effect level only: a shockwave ring at
        // the entity's feet on impact, then a drill burst every third tick and a
        // shake of the stabbed entity until the blade stops following.
        for (Stab s : ALL) {
            // The full-detail effects need effect level 2 or above, a ringed stab and ages 11 to
            // 24. At age 25 this turns false, so any saved pose is written back that tick.
            boolean on = fx >= 2 && s.level == 2 && s.age >= IMPACT && s.age < FOLLOW_END;
            class_1297 e = client.field_1687.method_8469(s.entity);
            // release the shake as soon as the drill ends or the entity is gone
            if (s.shaken && (!on || e == null)) {
                // The saved pose can only be written back when the entity is still present; if it
                // is gone, only the flag is cleared.
                if (e instanceof class_1309 le) {
                    le.field_6283 = s.body0;
                    le.field_6220 = s.body0;
                    le.field_6241 = s.head0;
                    le.field_6259 = s.head0;
                }
                s.shaken = false;
            }
            if (!on) continue;
            double dX = dirX(s.yaw), dZ = dirZ(s.yaw);
            int rgb = LichGeoFx.THEME_RGB[s.theme];
            net.minecraft.class_2390 dust = new net.minecraft.class_2390(
                new org.joml.Vector3f(((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f), 1f);
            // The shockwave spawns twelve particles evenly around the feet at 0.4 blocks, pushed
            // outward, then six dust motes offset by 0.26 rad at 0.3 blocks.
            if (s.age == IMPACT) {
                shockwaves++;
                for (int i = 0; i < 12 && left > 0; i++, left--) {
                    double a = Math.PI * 2 * i / 12.0;
                    client.field_1687.method_8406(net.minecraft.class_2398.field_11204,
                        s.x + Math.cos(a) * .4, s.y + .08, s.z + Math.sin(a) * .4,
                        Math.cos(a) * .22, .02, Math.sin(a) * .22);
                }
                for (int i = 0; i < 6 && left > 0; i++, left--) {
                    double a = Math.PI * 2 * i / 6.0 + .26;
                    client.field_1687.method_8406(dust, s.x + Math.cos(a) * .3, s.y + .1, s.z + Math.sin(a) * .3,
                        Math.cos(a) * .1, .03, Math.sin(a) * .1);
                }
            } else if (s.age >= IMPACT && (s.age - IMPACT) % 3 == 0) {
                drillBursts++;
                double ex = s.tipX() - dX * s.pen, ey = s.tipY(), ez = s.tipZ() - dZ * s.pen;
                for (int i = 0; i < 2 && left > 0; i++, left--) {
                    client.field_1687.method_8406(net.minecraft.class_2398.field_29644, ex, ey + (random.method_43058() - .5) * .3 * s.scale, ez,
                        (random.method_43058() - .5) * .3 - dX * .12, (random.method_43058() - .5) * .3, (random.method_43058() - .5) * .3 - dZ * .12);
                }
                if (left > 0) {
                    left--;
                    client.field_1687.method_8406(net.minecraft.class_2398.field_11233, ex, ey, ez,
                        (random.method_43058() - .5) * .1, .06, (random.method_43058() - .5) * .1);
                }
                if (left > 0) {
                    left--;
                    client.field_1687.method_8406(new class_2388(class_2398.field_11217, class_2246.field_10033.method_9564()),
                        ex, ey, ez, (random.method_43058() - .5) * .2 - dX * .1, .08, (random.method_43058() - .5) * .2 - dZ * .1);
                }
                if (left > 0) {
                    left--;
                    client.field_1687.method_8406(dust, ex, ey + .1, ez, (random.method_43058() - .5) * .1, .05, (random.method_43058() - .5) * .1);
                }
            }

            // The shake: random jitter of body and head around their pose at
            // impact, with a hurt flash every fourth tick. Never the local player.
            if (e instanceof class_1309 le && e != client.field_1724) {
                // The pose is saved only on the first shaken tick, so the jitter always centres on
                // the pose at impact instead of drifting.
                if (!s.shaken) {
                    s.shaken = true;
                    s.body0 = le.field_6283;
                    s.head0 = le.field_6241;
                }
                // The body jitters within ±6°, and the head turns half as far the other way. The
                // previous-frame fields are set equal so that interpolation does not smear the
                // jump.
                float j = (float) ((random.method_43058() - .5) * 12.0);
                le.field_6283 = s.body0 + j;
                le.field_6220 = le.field_6283;
                le.field_6241 = s.head0 - j * .5f;
                le.field_6259 = le.field_6241;
                // Ages 11, 15, 19 and 23 satisfy this mask and set the two timers to 6.
                if (((s.age - IMPACT) & 3L) == 0) {
                    le.field_6254 = 6;
                    le.field_6235 = 6;
                }
                shakes++;
            }
        }
    }

    /**
     * Records whether the stack's method_22911 result is the same before and after drawing; any
     * difference is counted in stackLeaks.
     */
    private static void render(WorldRenderContext context) {
        var stack = context.matrixStack();
        boolean flat = stack != null && stack.method_22911();
        long pf = dev.prince.grimwake.GrimProfiler.start();
        try {
            drawAll(context);
        } finally {
            dev.prince.grimwake.GrimProfiler.stop(2, pf);
            if (stack != null && stack.method_22911() != flat) stackLeaks++;
        }
    }

    private static void drawAll(WorldRenderContext context) {
        if (CASTS.isEmpty()) return;
        class_310 client = class_310.method_1551();
        class_4587 stack = context.matrixStack();
        class_4597 consumers = context.consumers();
        // Drawing needs a world, a matrix stack and consumers. With none of these, the frame is
        // skipped without touching counters.
        if (client.field_1687 == null || stack == null || consumers == null) return;
        if (OriginFxGate.off(2)) return;
        class_243 cam = context.camera().method_19326();
        float delta = context.tickDelta();
        // Age is fractional here: world time plus the partial tick, so the curves move smoothly
        // between ticks.
        double now = client.field_1687.method_8510() + delta;
        int self = client.field_1719 == null ? -1 : client.field_1719.method_5628();
        int full = 0, lod = 0;

        for (Cast k : CASTS) {
            double age = now - k.start;
            // Casts outside 0 ≤ age < LIFE are not drawn, even before tick removes them.
            if (age < 0 || age >= LIFE) continue;
            int tint = TINT[k.theme];
            boolean mine = k.owner == self;

            for (Stab s : k.stabs) {
                // level comes from the most recent tick. Before a stab's first tick it is still 1,
                // so the stab is drawn as item-only.
                if (s.level == 0) continue;
                double x = s.x, y = s.y, z = s.z;
                // During the fall the position is interpolated with the partial tick, matching the
                // entity's drawn position instead of its last tick position.
                if (age <= FOLLOW_END) {
                    class_1297 e = client.field_1687.method_8469(s.entity);
                    if (e != null && e.method_5805()) {
                        class_243 p = e.method_30950(delta);
                        x = p.field_1352;
                        y = p.field_1351;
                        z = p.field_1350;
                    }
                }
                double tx = x + s.ax, ty = y + s.ay, tz = z + s.az;
                double dx = tx - cam.field_1352, dy = ty - cam.field_1351, dz = tz - cam.field_1350;
                double d2 = dx * dx + dy * dy + dz * dz;
                // The cull is repeated against the camera position, which can differ from the
                // viewer used in tick.
                if (d2 > CULL * CULL) { skippedFar++; continue; }
                // GrimFxBudget.take can refuse the draw; refusals are counted. mine marks casts
                // whose owner id equals the camera entity's id.
                if (!GrimFxBudget.take(GrimFxBudget.cls(mine, d2), d2, s.entity, 8)) { skippedBudget++; continue; }
                boolean detail = s.level == 2;

                int light = light(client, tx, ty, tz);
                // Every push below is paired with a pop in finally, so an exception in a draw
                // still leaves the stack balanced.
                stack.method_22903();
                try {
                    stack.method_22904(dx, dy, dz);
                    stack.method_22907(class_7833.field_40716.rotationDegrees(180f - s.yaw));
                    if (detail) {
                        stack.method_22903();
                        try {
                            // The stab scale is applied inside its own push, so only the ring is
                            // scaled by it; the item applies the scale itself through px and
                            // itemScale.
                            stack.method_22905(s.scale, s.scale, s.scale);
                            // When GwGeoFx.draw returns false, the ring is counted in skippedKit
                            // and the item is still drawn.
                            if (GwGeoFx.draw(RING, ANIM, age / 20.0, stack, consumers, light, class_1799.field_8037, tint, 1f, 0L))
                                full++;
                            else skippedKit++;
                        } finally { stack.method_22909(); }
                    } else lod++;
                    drawItem(client, stack, consumers, k.item, s, age / 20.0, light);
                } finally {
                    stack.method_22909();
                }
            }
        }
        fullDraws += full;
        lodDraws += lod;
        // frames counts only frames that got past the early returns.
        frames++;
        maxFull = Math.max(maxFull, full);
        maxDrawn = Math.max(maxDrawn, full + lod);
    }

    /**
     * One falling blade: slides the item along the thrust axis, rolls, sways and
     * shudders it about the grip, scales it by the size curve and draws it.
     */
    private static void drawItem(class_310 client, class_4587 stack, class_4597 consumers, class_1799 item, Stab s, double seconds, int light) {
        // Near the end of life the size curve drops to 0 at 1.75s; once it is 0.01 or less,
        // nothing is drawn.
        float t = (float) seconds;
        float size = key(SIZE, t);
        if (size <= .01f) return;
        // px converts model pixels to blocks at the stab scale. At scale 1, the 9-pixel start
        // offset is 0.5625 blocks and the grip is 1.375 blocks.
        double px = s.scale / 16.0, grip = GRIP * px;
        float k = s.itemScale();
        stack.method_22903();
        try {
            stack.method_22904(0, 0, (key(POS, t) + drive(t, s.drive)) * px); // the fall down the shaft
            // The steps from here to the move back by -grip make the rotations and the size scale
            // pivot on the grip instead of the origin. Reordering them would swing the blade about
            // its tip.
            stack.method_22904(0, 0, grip); // pivot about the grip
            stack.method_22907(class_7833.field_40718.rotationDegrees(roll(t))); // lead-in wobble, then the drill spin
            stack.method_22907(class_7833.field_40716.rotationDegrees(sway(t)));
            stack.method_22907(class_7833.field_40714.rotationDegrees(shudder(t)));
            stack.method_22905(size, size, size);
            stack.method_22904(0, 0, -grip); // back from the grip pivot
            stack.method_22904(0, 0, ITEM_TIP * k); // rest the tip on the dig point
            stack.method_22907(TO_THRUST);
            stack.method_22905(k, k, k);
            // The light passes through LichRainRenderer.glowFloor before the item renderer is
            // called.
            client.method_1480().method_23178(item, class_811.field_4319, LichRainRenderer.glowFloor(light), class_4608.field_21444, stack, consumers, client.field_1687, 0);
            itemDraws++;
        } finally { stack.method_22909(); }
    }

    private static int light(class_310 client, double x, double y, double z) {
        // The packed light at the tip's block position is unpacked; its first channel is raised to
        // at least 6 and repacked with the second unchanged.
        int packed = class_761.method_23794(client.field_1687, class_2338.method_49637(x, y, z));
        return class_765.method_23687(Math.max(6, class_765.method_24186(packed)), class_765.method_24187(packed));
    }

    // ---- test accessors ----
    public static long impalesSeenForTests() {return seen;}
    public static long fullDrawsForTests() {return fullDraws;}
    public static long lodDrawsForTests() {return lodDraws;}
    public static long itemDrawsForTests() {return itemDraws;}
    public static float spinForTests(float seconds) {return drill(seconds);}
    public static float driveForTests(float seconds, float drivePx) {return drive(seconds, drivePx);}
    public static long shakesForTests() {return shakes;}
    public static long drillBurstsForTests() {return drillBursts;}
    public static long shockwavesForTests() {return shockwaves;}
    public static long skippedFarForTests() {return skippedFar;}
    public static long skippedBudgetForTests() {return skippedBudget;}
    public static long skippedKitForTests() {return skippedKit;}
    public static long impactsForTests() {return impacts;}
    public static int activeForTests() {return CASTS.size();}
    public static String lastForTests() {return last;}
    public static String lastItemForTests() {return lastItem;}
    public static long lastStartForTests() {return lastStart;}
    public static long lastImpactForTests() {return lastImpact;}
    public static int maxFullPerFrameForTests() {return maxFull;}
    public static int maxDrawnPerFrameForTests() {return maxDrawn;}
    /**
     * Only the per-frame maxima are reset; the other counters keep running.
     */
    public static void resetFrameMaxForTests() {maxFull = 0; maxDrawn = 0;}
    public static long stackLeaksForTests() {return stackLeaks;}
    /**
     * One row per stab in CASTS order: entity id, tip x, y, z, yaw, scale, level, age, flags,
     * squared distance, item scale, item scale × ITEM_BLADE, then drive.
     */
    public static double[][] stabsForTests() {
        java.util.ArrayList<double[]> rows = new java.util.ArrayList<>();
        for (Cast k : CASTS) for (Stab s : k.stabs) rows.add(new double[]{s.entity, s.tipX(), s.tipY(), s.tipZ(), s.yaw, s.scale, s.level, s.age, s.flags, s.d2, s.itemScale(), s.itemScale() * ITEM_BLADE, s.drive});
        return rows.toArray(new double[0][]);
    }
}
