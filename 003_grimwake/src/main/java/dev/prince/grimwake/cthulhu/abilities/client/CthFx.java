/*
 * Tracks Cthulhu ability effects on the client from server messages, spawning particles and
 * throttled well sounds each tick and drawing models and domes each frame. packet() starts or ends
 * entries in the shared LIST, trims it to CAP by dropping the oldest, and queues piranha bursts.
 * tick() removes expired entries before emitting particles and well sounds, and render() walks the
 * same list plus BURSTS, skipping expired ones, then draws berserk marks. Every timestamp is world
 * time in ticks, and each well keeps its own sound stage and throttle on its entry.
 */
package dev.prince.grimwake.cthulhu.abilities.client;

import dev.prince.grimwake.GrimProfiler;
import dev.prince.grimwake.client.FxCull;
import dev.prince.grimwake.client.GrimFxBudget;
import dev.prince.grimwake.client.OriginFxGate;
import dev.prince.grimwake.cthulhu.abilities.CthNet;
import dev.prince.grimwake.cthulhu.charm.client.CharmCrown;
import dev.prince.grimwake.geo.client.GwGeoFx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5819;
import net.minecraft.class_7833;

import org.joml.Vector3f;

/** Client side of Cthulhu's ability effects: tracks effects announced by the server, spawns their
 *  particles and well sounds each tick and renders them each frame. Kinds: 1 bubble, 2 drown,
 *  4 roar, 5 warp, 6 well, 7 gate. */
public final class CthFx {
    private CthFx() { }

    /** One sound: event, volume, pitch. */
    record Snd(class_3414 ev, float vol, float pitch) { }

    /**
     * Well sounds in the order a well uses them: cast on arrival, swirl once after WELL_GAP ticks,
     * pulse and ambient while alive, end when the server ends it.
     */
    static final Snd WELL_CAST = new Snd(class_3417.field_14700, 0.45f, 0.55f);
    static final Snd WELL_SWIRL = new Snd(class_3417.field_19196, 0.4f, 0.7f);
    static final Snd WELL_AMBIENT = new Snd(class_3417.field_14650, 0.3f, 0.65f);
    static final Snd WELL_PULSE = new Snd(class_3417.field_14632, 0.25f, 0.5f);
    static final Snd WELL_END = new Snd(class_3417.field_19195, 0.35f, 0.8f);
    /** Distance in blocks within which well sounds are played. */
    static final int WELL_HEARD = 24;
    /** Minimum ticks between two sounds of the same well. */
    static final int WELL_GAP = 10;
    /**
     * Ambient plays at well ages 30, 70, 110 ticks and so on; 30 + 40k is always 10 more than a
     * multiple of 20, so it never lands on a pulse tick.
     */
    static final int WELL_AMBIENT_EVERY = 40;
    static final int WELL_AMBIENT_FROM = 30;
    /**
     * Pulse plays at well ages 20, 40, 60 ticks and so on, only at effect level 2 or higher.
     */
    static final int WELL_PULSE_EVERY = 20;
    /** Well sound counters, read for diagnostics. */
    public static long wellSounds;
    /**
     * Smallest gap in ticks seen between two sounds of one well; stays at MAX_VALUE until some
     * well has played a second sound.
     */
    public static int wellMinGap = Integer.MAX_VALUE;
    /**
     * Id of the last well sound played, as text.
     */
    public static String wellLastSound = "";
    /**
     * Model ids handed to GwGeoFx.draw by the warp, gate and burst drawers.
     */
    public static final class_2960 BUBBLE = GwGeoFx.id("fx/cth_bubble");
    public static final class_2960 SPHERE = GwGeoFx.id("fx/cth_water_sphere");
    public static final class_2960 ROAR   = GwGeoFx.id("fx/cth_roar");
    public static final class_2960 WARP = GwGeoFx.id("fx/cth_warp");
    public static final class_2960 WELL   = GwGeoFx.id("fx/cth_well");
    public static final class_2960 GATE   = GwGeoFx.id("fx/cth_gate");
    public static final class_2960 PIRANHA = GwGeoFx.id("domain_piranha");
    /** ARGB tint per theme. */
    public static final int[] RIM = {-26005, -12449, -10707457, -10491720, -11549735};

    /** A theme into its ARGB tint (clamped so an unknown theme never indexes out). */
    public static int rim(int theme) { return RIM[Math.max(0, Math.min(RIM.length - 1, theme))]; }
    /** Full-bright packed light. */
    static final int FULL = 0xF000F0;
    /** Maximum number of tracked effects; the oldest are dropped first. */
    static final int CAP = 48;

    /**
     * One tracked effect, copied from a server message with the world tick it arrived at as
     * `start`. Only endAt and the well sound fields change afterwards.
     */
    static final class E {
        final int kind, a, b, seed, theme, ticks;
        final float f;
        /**
         * pts holds six floats per pair: a from-point x, y, z, then a to-point x, y, z.
         */
        final double x, y, z; final double start; final float[] pts;
        double endAt = -1;      // world time the server ended the effect; -1 while alive
        /** WELL only: world tick of this effect's last sound. */
        int lastSnd = -1000;
        /** WELL only: 1 after the cast sound played, 2 after the swirl sound played. */
        int stage;
        /** WELL only: tick at which a throttled end sound is retried; -1 if none is pending. */
        int endDue = -1;
        /**
         * A null point array becomes an empty one, so loops over pts need no null check.
         */
        E(CthNet.Fx m, double start) {
            kind = m.kind(); a = m.a(); b = m.b(); seed = m.seed(); theme = m.theme();
            ticks = m.ticks(); f = m.f(); x = m.x(); y = m.y(); z = m.z(); this.start = start;
            pts = m.pts() == null ? new float[0] : m.pts();
        }
    }

    /**
     * Active effects in arrival order; index 0 is the oldest and is what the CAP trim removes
     * first.
     */
    static final List<E> LIST = new ArrayList<>();
    /** One-shot piranha bursts: x, y, z, radius, start time, seed. */
    private static final List<double[]> BURSTS = new ArrayList<>();
    /** Entity ids that currently carry a berserk mark; swapped whole, never modified in place. */
    static volatile int[] berserk = new int[0];
    /**
     * draws counts model draws that GwGeoFx reported as done; markDraws sums CharmCrown's returns;
     * packets counts messages received while a world is loaded.
     */
    public static long draws;
    public static long markDraws;
    public static long packets;
    /** Per-frame draw counts, used to limit how many of each effect are rendered. */
    private static int drawnBubbles, drawnDrowns, drawnWells;

    /** Test introspection. */
    public static int activeForTests() { return LIST.size(); }
    /**
     * Counts entries of one kind, including expired ones that tick has not yet removed.
     */
    public static int activeForTests(int kind) {
        int n = 0; for (E e : LIST) if (e.kind == kind) n++; return n;
    }
    /**
     * Stores the caller's array as is; marks reads it at render time.
     */
    public static void setBerserk(int[] ids) { berserk = ids; }
    public static int[] berserkForTests() { return berserk; }
    /**
     * Well sound counters are left unchanged.
     */
    public static void clear() { LIST.clear(); BURSTS.clear(); berserk = new int[0]; }

    /**
     * Applies one server message: op 0 starts an effect, any other op ends one. Ending only stamps
     * endAt, so the effect fades over 0.7 s instead of vanishing; kinds 4, 5 and 7 ignore op and
     * always add.
     */
    public static void packet(class_310 c, CthNet.Fx m) {
        // Without a world the message is dropped and not counted.
        if (c.field_1687 == null) return;
        packets++;
        double now = c.field_1687.method_8510();
        switch (m.kind()) {
            case 1, 2 -> {
                if (m.op() == 0) {
                    // One live entry per kind and id: a restart for id 7 replaces the old id 7
                    // entry.
                    LIST.removeIf(e -> e.kind == m.kind() && e.a == m.a());
                    LIST.add(new E(m, now));
                    break;
                }
                // A negative id matches by position instead, e.g. entry x 10.2 and message x 10.6
                // differ by 0.4, under half a block, so it matches.
                for (E e : LIST) if (e.kind == m.kind()
                        && (e.a == m.a() || (m.a() < 0 && Math.abs(e.x - m.x()) < .5 && Math.abs(e.z - m.z()) < .5))
                        && e.endAt < 0) {
                    e.endAt = now;
                }
                if (m.kind() == 1) {                                  // a popped bubble releases a burst
                    // Burst layout: x, y, z, bubble radius, arrival tick, seed.
                    BURSTS.add(new double[] { m.x(), m.y(), m.z(), m.f(), now, m.seed() });
                    pop(c, m.x(), m.y(), m.z(), m.f());
                }
            }
            case 4, 5, 7 -> LIST.add(new E(m, now));
            case 6 -> {
                if (m.op() == 0) {
                    E e = new E(m, now);
                    LIST.add(e);
                    // The cast sound is tried on arrival, with world time truncated to whole
                    // ticks.
                    wellCast(c, e, (int) now);
                    break;
                }
                // End messages for wells are matched by position within half a block on all three
                // axes, not by id.
                for (E e : LIST) if (e.kind == 6 && e.endAt < 0 && Math.abs(e.x - m.x()) < .5
                        && Math.abs(e.z - m.z()) < .5 && Math.abs(e.y - m.y()) < .5) {
                    e.endAt = now;
                    wellEnd(c, e, (int) now);
                }
            }
            default -> { }
        }
        while (LIST.size() > CAP) LIST.remove(0);
    }

    /** A shell of bubble particles of radius `r`. */
    private static void pop(class_310 c, double x, double y, double z, double r) {
        // Particle count by effect level: none at 0, 10 at 1, 24 above.
        int n = switch (OriginFxGate.level(3)) { case 0 -> 0; case 1 -> 10; default -> 24; };
        class_5819 rnd = c.field_1687.field_9229;
        for (int i = 0; i < n; i++) {
            // acos(2u - 1) for the polar angle spreads points evenly over the sphere instead of
            // bunching them at the poles.
            double th = rnd.method_43058() * (float) (Math.PI * 2), ph = Math.acos(rnd.method_43058() * 2 - 1);
            // Each particle lies between half and the full radius from the centre.
            double rr = r * (0.5 + rnd.method_43058() * 0.5);
            // Every third particle uses the first particle type.
            c.field_1687.method_8406((i % 3 == 0) ? class_2398.field_11202 : class_2398.field_11241,
                    x + Math.sin(ph) * Math.cos(th) * rr, y + Math.cos(ph) * rr,
                    z + Math.sin(ph) * Math.sin(th) * rr, 0, 0.02, 0);
        }
    }

    /** Per-tick particles and well sounds; drops expired effects. */
    public static void tick(class_310 c) {
        // An empty LIST returns before the burst pruning at the end of this method.
        if (c.field_1687 == null || LIST.isEmpty()) return;
        int fx = OriginFxGate.level(3);
        double now = c.field_1687.method_8510();
        for (Iterator<E> it = LIST.iterator(); it.hasNext(); ) {
            // t is seconds since arrival, at 20 ticks per second.
            E e = it.next(); double t = (now - e.start) / 20.0;
            // Expiry is checked before the distance test so far-off effects are still removed.
            if (expired(e, now)) { it.remove(); continue; }
            // No particles or sounds at level 0, without a player, or beyond 48 blocks (squared
            // 2304).
            if (fx <= 0 || c.field_1724 == null || c.field_1724.method_5649(e.x, e.y, e.z) > 48 * 48) continue;
            class_5819 rnd = c.field_1687.field_9229;
            switch (e.kind) {
                case 1 -> {
                    // Every fourth tick while alive, one particle in a cube of side f centred on
                    // the bubble.
                    if (e.endAt < 0 && (((int) now) & 3) == 0 && fx >= 1)
                        c.field_1687.method_8406(class_2398.field_11247, e.x + (rnd.method_43058() - .5) * e.f,
                                e.y + (rnd.method_43058() - .5) * e.f, e.z + (rnd.method_43058() - .5) * e.f,
                                0, 0.04, 0);
                }
                case 2 -> {
                    // Particles rise from above the entity's head; nothing spawns if entity `a`
                    // isn't loaded.
                    class_1297 en = c.field_1687.method_8469(e.a);
                    if (en != null && e.endAt < 0 && fx >= 1 && (((int) now) & 1) == 0) c.field_1687.method_8406(
                            class_2398.field_11247, en.method_23317() + (rnd.method_43058() - .5) * e.f * .8,
                            en.method_23318() + en.method_17682() + e.f * .4,
                            en.method_23321() + (rnd.method_43058() - .5) * e.f * .8, 0, 0.12, 0);
                }
                case 5 -> {
                    // Only in the first 0.12 s; below level 2 the bound i < 48 stops after 8
                    // pairs, one particle at each to-point.
                    if (t < 0.12 && fx >= 1) {
                        for (int i = 0; i + 5 < e.pts.length && i < (fx >= 2 ? e.pts.length : 48); i += 6)
                            c.field_1687.method_8406(class_2398.field_23190, e.pts[i + 3], e.pts[i + 4],
                                    e.pts[i + 5], 0, 0.05, 0);
                    }
                }
                // Wells emit sounds only, no particles.
                case 6 -> wellTick(c, e, (int) now, fx);
                case 7 -> {
                    // For the first 0.9 s, every second tick, one particle in a 1 by 2 by 1 box
                    // above the gate base.
                    if (t < 0.9 && fx >= 1 && (((int) now) & 1) == 0)
                        c.field_1687.method_8406(class_2398.field_11229, e.x + (rnd.method_43058() - .5),
                                e.y + rnd.method_43058() * 2, e.z + (rnd.method_43058() - .5), 0, 0.02, 0);
                }
                default -> { }
            }
        }
        // Bursts older than 24 ticks are dropped; burst() already stops drawing them at 20.
        BURSTS.removeIf(b -> now - b[4] > 24);
    }

    private static boolean wellHeard(class_310 c, E e) {
        // True only with a player within 24 blocks of the well, compared on squared distance.
        return c.field_1724 != null && c.field_1724.method_5649(e.x, e.y, e.z) <= WELL_HEARD * (double) WELL_HEARD;
    }

    /** Plays a well sound unless this well played one less than WELL_GAP ticks ago; returns whether it played. */
    private static boolean wellPlay(class_310 c, E e, Snd s, int now) {
        // Throttle: with lastSnd 100 and now 105 the gap is 5 < 10, so nothing plays; the initial
        // -1000 lets a well's first sound through.
        if (now - e.lastSnd < WELL_GAP) return false;
        // A gap is recorded only from a well's second sound on.
        if (e.lastSnd > -1000) wellMinGap = Math.min(wellMinGap, now - e.lastSnd);
        e.lastSnd = now; wellSounds++;
        wellLastSound = String.valueOf(s.ev().method_14833());
        c.field_1687.method_8486(e.x, e.y, e.z, s.ev(), class_3419.field_15248, s.vol(), s.pitch(), false);
        return true;
    }

    private static void wellCast(class_310 c, E e, int now) {
        // stage becomes 1 only if the cast actually played; otherwise the swirl never plays for
        // this well.
        if (OriginFxGate.level(3) >= 2 && wellHeard(c, e) && wellPlay(c, e, WELL_CAST, now)) e.stage = 1;
    }

    /** The end sound; if throttled, it is retried once the gap has passed. */
    private static void wellEnd(class_310 c, E e, int now) {
        if (OriginFxGate.level(3) < 2 || !wellHeard(c, e)) return;
        // Example: lastSnd 100, end at 105 is refused, so endDue is 110 and wellTick plays the end
        // sound from tick 110 on.
        if (!wellPlay(c, e, WELL_END, now)) e.endDue = e.lastSnd + WELL_GAP;
    }

    private static void wellTick(class_310 c, E e, int now, int fx) {
        // Out of range returns here too, so a pending end sound waits for the player to come
        // within 24 blocks.
        if (fx <= 0 || !wellHeard(c, e)) return;
        if (e.endAt >= 0) {                                        // ending: only a pending end sound remains
            // endDue is cleared before playing, so the end sound is retried at most once.
            if (e.endDue >= 0 && now >= e.endDue) { e.endDue = -1; wellPlay(c, e, WELL_END, now); }
            return;
        }
        // Age in whole ticks since arrival.
        int age = (int) Math.round(now - e.start);
        if (fx >= 2) {
            // Swirl from age 10 after a played cast; while refused it retries each tick and the
            // return blocks pulse and ambient for that tick.
            if (e.stage == 1 && age >= WELL_GAP) {
                if (wellPlay(c, e, WELL_SWIRL, now)) e.stage = 2;
                return;
            }
            // Only exact multiples of 20 count, so a refused pulse is skipped, not delayed.
            if (age >= WELL_PULSE_EVERY && age % WELL_PULSE_EVERY == 0) { wellPlay(c, e, WELL_PULSE, now); return; }
        }
        // At level 1 ambient is the only sound a live well plays.
        if (age >= WELL_AMBIENT_FROM && (age - WELL_AMBIENT_FROM) % WELL_AMBIENT_EVERY == 0) wellPlay(c, e, WELL_AMBIENT, now);
    }

    private static boolean expired(E e, double now) {
        // t is seconds since arrival; since is seconds since the end stamp, or -1 while alive.
        double t = (now - e.start) / 20, since = e.endAt < 0 ? -1 : (now - e.endAt) / 20;
        return switch (e.kind) {
            // Ended entries go 0.7 s after their end, otherwise 3 s past their own duration, e.g.
            // ticks 100 gives 5 + 3 = 8 s.
            case 1, 2 -> (e.endAt >= 0 && since > .7) || t > e.ticks / 20.0 + 3;
            case 4 -> t > 1.9;
            case 5 -> t > 1.05;
            case 6 -> (e.endAt >= 0 && since > .7) || t > e.ticks / 20.0 + 3;
            case 7 -> t > e.ticks / 20.0 + .3;
            // Unknown kinds count as expired at once.
            default -> true;
        };
    }

    public static void render(WorldRenderContext ctx) {
        // Times the frame under profiler slot 3; the finally stops the timer even if drawing
        // throws.
        long pf = GrimProfiler.start();
        try { render0(ctx); }
        finally { GrimProfiler.stop(3, pf); }
    }

    private static void render0(WorldRenderContext ctx) {
        class_310 c = class_310.method_1551();
        class_4587 m = ctx.matrixStack(); class_4597 vcp = ctx.consumers();
        // Nothing is drawn without a world, matrix stack or buffers, or at effect level 0.
        if (c.field_1687 == null || m == null || vcp == null || OriginFxGate.level(3) <= 0) return;
        if (LIST.isEmpty() && BURSTS.isEmpty() && berserk.length == 0) return;
        class_243 cam = ctx.camera().method_19326(); float delta = ctx.tickDelta();
        // now adds the partial tick so animation is smooth between ticks; expiry here can
        // therefore differ from tick's by under a tick.
        double now = c.field_1687.method_8510() + delta; int fx = OriginFxGate.level(3);
        // Per-frame caps reset here: at most 6 bubbles, 4 drowns and 3 wells, taken in list order,
        // oldest first.
        drawnBubbles = 0; drawnDrowns = 0; drawnWells = 0;
        for (E e : LIST) {
            if (expired(e, now)) continue;
            double t = (now - e.start) / 20.0;
            switch (e.kind) {
                case 1 -> bubble(ctx, m, vcp, cam, e, now, t);
                case 2 -> drown(ctx, c, m, vcp, cam, e, delta, now, t);
                case 4 -> roar(ctx, m, vcp, cam, e, t, fx);
                case 5 -> warp(m, vcp, cam, e, t, fx);
                case 6 -> well(ctx, m, vcp, cam, e, now, t, fx);
                case 7 -> gate(m, vcp, cam, e, t);
                default -> { }
            }
        }
        for (double[] b : BURSTS) burst(m, vcp, cam, b, now);
        marks(c, m, vcp, cam, delta, now);
    }

    /** One geo model at `at`, scaled, full-bright, skipped beyond 64 blocks. */
    private static void one(class_4587 m, class_4597 vcp, class_243 cam, class_243 at,
            float sx, float sy, float sz, class_2960 model, String anim, double t, int tint, float alpha, long key) {
        // Skipped beyond 64 blocks on squared distance; translation is camera-relative.
        if (at.method_1025(cam) > 64 * 64) return;
        // Push and pop sit in try/finally so a throwing draw leaves the matrix stack balanced.
        m.method_22903();
        try {
            m.method_22904(at.field_1352 - cam.field_1352, at.field_1351 - cam.field_1351, at.field_1350 - cam.field_1350);
            m.method_22905(sx, sy, sz);
            // Time is clamped to 0 so a model never gets negative animation time.
            if (GwGeoFx.draw(model, anim, Math.max(0, t), m, vcp, FULL, class_1799.field_8037, tint, alpha, key)) draws++;
        } finally {
            m.method_22909();
        }
    }

    private static void bubble(WorldRenderContext ctx, class_4587 m, class_4597 vcp,
            class_243 cam, E e, double now, double t) {
        if (drawnBubbles >= 6) return;
        class_243 rel = new class_243(e.x - cam.field_1352, e.y - cam.field_1351, e.z - cam.field_1350);
        double dist = rel.method_1033();
        // Dropped when even the nearest point of the bubble, distance minus radius, is beyond 48
        // blocks.
        if (dist - e.f > 48) return;
        if (!FxCull.always(e.x, e.y, e.z, e.f * 1.4 + 1)) return;
        // Drawn only if GrimFxBudget grants a slot for this distance and seed.
        if (!GrimFxBudget.free(GrimFxBudget.cls(false, dist * dist), dist * dist, e.seed, 40)) return;
        // st[0] scales the radius, st[1] is alpha, st[2] is passed to the light pass; the end time
        // is given as seconds since end or -1.
        double[] st = MiniDome.state(t, e.endAt < 0 ? -1 : (now - e.endAt) / 20, .5, .6, .35);
        double pt = st[2];
        double radius = e.f * st[0]; float alpha = (float) st[1];
        drawnBubbles++;
        Vector3f up = new Vector3f(ctx.camera().method_19336()), left = new Vector3f(ctx.camera().method_35689());
        // dist < radius tells the shell the camera is inside the bubble.
        MiniDome.shell(m, vcp, rel, radius, dist < radius, t, e.theme, alpha, false, left, up);
        GrimProfiler.draws(3, 1);
        MiniDome.light(m, vcp, rel, radius, t, e.theme, e.seed, alpha, pt, false, left, up);
    }

    /** A dome around the entity `e.a`, or at the effect position if that entity isn't loaded. */
    private static void drown(WorldRenderContext ctx, class_310 c, class_4587 m, class_4597 vcp,
            class_243 cam, E e, float delta, double now, double t) {
        if (drawnDrowns >= 4) return;
        class_1297 en = c.field_1687.method_8469(e.a);
        // Interpolated entity position raised to half its height.
        class_243 at = en != null ? en.method_30950(delta).method_1031(0, en.method_17682() / 2f, 0)
                : new class_243(e.x, e.y, e.z);
        class_243 rel = at.method_1020(cam);
        double dist = rel.method_1033();
        // Radius clamped to 0.9..3.5 blocks, e.g. f 5 gives 3.5 and f 0.5 gives 0.9.
        double r = class_3532.method_15350(e.f, .9, 3.5);
        if (dist - r > 48) return;
        if (!FxCull.always(at.field_1352, at.field_1351, at.field_1350, r + 1)) return;
        // A dome on the local player asks the budget for its own-player class.
        boolean self = c.field_1724 != null && e.a == c.field_1724.method_5628();
        if (!GrimFxBudget.free(GrimFxBudget.cls(self, dist * dist), dist * dist, e.seed, 40)) return;
        double[] s = MiniDome.state(t, e.endAt < 0 ? -1 : (now - e.endAt) / 20, .5, .6, .3);
        double radius = r * s[0]; float alpha = (float) s[1];
        drawnDrowns++;
        Vector3f up = new Vector3f(ctx.camera().method_19336()), left = new Vector3f(ctx.camera().method_35689());
        MiniDome.shell(m, vcp, rel, radius, dist < radius, t, e.theme, alpha, true, left, up);
        GrimProfiler.draws(3, 1);
        MiniDome.light(m, vcp, rel, radius, t, e.theme, e.seed, alpha, s[2], true, left, up);
    }

    private static void roar(WorldRenderContext ctx, class_4587 m, class_4597 vcp, class_243 cam,
            E e, double t, int fx) {
        class_243 rel = new class_243(e.x - cam.field_1352, e.y - cam.field_1351, e.z - cam.field_1350);
        // Roars have no per-frame cap or budget check, only this distance test.
        if (rel.method_1033() - e.f > 48) return;
        Vector3f up = new Vector3f(ctx.camera().method_19336()), left = new Vector3f(ctx.camera().method_35689());
        MiniDome.roar(m, vcp, rel, e.f, t, e.theme, e.seed, fx, left, up);
    }

    /** The well: fades in over 0.6 s, and out over 0.7 s once ended. */
    private static void well(WorldRenderContext ctx, class_4587 m, class_4597 vcp, class_243 cam, E e,
            double now, double t, int fx) {
        if (drawnWells >= 3) return;
        class_243 rel = new class_243(e.x - cam.field_1352, e.y - cam.field_1351, e.z - cam.field_1350);
        if (rel.method_1033() - e.f > 48) return;
        // The cull sphere is centred half a radius above the base.
        if (!FxCull.always(e.x, e.y + e.f * .5, e.z, e.f + 3f)) return;
        if (!GrimFxBudget.free(GrimFxBudget.cls(false, rel.method_1027()), rel.method_1027(), e.seed, 40)) return;
        double tEnd = e.endAt < 0 ? -1 : (now - e.endAt) / 20;
        // Fade example: t 0.3 s gives alpha 0.5, and 0.35 s after ending alpha is also 0.5.
        float alpha = (float) (tEnd >= 0 ? Math.max(0, 1 - tEnd / .7) : Math.min(1, t / .6));
        if (alpha <= .01f) return;
        drawnWells++;
        Vector3f up = new Vector3f(ctx.camera().method_19336()), left = new Vector3f(ctx.camera().method_35689());
        MiniDome.well(m, vcp, rel, e.f, t, e.theme, e.seed, alpha, fx, left, up);
        GrimProfiler.draws(3, 1);
    }

    /** Piranhas swimming outward from a popped bubble for one second. */
    private static void burst(class_4587 m, class_4597 vcp, class_243 cam, double[] b, double now) {
        // dt is seconds since the pop; each burst is drawn for one second.
        double dt = (now - b[4]) / 20.0;
        if (dt < 0 || dt > 1.0) return;
        // Seven fish at level 2 or higher, else three.
        int n = OriginFxGate.level(3) >= 2 ? 7 : 3;
        // u reaches 1 at 0.9 s; e eases out, e.g. dt 0.45 gives u 0.5 and e 0.75.
        double u = class_3532.method_15350(dt / 0.9, 0, 1), e = 1 - (1 - u) * (1 - u);
        for (int i = 0; i < n; i++) {
            // golden-angle spread around the seed, in three elevation rings
            double th = i * 2.399963 + ((int) b[5] & 0xFF) * 0.0246;
            // Rings at -0.55, 0 and 0.55 rad of elevation.
            double ph = ((i % 3) - 1) * 0.55;
            class_243 dir = new class_243(Math.cos(th) * Math.cos(ph), Math.sin(ph), Math.sin(th) * Math.cos(ph));
            // Fish move from 0.35 to 2.25 bubble radii out along their direction.
            class_243 p = new class_243(b[0], b[1], b[2]).method_1019(dir.method_1021(b[3] * (0.35 + 1.9 * e)));
            // Yaw and pitch point each fish along its direction of travel.
            float yaw = (float) Math.toDegrees(Math.atan2(-dir.field_1352, dir.field_1350));
            float pitch = (float) -Math.toDegrees(Math.atan2(dir.field_1351, Math.hypot(dir.field_1352, dir.field_1350)));
            if (p.method_1025(cam) > 64 * 64) continue;
            m.method_22903();
            try {
                m.method_22904(p.field_1352 - cam.field_1352, p.field_1351 - cam.field_1351, p.field_1350 - cam.field_1350);
                m.method_22907(class_7833.field_40716.rotationDegrees(180f - yaw));
                if (pitch != 0) m.method_22907(class_7833.field_40714.rotationDegrees(-pitch));
                m.method_22905(.3f, .3f, .3f);
                // Alpha fades from 0.8 to 0 as u goes from 0 to 1.
                if (GwGeoFx.draw(PIRANHA, "fast_swim", dt + i * .17,   // phase offset per fish
                        m, vcp, FULL, class_1799.field_8037, -1, (float) (0.8 * (1 - u)), (long) b[5] * 31L + i)) draws++;
            } finally {
                m.method_22909();
            }
        }
    }

    private static void warp(class_4587 m, class_4597 vcp, class_243 cam, E e, double t, int fx) {
        // The main model sits at the effect position, scaled by f.
        one(m, vcp, cam, new class_243(e.x, e.y, e.z), e.f, e.f, e.f, WARP, "slip", t, rim(e.theme), .97f, e.seed);
        // Below level 2 only the first 48 floats, 8 pairs, are drawn.
        int max = fx >= 2 ? e.pts.length : Math.min(e.pts.length, 48);
        for (int i = 0; i + 5 < max; i += 6) {
            // Each pair draws "gather" at its from-point and "slip" at its to-point, with distinct
            // keys.
            one(m, vcp, cam, new class_243(e.pts[i], e.pts[i+1], e.pts[i+2]), .9f, .9f, .9f, WARP, "gather", t, rim(e.theme), .95f, e.seed * 31L + i);
            one(m, vcp, cam, new class_243(e.pts[i+3], e.pts[i+4], e.pts[i+5]), .9f, .9f, .9f, WARP, "slip", t, rim(e.theme), .95f, e.seed * 31L + i + 1L);
        }
    }

    private static void gate(class_4587 m, class_4597 vcp, class_243 cam, E e, double t) {
        double life = e.ticks / 20.0;
        String anim; double tt;
        // Example: ticks 60 gives life 3 s, so t 2.7 plays "close" at 0.2 s; if life is under 1.1
        // s, "open" wins for t under 0.6.
        if (t < .6) { anim = "open"; tt = t; }
        else if (t > life - .5) { anim = "close"; tt = t - (life - .5); }
        else { anim = "idle"; tt = t - .6; }
        // The gate is raised 1.15 times its scale.
        class_243 at = new class_243(e.x, e.y + 1.15 * e.f, e.z);
        if (at.method_1025(cam) > 64 * 64) return;
        // turn the gate to face the camera around the vertical axis
        float yaw = (float) Math.toDegrees(Math.atan2(-(cam.field_1352 - e.x), cam.field_1350 - e.z));
        m.method_22903();
        try {
            m.method_22904(at.field_1352 - cam.field_1352, at.field_1351 - cam.field_1351, at.field_1350 - cam.field_1350);
            // Turns the gate about the vertical axis to face the camera.
            m.method_22907(class_7833.field_40716.rotationDegrees(180f - yaw));
            m.method_22905(e.f, e.f, e.f);
            if (GwGeoFx.draw(GATE, anim, Math.max(0, tt), m, vcp, FULL, class_1799.field_8037, rim(e.theme), .97f, e.seed)) draws++;
        } finally {
            m.method_22909();
        }
    }

    /** Berserk marks over the entities in `berserk`. */
    private static void marks(class_310 c, class_4587 m, class_4597 vcp, class_243 cam,
            float delta, double now) {
        // The mark array is read once, so a swap by setBerserk mid-frame can't mix two arrays.
        int[] ids = berserk;
        if (ids.length == 0) return;
        markDraws += CharmCrown.berserk(c, m, vcp, cam, delta, ids);
    }
}
