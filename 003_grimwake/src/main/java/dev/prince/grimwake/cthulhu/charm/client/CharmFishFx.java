package dev.prince.grimwake.cthulhu.charm.client;

import dev.prince.grimwake.GrimProfiler;
import dev.prince.grimwake.client.OriginFxGate;
import dev.prince.grimwake.cthulhu.charm.CharmNet;
import dev.prince.grimwake.geo.client.GeoLod;
import dev.prince.grimwake.geo.client.GwGeoFx;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_7833;

/**
 * Client-side drawing of charm fish: a tide of fish orbiting charmed mobs, and follower groups.
 * All state is static in plain HashMaps and arrays, so it must only be touched from one thread.
 */
public final class CharmFishFx {
    private CharmFishFx() {}

    // Geo model drawn for every fish whose variant is not the tropical one.
    public static final class_2960 MODEL = GwGeoFx.id("domain_piranha");

    private static final double TAU = Math.PI * 2.0;

    /**
     * Blocks from the camera. Entity checks compare it squared against squared distance, while
     * fish() compares it against the plain distance.
     */
    private static final double RANGE = 48.0;

    // Tints by stage (ARGB).
    public static final int SEAFOAM  = -7539240;   // stages 1-2
    public static final int CYAN     = -9774849;   // stage 3, first fish
    public static final int CYAN_B   = -7936257;   // stage 3, other fish
    public static final int VIOLET_A = -7369473;   // stage 4, first fish
    public static final int VIOLET_B = -5729025;   // stage 4, second fish
    public static final int VIOLET_C = -4154113;   // stage 4, third fish
    public static final int FLASH    = -857857;    // stage 5 full-bar flash
    public static final int PEARL    = -4656928;   // follower fish

    // Per-fish phase clocks (keyed by seed and variant), used only to count stalled swim phases.
    private static final class Clock { long tick; double phase; Clock(long t, double p) { tick = t; phase = p; } }

    /**
     * Bounded by trackFishClock, which clears the whole map once it holds more than 256 entries.
     */
    private static final Map<Long, Clock> CLOCKS = new HashMap<>();

    // Diagnostic counters: draw totals, the lowest up components seen on a fish matrix, and clock samples/stalls.
    public static long frames;  public static int lastTideFish;  public static int lastFollowFish;
    public static long fishDrawn;
    public static float minUpY = 1f;
    public static float minWorldUpY = 1f;
    public static long clockSamples, clockStalls;

    public static void resetDiagnostics() { minWorldUpY = 1f; minUpY = 1f; clockStalls = 0; clockSamples = 0; CLOCKS.clear(); }

    /**
     * O and O2 are shared scratch buffers reused for every fish, so rendering must not re-enter
     * itself.
     */
    private static final double[] O = new double[3];

    private static final double[] O2 = new double[3];

    /** Drops the tide, every group and the phase clocks. */
    public static void clear() { tideIds = new int[0]; tideFills = new int[0]; GROUPS.clear(); CLOCKS.clear(); }

    /**
     * Parallel to tideFills: tideFills[k] is read for every k of tideIds, so it must be at least
     * as long.
     */
    static int[] tideIds = new int[0];

    static int[] tideFills = new int[0];

    /**
     * -1000 makes the initial tide read as long expired, so presence is 0 and prune clears it.
     */
    static long tideAt = -1000L;

    static int tideVariant;

    /**
     * Every tide update restarts the 60-tick expiry and the presence fade.
     */
    static void setTide(CharmNet.Tide t, long now) { tideIds = t.ids(); tideFills = t.fills(); tideAt = now; tideVariant = t.variant(); }

    /**
     * ids and left are parallel. left[k] is the ticks of life that ids[k] had when the group was
     * set at tick `at`.
     */
    static final class Group { int owner; int[] ids = new int[0]; int[] left = new int[0]; long at; int variant; }

    static final Map<Integer, Group> GROUPS = new HashMap<>();

    static void setFollow(CharmNet.Follow f, long now) {
        // An empty id list is the signal to drop that owner's group.
        if (f.ids().length == 0) { GROUPS.remove(f.owner()); return; }
        Group g = GROUPS.computeIfAbsent(f.owner(), k -> new Group());
        g.owner = f.owner(); g.ids = f.ids(); g.left = f.left(); g.at = now; g.variant = f.variant();
    }

    static void prune(long now) {
        // The tide expires 60 ticks after its last update.
        if (now - tideAt > 60) { tideIds = new int[0]; tideFills = new int[0]; }
        // A group lives until its longest left plus a 40-tick fade, capped at 400. Example: left
        // {100, 20} is removed after 140 ticks.
        GROUPS.values().removeIf(g -> { int maxL = 0; for (int l : g.left) maxL = Math.max(maxL, l); return now - g.at > maxL + 40 || now - g.at > 400; });
    }

    // Stage from a bar fill: thresholds 15/25/50/75/100, stage 5 is the full-bar flash.
    public static int stageOf(int f) { return f >= 100 ? 5 : f >= 75 ? 4 : f >= 50 ? 3 : f >= 25 ? 2 : f >= 15 ? 1 : 0; }

    /**
     * Fish per stage: 1 for stages 1-2, 2 for stage 3, 3 for stages 4-5, none for stage 0.
     */
    public static int fishAt(int s) { return s == 1 || s == 2 ? 1 : s == 3 ? 2 : s == 4 || s == 5 ? 3 : 0; }

    /** Tint for stage `s`, fish index `j`; -1 means untinted. */
    public static int tintOf(int s, int j) { return s == 1 || s == 2 ? SEAFOAM : s == 3 ? (j == 0 ? CYAN : CYAN_B) : s == 4 ? (j == 0 ? VIOLET_A : j == 1 ? VIOLET_B : VIOLET_C) : s == 5 ? FLASH : -1; }

    // 64-bit mix of `n` mapped to [0, 1).
    static double h(long n) { n = (n ^ (n >>> 33)) * 0xff51afd7ed558ccdL; n ^= n >>> 33; n *= 0xc4ceb9fe1a85ec53L; n ^= n >>> 33; return (n >>> 11) * (1.0 / (1L << 53)); }

    /**
     * Smoothstep 3v²-2v³ on v clamped to [0, 1]. Example: sm(0.5) = 0.5.
     */
    private static double sm(double v) { v = class_3532.method_15350(v, 0.0, 1.0); return v * v * (3 - 2 * v); }

    /** Writes the wobbling orbit offset at time `t` into `out[0..2]`. */
    static void orbit(double[] out, double a0, double om, double t, double R, double y0) {
        double yawJ = 0.09 * Math.sin(t * 0.47 + a0);
        // Radius wobble stays within 0.82 to 1.18 of R. The x and z radii are then stretched to
        // 1.05 and 0.9, giving an ellipse.
        double wob = 1.0 + 0.12 * Math.sin(t * 0.73 + a0 * 1.7) + 0.06 * Math.sin(t * 0.37 + a0 * 3.0);
        double a = a0 + om * t + yawJ, r = R * wob;
        out[0] = Math.cos(a) * r * 1.05 + 0.1 * R * Math.sin(t * 0.39 + a0); out[1] = y0 + 0.12 * Math.sin(t * 0.7 + a0 * 2.0) + 0.045 * Math.sin(t * 1.23 + a0); out[2] = Math.sin(a) * r * 0.9 + 0.08 * R * Math.sin(t * 0.51 + a0 * 2.0);
    }

    public static int lastFrame; // fish drawn by the most recent render

    public static void render(WorldRenderContext ctx) {
     // The profiler stop sits in finally so the timing closes even if drawing throws.
     long pf = GrimProfiler.start(); try { render0(ctx); } finally { GrimProfiler.stop(3, pf); }
 }

 private static void render0(WorldRenderContext ctx) {
        // Counters are reset before the early returns, so frames that draw nothing report 0.
        lastFollowFish = 0; lastTideFish = 0; lastFrame = 0;
        if (tideIds.length == 0 && GROUPS.isEmpty()) return;
        // Effect gate: level 0 draws no fish.
        int L = OriginFxGate.level(3);
        if (L <= 0) return;
        class_310 c = class_310.method_1551(); class_638 w = c.field_1687; class_4587 m = ctx.matrixStack(); class_4597 vcp = ctx.consumers();
        if (w == null || m == null || vcp == null) return;
        class_243 cam = ctx.camera().method_19326();
        // t is in seconds (20 ticks each) and now is in ticks. Both include the partial tick so
        // motion stays smooth between ticks.
        float pt = ctx.tickDelta(); double t = (w.method_8510() + pt) / 20.0;
        double now = w.method_8510() + pt;

        // Per-frame cap on drawn fish, lower on the reduced level.
        int budget = L >= 2 ? 24 : 10;
        int count = 0;

        // Tide: fish orbiting each charmed mob, staged and tinted by that mob's fill.
        if (tideIds.length > 0) {
            // Full for 30 ticks after an update, then fades to 0 at 60, matching prune's expiry.
            // Example: age 45 gives 0.5.
            double age = now - tideAt, presence = 1.0 - sm((age - 30) / 30.0);
            for (int k = 0; k < tideIds.length && count < budget; k++) {
                class_1297 en = w.method_8469(tideIds[k]); if (!(en instanceof class_1309 le) || le.method_31481()) continue;
                class_243 at = le.method_30950(pt);
                if (at.method_1025(cam) > RANGE * RANGE) continue;
                int fill = tideFills[k];
                int stage = stageOf(fill);
                int fishes = fishAt(stage);
                boolean mega = stage == 5;
                double bright = stage >= 4 ? 1.18 : 1.0;
                for (int j = 0; j < fishes && count < budget; j++) {
                    // On the reduced level every other fish is skipped; a full bar always draws all of them.
                    if (L < 2 && ((k + j) & 1) == 1 && !mega) continue;
                    // The seed comes from mob id and fish index. The high-byte tag 0x01, 0x02 or
                    // 0x03 keeps tide, follower and arc seeds apart.
                    long s = (tideIds[k] * 131L + j * 17L) ^ 0x0100000000000000L;
                    // Even and odd fish circle in opposite directions.
                    double a0 = h(s + 1) * TAU, om = (0.9 + 0.5 * h(s + 2)) * (j % 2 == 0 ? 1 : -1);
                    double R = le.method_17681() * 0.75 + 0.45 + 0.12 * j, y0 = le.method_17682() * (0.35 + 0.4 * h(s + 3) + 0.12 * Math.sin(t * 1.1 + j));
                    orbit(O, a0, om, t, R, y0);
                    // The heading is taken from the position 0.12 s ahead.
                    orbit(O2, a0, om, t + 0.12, R, y0);
                    // Stage 1 ramps from 0 at fill 15 to 0.5 at fill 25. Example: fill 80 gives
                    // (0.3+0.32)*1.18 ≈ 0.73.
                    double strength = stage == 1 ? sm((fill - 15) / 10.0) * 0.5 : (0.3 + 0.4 * (fill / 100.0)) * bright;
                    if (mega) strength = 1.0;
                    // Unless mega, alpha flickers between 0.5 and 1.0 of strength.
                    float alpha = (float) (strength * presence * (mega ? 1.0 : 0.75 + 0.25 * Math.sin(t * 2.0 + s)));
                    float size = (float) ((0.24 + 0.06 * h(s + 4)) * (mega ? 1.3 : 1.0));
                    if (fish(m, vcp, cam, at.field_1352 + O[0], at.field_1351 + O[1], at.field_1350 + O[2], O2[0] - O[0], O2[1] - O[1], O2[2] - O[2], size, alpha, "swim", t + h(s + 5) * 3, s, tintOf(stage, j), tideVariant, mega, true)) { count++; lastTideFish++; }
                }
            }
        }

        // Follow: fading fish around each follower, plus fish swimming along an arc to the owner.
        if (!GROUPS.isEmpty() && count < budget) {
            for (Group g : GROUPS.values()) {
                class_1297 oe = w.method_8469(g.owner); if (!(oe instanceof class_1309 owner) || owner.method_31481()) continue;
                class_243 to = owner.method_30950(pt).method_1031(0.0, owner.method_17682() * 0.62, 0.0);
                double elapsed = now - g.at;
                for (int k = 0; k < g.ids.length && count < budget; k++) {
                    class_1297 fe = w.method_8469(g.ids[k]); if (!(fe instanceof class_1309 f) || f.method_31481()) continue;
                    class_243 at = f.method_30950(pt);
                    // Skipped only when both ends are out of range, because the arc spans follower
                    // and owner.
                    if (at.method_1025(cam) > RANGE * RANGE && to.method_1025(cam) > RANGE * RANGE) continue;
                    double left = g.left[k] - elapsed;
                    // Full while 40 or more ticks are left, then it smoothsteps to 0 at expiry.
                    float fade = (float) sm(left / 40.0);
                    if (fade <= 0.01) continue;
                    for (int j = 0; j < 2 && count < budget; j++) {
                        if (L < 2 && j == 1) continue;  // only one fish per follower on the reduced level
                        long s = (g.ids[k] * 977L + j * 31L + 5L) ^ 0x0200000000000000L;
                        double a0 = h(s + 1) * TAU, om = (0.8 + 0.4 * h(s + 2)) * (j == 0 ? 1 : -1);
                        double R = f.method_17681() * 0.8 + 0.4 + 0.15 * j, y0 = f.method_17682() * (0.45 + 0.3 * h(s + 3));
                        orbit(O, a0, om, t, R, y0);
                        orbit(O2, a0, om, t + 0.12, R, y0);
                        if (fish(m, vcp, cam, at.field_1352 + O[0], at.field_1351 + O[1], at.field_1350 + O[2], O2[0] - O[0], O2[1] - O[1], O2[2] - O[2], (float) (0.24 + 0.05 * h(s + 4)), 0.55f * fade, "swim", t + h(s + 5) * 3, s, PEARL, g.variant, false, true)) { count++; lastFollowFish++; }
                    }
                    // Fish swimming back and forth along an arc between the follower and its owner.
                    class_243 from = at.method_1031(0.0, f.method_17682() * 0.55, 0.0);
                    double dist = from.method_1022(to);
                    // The arc is drawn only with more than 1.2 blocks between the ends and more
                    // than 30 ticks left.
                    if (dist > 1.2 && left > 30) {
                        for (int j = 0; j < 2 && count < budget; j++) {
                            if (L < 2 && j == 1) continue;  // only one arc fish on the reduced level
                            long s = (g.ids[k] * 613L + j * 53L + 9L) ^ 0x0300000000000000L;
                            // u runs 0→1→0 every 3.8 s, and j*0.5 puts the second fish half a
                            // cycle behind. a2 sits slightly ahead to give a heading.
                            double a = TAU * (t / 3.8 + h(s + 1) + j * 0.5), a2 = a + 0.045, u = (1 - Math.cos(a)) * 0.5, u2 = (1 - Math.cos(a2)) * 0.5;
                            // The lift 0.25·sin² peaks midway. The sideways 0.25·sin flips sign,
                            // so the return trip uses the other side.
                            class_243 p1 = lerp(from, to, u, 0.25 * Math.sin(a) * Math.sin(a), 0.25 * Math.sin(a));
                            class_243 p2 = lerp(from, to, u2, 0.25 * Math.sin(a2) * Math.sin(a2), 0.25 * Math.sin(a2));
                            if (fish(m, vcp, cam, p1.field_1352, p1.field_1351, p1.field_1350, p2.field_1352 - p1.field_1352, p2.field_1351 - p1.field_1351, p2.field_1350 - p1.field_1350, 0.2f, 0.55f * fade, "swim", t + h(s + 5) * 3, s, PEARL, g.variant, false, false)) { count++; lastFollowFish++; }
                        }
                    }
                }
            }
        }
        lastFrame = count;
        // Lifetime draw totals only count frames that drew something.
        if (count > 0) { frames += 1L; fishDrawn += count; }
    }

    // Point at `u` along a->b, raised by `up` and pushed sideways (horizontally) by `side`.
    private static class_243 lerp(class_243 a, class_243 b, double u, double up, double side) {
        class_243 d = b.method_1020(a);
        // Horizontal perpendicular to a->b. A near-vertical a->b falls back to field_1353 rather
        // than normalizing a near-zero vector.
        class_243 s = new class_243(-d.field_1350, 0.0, d.field_1352); s = s.method_1027() < 1e-6 ? class_243.field_1353 : s.method_1029();
        return a.method_1019(d.method_1021(u)).method_1031(0.0, up, 0.0).method_1019(s.method_1021(side));
    }

    /**
     * Draws one fish at the given world position, heading along (hx, hy, hz). Returns false when the fish is
     * out of range, out of view or too faint to draw.
     */
    static boolean fish(class_4587 m, class_4597 vcp, class_243 cam, double wx, double wy, double wz,
                        double hx, double hy, double hz, float size, float alpha, String anim, double t, long seed,
                        int tint, int variant, boolean mega, boolean rich) {
        double vx = wx - cam.field_1352, vy = wy - cam.field_1351, vz = wz - cam.field_1350;
        double dist = Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (dist > RANGE) return false;
        if (!RenderSafe.inView(wx, wy, wz, Math.max(0.7, size * 3.0f))) return false;

        // Fade out fish right at the camera.
        alpha *= (float) class_3532.method_15350((dist - 0.8) / 1.0, 0.0, 1.0);
        if (alpha <= 0.02f) return false;

        // Heading yaw, with the pitch clamped to ±25° so steep paths don't stand the fish on its nose.
        double hl = Math.hypot(hx, hz);
        // A near-zero heading gets yaw 0.
        float yaw = (hl < 1e-6 && Math.abs(hy) < 1e-6) ? 0f : (float) Math.toDegrees(Math.atan2(-hx, hz));
        float rawPitch = (float) -Math.toDegrees(Math.atan2(hy, hl));
        float pitch = class_3532.method_15363(rawPitch, -25f, 25f);
        // Because of the clamp this never drops below cos 25° ≈ 0.906.
        minUpY = Math.min(minUpY, (float) Math.cos(Math.toRadians(pitch)));

        // This push/pop only samples the rotated up vector for diagnostics; nothing is drawn.
        m.method_22903();
        try {
            m.method_22904(vx, vy, vz);
            m.method_22907(class_7833.field_40716.rotationDegrees(180f - yaw));
            if (pitch != 0f) m.method_22907(class_7833.field_40714.rotationDegrees(-pitch));
            minWorldUpY = Math.min(minWorldUpY, GeoLod.worldUpY(m, 0.0f, 1.0f, 0.0f));
        } finally {
            m.method_22909();
        }
        // The clock is sampled before drawing, so fish that then fail to draw still count.
        trackFishClock(seed, variant, t);
        // Variant 0 goes to TropicalFishFx and always counts as drawn. t*20 turns seconds back
        // into ticks.
        if (variant == 0) {
            m.method_22903();
            try {
                m.method_22904(vx, vy, vz);
                // A top byte of 0xFE carries an explicit body colour; otherwise the fish keeps its own colours.
                float[] rgb = tint >>> 24 == 0xFE
                        ? new float[]{((tint >> 16) & 0xFF) / 255f, ((tint >> 8) & 0xFF) / 255f, (tint & 0xFF) / 255f}
                        : null;
                TropicalFishFx.draw(m, vcp, yaw, pitch, size / 0.36f, t * 20.0, seed, alpha, rgb, mega, rich);
                GrimProfiler.draws(3, 1);
                return true;
            } finally {
                m.method_22909();
            }
        }
        boolean ok = false;
        m.method_22903();
        try {
            m.method_22904(vx, vy, vz);
            m.method_22907(class_7833.field_40716.rotationDegrees(180f - yaw));
            if (pitch != 0f) m.method_22907(class_7833.field_40714.rotationDegrees(-pitch));
            m.method_22905(size, size, size);
            ok = GwGeoFx.drawContinuous(MODEL, anim, t, m, vcp, 15728880, class_1799.field_8037,
                    tint == -1 ? -1 : FishGlow.neonInt(tint), Math.min(1.0f, alpha), seed);
        } finally {
            m.method_22909();
        }
        // The halo needs a successful model draw and rich. Arc fish pass rich=false.
        if (ok && rich) {
            m.method_22903();
            try {
                m.method_22904(vx, vy, vz);
                FishGlow.halo(m, vcp, 1.25f * size,
                        tint == -1 ? FishGlow.neon(FishGlow.TEAL)
                                : FishGlow.neon(new float[]{((tint >> 16) & 0xFF) / 255f, ((tint >> 8) & 0xFF) / 255f, (tint & 0xFF) / 255f}),
                        0.2f * Math.min(1.0f, alpha), t * 20.0, seed);
            } finally {
                m.method_22909();
            }
        }
        if (ok) GrimProfiler.draws(3, 1);
        return ok;
    }

    /** Refreshes a fish's phase clock: a later tick is a sample, and a sample whose phase didn't advance is a stall. */
    private static void trackFishClock(long key, int variant, double at) {
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) return;
        long tick = world.method_8510();
        // The low bit separates variant parity. The shift drops the seed's top bit.
        long clockKey = (key << 1) ^ (variant & 1);
        Clock c = CLOCKS.get(clockKey);
        if (c == null) {
            // At the cap the map is cleared wholesale, not evicted.
            if (CLOCKS.size() > 256) CLOCKS.clear();
            CLOCKS.put(clockKey, new Clock(tick, at));
        } else if (tick > c.tick) {
            clockSamples += 1;
            // A later tick whose phase moved by at most 1e-5 counts as a stall.
            if (at <= c.phase + 1e-5) clockStalls += 1;
            c.tick = tick; c.phase = at;
        } else if (tick < c.tick) { c.tick = tick; c.phase = at; }
    }
}
