package dev.prince.grimwake.client;

import dev.prince.grimwake.GrimwakeFx;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_243;

/** Client look of the bile wave.
 *
 *  Everything here is solid geometry: a prism swept across the cast direction
 *  whose top follows a curling wave profile, plus small spinning chunks and a
 *  fading slick where the crest stops. The profile is scaled by the wave's
 *  width, so a narrow wave is also a lower one.
 *
 *  The wave's ground level is dragged toward the real surface under it, so it
 *  runs over gentle slopes and stops at a wall or a drop instead of passing
 *  through solid blocks. Foam is spawned per tick near the viewer; the geometry
 *  is rebuilt per frame and culled on the crest.
 *
 *  A wave starts when the server's payload arrives and advances over the given
 *  number of ticks. */
public final class GluttonyWaveClient {
    private GluttonyWaveClient() {}

    /**
     * One wave's fixed cast (start, forward and sideways axes, size, timing, seed) plus its
     * terrain-following state. Ages are counted in world ticks from born.
     */
    private static final class Wave {
        final class_243 start, fw, right;
        final float length;            // travel distance, 1..24
        final int ticks;               // 4..60: how long the sea takes to travel
        final float width;             // 1..8
        final int seed;
        final long born;
        double ground, prevGround;     // terrain Y tracking + last tick's (for lerp)
        double reach;                  // furthest distance actually reached (follow)
        int end;                       // fade-out anchor, in wave-age ticks
        boolean stopped, burst;
        Wave(class_243 start, float yaw, float length, int ticks, float width, int seed, long born) {
            this.start = start;
            double r = Math.toRadians(yaw);
            this.fw = new class_243(-Math.sin(r), 0, Math.cos(r));              // (-sin, 0, cos)
            // Sideways axis, perpendicular to fw in the horizontal plane. Profile columns are
            // spread along it.
            this.right = new class_243(-fw.field_1350, 0, fw.field_1352);
            this.length = length;
            this.ticks = ticks;
            this.width = width;
            this.seed = seed;
            this.born = born;
            // Both start at the cast height, so the first frame's ground lerp does not jump.
            this.ground = this.prevGround = start.field_1351;
            this.end = ticks;
        }
    }

    private static final java.util.List<Wave> WAVES = new java.util.ArrayList<>();
    private static final double RANGE = 48.0;
    private static final double STEP_UP = 1.2;      // most the ground may rise in one tick before the wave stops
    /**
     * Quads per wave stay bounded: COLS * (8 + 3) = 132 surface quads, plus CHUNKS * 6 = 30 chunk
     * quads, plus 12 slick quads, for 174 at most.
     */
    private static final int MAX_WAVES = 6, COLS = 12, TAIL = 10, CHUNKS = 5, PARTICLE_BUDGET = 12;
    static final float TINT_R = 0.55f, TINT_G = 1.0f, TINT_B = 0.25f;

    /** Simply Bows' own particle, used when that mod is installed. */
    private static final net.minecraft.class_2960 WAVE_PARTICLE =
            new net.minecraft.class_2960("simplybows", "japanese_wave");

    private static final net.minecraft.class_2390 BILE_DUST =
            new net.minecraft.class_2390(new org.joml.Vector3f(TINT_R, TINT_G * 0.86f, 0.20f), 1.0f);
    private static final net.minecraft.class_2392 BILE_BITS =
            new net.minecraft.class_2392(net.minecraft.class_2398.field_11218,
                    new net.minecraft.class_1799(net.minecraft.class_1802.field_8777));

    // Top profile as (u = toward the lip, v = height fraction): up the back to
    // the crest, then curling over and down into the lip.
    private static final double[][] PROFILE = {
            {-2.3, 0.00}, {-1.6, 0.22}, {-1.0, 0.55}, {-0.45, 0.86},   // up the back
            { 0.00, 1.00},                                             // crest
            { 0.38, 0.97}, { 0.66, 0.80}, { 0.74, 0.56}, { 0.58, 0.40} // curl, plunge, lip
    };
    // Leading face: falling away from the crest, so the top reads as a curl, not a cliff.
    private static final double[][] FACE = {
            {0.0, 1.00}, {0.22, 0.70}, {0.42, 0.36}, {0.62, 0.00}
    };

    // {r, g, b, alpha} per profile point — back dark, crest pale.
    private static final float[][] SHADE = {
            {0.24f, 0.40f, 0.08f, 0.45f}, {0.30f, 0.48f, 0.10f, 0.62f},
            {0.36f, 0.56f, 0.12f, 0.74f}, {0.44f, 0.64f, 0.14f, 0.80f},
            {0.62f, 0.80f, 0.24f, 0.86f}, {0.84f, 0.94f, 0.40f, 0.92f},
            {0.88f, 0.96f, 0.46f, 0.92f}, {0.78f, 0.90f, 0.36f, 0.88f},
            {0.56f, 0.74f, 0.20f, 0.80f}};
    private static final float[][] FACE_SHADE = {
            {0.40f, 0.60f, 0.13f, 0.80f}, {0.30f, 0.48f, 0.10f, 0.78f},
            {0.24f, 0.40f, 0.08f, 0.72f}, {0.20f, 0.34f, 0.07f, 0.55f}};
    private static final float[] BONE = {0.93f, 0.90f, 0.80f}, FLESH = {0.66f, 0.20f, 0.22f};
    private static final float[] SLICK_EDGE = {0.40f, 0.62f, 0.13f, 0.55f},
                                 SLICK_CORE = {0.56f, 0.76f, 0.20f, 0.75f};
    // Flat key light for the ripped chunks: top lit fully, bottom dimmest.
    private static final float[] CUBE_LIGHT = {0.78f, 0.86f, 0.62f, 1.0f, 0.82f, 0.90f};
    // Corner indices per cube face (corner bit 0 = x, bit 1 = y, bit 2 = z).
    private static final int[][] CUBE = {
            {0, 2, 6, 4}, {1, 5, 7, 3}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 1, 3, 2}, {4, 6, 7, 5}};

    // Counters read by the tests.
    private static int packets, framesDrawn, mostQuads, sprays;
    private static String sprayKind = "none";

    public static void init() {
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.registerGlobalReceiver(
                GrimwakeFx.BILE_WAVE, (client, handler, buf, sender) -> {
                    // The payload is decoded here, so the task below only captures plain values.
                    // WAVES and the world are only touched on the client thread.
                    double x = buf.readDouble(), y = buf.readDouble(), z = buf.readDouble();
                    float yaw = buf.readFloat();
                    float length = net.minecraft.class_3532.method_15363(buf.readFloat(), 1.0f, 24.0f);
                    int ticks = net.minecraft.class_3532.method_15340(buf.method_10816(), 4, 60);
                    float width = net.minecraft.class_3532.method_15363(buf.readFloat(), 1.0f, 8.0f);
                    int seed = buf.readInt();
                    client.execute(() -> {
                        if (client.field_1687 == null) return;
                        packets++;
                        // The wave list never holds more than MAX_WAVES entries.
                        if (WAVES.size() >= MAX_WAVES) WAVES.remove(0);   // the oldest gives way
                        WAVES.add(new Wave(new class_243(x, y, z), yaw, length, ticks, width, seed,
                                client.field_1687.method_8510()));
                    });
                });
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.DISCONNECT
                .register((handler, client) -> WAVES.clear());
        // Both halves are profiled under slot 9.
        ClientTickEvents.END_CLIENT_TICK.register(c -> {
            long pf = dev.prince.grimwake.GrimProfiler.start();
            try { tick(c); } finally { dev.prince.grimwake.GrimProfiler.stop(9, pf); }
        });
        WorldRenderEvents.AFTER_ENTITIES.register(ctx -> {
            long pf = dev.prince.grimwake.GrimProfiler.start();
            try { render(ctx); } finally { dev.prince.grimwake.GrimProfiler.stop(9, pf); }
        });
    }

    /** Advance every wave: follow the terrain, then throw the foam. */
    private static void tick(net.minecraft.class_310 c) {
        if (c.field_1687 == null) { WAVES.clear(); return; }
        if (WAVES.isEmpty()) return;          // the common case — no work at all
        long now = c.field_1687.method_8510();
        // A one-element array, so every wave sprayed this tick draws from one shared particle
        // budget.
        int[] budget = {budget(c)};
        java.util.Iterator<Wave> it = WAVES.iterator();
        while (it.hasNext()) {
            Wave w = it.next();
            double age = now - w.born;
            // Removal at end + TAIL matches the point where the chunk fade and the slick reach
            // zero, so nothing still visible is dropped.
            if (age > w.end + TAIL || age < -20) { it.remove(); continue; }  // spent, or stamped far ahead of the world clock
            follow(c, w, age);
            // Only work the crest near the camera entity — the foam is proximity FX.
            if (c.field_1719 != null && crest(w, age, w.ground).method_1025(c.field_1719.method_19538()) <= 2304) {
                spray(c, w, age, budget);
            }
        }
    }

    /** Advance along the cast, easing the ground level toward the terrain; stop at
     *  a rise too high to climb or where no ground is found below. */
    private static void follow(net.minecraft.class_310 c, Wave w, double age) {
        // This copy is made before the early returns. Once a wave stops or arrives, prevGround
        // equals ground and the render lerp holds still.
        w.prevGround = w.ground;
        if (w.stopped) return;
        if (age > w.ticks) return;     // the wave has arrived; only the fade is left
        // For example, length 12, ticks 20 and age 5 give d = 3 blocks along fw.
        double d = w.length * Math.min(1.0, age / w.ticks);
        double g = groundAt(c, w.start.method_1019(w.fw.method_1021(d)), w.ground);
        // The NaN test has to be explicit, because any comparison with NaN is false and would let
        // the wave keep going over a drop.
        if (Double.isNaN(g) || g - w.ground > STEP_UP) {
            w.stopped = true;
            // The fade is re-anchored to the stop time. The floor of 2 keeps end - 2 from going
            // negative in height().
            w.end = (int) Math.max(2, Math.ceil(age));
            return;
        }
        // reach only advances on ticks that pass the check. dist() caps the visible travel with it
        // after a stop.
        w.reach = d;
        // The ground eases 60% of the way per tick. For example, from 64 toward 65 it goes 64.6,
        // then 64.84.
        w.ground += (g - w.ground) * 0.6;
    }

    /** Topmost solid surface at this column, searching just around `near`. */
    private static double groundAt(net.minecraft.class_310 c, class_243 at, double near) {
        int x = net.minecraft.class_3532.method_15357(at.field_1352);
        int z = net.minecraft.class_3532.method_15357(at.field_1350);
        // Scans five rows, from the highest climbable height down. For example, near 64.0 scans y
        // 65 down to 61. Anything deeper counts as no ground.
        int top = net.minecraft.class_3532.method_15357(near + STEP_UP), bottom = top - 4;
        for (int y = top; y >= bottom; y--) {
            var pos = new net.minecraft.class_2338(x, y, z);
            var shape = c.field_1687.method_8320(pos).method_26220(c.field_1687, pos);
            // Adds the collision shape's top, so a slab reads as half a block rather than a full
            // one.
            if (!shape.method_1110()) return y + shape.method_1105(net.minecraft.class_2350.class_2351.field_11052);
        }
        return Double.NaN;    // no ground in range — hanging over a drop
    }

    /** The visible reach: the time curve, capped by the terrain stop. */
    private static double dist(Wave w, double age) {
        double d = w.length * net.minecraft.class_3532.method_15350(age / w.ticks, 0, 1);
        return w.stopped ? Math.min(d, w.reach) : d;
    }

    private static class_243 crest(Wave w, double age, double groundY) {
        class_243 p = w.start.method_1019(w.fw.method_1021(dist(w, age)));
        return new class_243(p.field_1352, groundY, p.field_1350);
    }

    /** World height of the crest: grows with the width, rises over the first
     *  ticks and settles after the end. */
    private static double height(Wave w, double age) {
        // Width 1 gives 0.79, width 3.2 gives 1.45 and width 8 gives 2.89.
        double full = 1.45 + 0.30 * (w.width - 3.2);
        // Height rises from 30% to full over the first 3 ticks. It falls from full to 0 between
        // end - 2 and end + 2.
        return full * (0.30 + 0.70 * smooth(age / 3.0))                   // rise at the start
                    * (1.0 - smooth((age - (w.end - 2)) / 4.0));          // settle at the end
    }

    private static double smooth(double x) {
        x = net.minecraft.class_3532.method_15350(x, 0, 1);
        // Smoothstep of the clamped input: 0 at 0, 1 at 1, with zero slope at both ends.
        return x * x * (3 - 2 * x);
    }

    /** One tick's FX at a crest: Simply Bows' wave particle when that mod is
     *  installed, vanilla splash otherwise — tinted toward the mod's green — plus
     *  dust and plankton bits. */
    private static void spray(net.minecraft.class_310 c, Wave w, double age, int[] budget) {
        double h = height(w, age);
        class_243 at0 = crest(w, age, w.ground);
        net.minecraft.class_5819 rnd = c.field_1687.field_9229;
        net.minecraft.class_2394 modded = waveParticle();
        // Two sprays per tick while the wave is travelling, none afterwards.
        int n = age < w.end ? 2 : 0;
        // burst keeps this eight-particle slam to a single tick per wave.
        if (age >= w.end - 1 && !w.burst) { w.burst = true; n = 8; }   // the crest slams down once
        for (int i = 0; i < n && budget[0] > 0; i++) {
            double s = (rnd.method_43058() * 2 - 1) * 0.85;            // anywhere along the front
            class_243 at = at0.method_1019(w.right.method_1021(s * w.width / 2))
                    .method_1019(w.fw.method_1021(0.45))               // the lip, not the plane
                    .method_1031(0, Math.max(0.2, h * 0.8), 0);
            var p = c.field_1713.method_3056(modded != null ? modded : net.minecraft.class_2398.field_11202,
                    at.field_1352, at.field_1351, at.field_1350, w.fw.field_1352 * 0.06, 0.05, w.fw.field_1350 * 0.06);
            budget[0]--;
            // Tint and count apply only when a particle actually came back.
            if (p != null) { p.method_3084(TINT_R, TINT_G, TINT_B); sprays++; }
            if (modded == null && budget[0] > 0) {   // without the modded particle, dust adds the green
                c.field_1687.method_8406(BILE_DUST, at.field_1352, at.field_1351, at.field_1350, 0, 0.02, 0);
                budget[0]--;
            }
        }
        // Every second tick, only before the end.
        if ((long) age % 2 == 0 && age < w.end && budget[0] > 0) {    // little plankton meat in the water
            double s = (rnd.method_43058() * 2 - 1) * 0.7;
            class_243 at = at0.method_1019(w.right.method_1021(s * w.width / 2)).method_1031(0, h * 0.6, 0);
            c.field_1687.method_8406(BILE_BITS, at.field_1352, at.field_1351, at.field_1350,
                    w.fw.field_1352 * 0.12, 0.12, w.fw.field_1350 * 0.12);
            budget[0]--;
        }
        sprayKind = modded != null ? "simplybows:japanese_wave tinted 0.55/1.0/0.25"
                                   : "vanilla splash tinted 0.55/1.0/0.25 + green dust (no Simply Bows)";
    }

    /** Simply Bows' particle, but only when it's really there and really a
     *  simple particle — a type we can't safely spawn blind is treated as absent. */
    private static net.minecraft.class_2394 waveParticle() {
        net.minecraft.class_2396<?> t = (net.minecraft.class_2396<?>)
                net.minecraft.class_7923.field_41180.method_10223(WAVE_PARTICLE);
        // A missing or non-simple type fails the instanceof check and yields null, which selects
        // the vanilla fallback.
        return t instanceof net.minecraft.class_2400 simple ? simple : null;
    }

    private static int budget(net.minecraft.class_310 c) {
        net.minecraft.class_4066 mode = c.field_1690.method_42475().method_41753();
        int per = OriginFxGate.thin(9, PARTICLE_BUDGET);
        // One particles setting gives no budget, another gives half, and any other gives the full
        // thinned amount.
        return mode == net.minecraft.class_4066.field_18199 ? 0 : mode == net.minecraft.class_4066.field_18198 ? per / 2 : per;
    }

    // ---- geometry ----

    private static void render(net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext ctx) {
        net.minecraft.class_310 c = net.minecraft.class_310.method_1551();
        if (c.field_1687 == null || WAVES.isEmpty()
                || ctx.matrixStack() == null || ctx.consumers() == null
                || OriginFxGate.off(9)) return;   // FX switched off for slot 9
        int fx = OriginFxGate.level(9);    // detail level: chunks need 2, the slick 1
        class_243 cam = ctx.camera().method_19326();
        org.joml.Matrix4f m = ctx.matrixStack().method_23760().method_23761();
        float delta = ctx.tickDelta();
        net.minecraft.class_4588 b = ctx.consumers().getBuffer(net.minecraft.class_1921.method_49042());
        int drawn = 0;
        for (Wave w : WAVES) {
            // Includes the partial tick, so the motion is smooth between ticks.
            double age = c.field_1687.method_8510() - w.born + delta;
            if (age < 0) continue;
            // The ground height is lerped between the last two ticks with the same partial tick.
            class_243 p = crest(w, age, net.minecraft.class_3532.method_16436(delta, w.prevGround, w.ground));
            if (p.method_1025(cam) > 2304) continue;      // out of range — skip this wave for the frame
            float light = lightAt(c, p, delta);
            int quads = surface(b, m, cam, w, age, p, light)
                    + (fx >= 2 ? chunks(b, m, cam, w, age, p, light) : 0)   // ripped meat — full detail only
                    + (fx >= 1 ? slick(b, m, cam, w, age, p, light) : 0);   // the roiled water scar
            mostQuads = Math.max(mostQuads, quads);
            drawn++;
        }
        if (drawn > 0) framesDrawn++;
    }

    private static float lightAt(net.minecraft.class_310 c, class_243 at, float delta) {
        net.minecraft.class_2338 pos = net.minecraft.class_2338.method_49637(at.field_1352, at.field_1351 + 0.6, at.field_1350);
        float f = Math.max(c.field_1687.method_8314(net.minecraft.class_1944.field_9282, pos) / 15f,
                c.field_1687.method_8314(net.minecraft.class_1944.field_9284, pos) / 15f
                        * c.field_1687.method_23783(delta));
        if (c.field_1724 != null && c.field_1724.method_6059(net.minecraft.class_1294.field_5925))
            f = Math.max(f, 0.85f);                       // night vision keeps it lit
        // The 0.28 floor keeps the wave visible in full darkness.
        return 0.28f + 0.72f * net.minecraft.class_3532.method_15363(f, 0, 1);
    }

    /** The wave body: an extruded profile built as camera-relative world-space quads. */
    private static int surface(net.minecraft.class_4588 b, org.joml.Matrix4f m, class_243 cam,
                               Wave w, double age, class_243 base, float light) {
        double h = height(w, age);
        if (h < 0.05) return 0;
        // For example, at h = 1.45 the profile is stretched by about 0.97.
        double su = 0.8 + 0.12 * h;                       // profile length scale, grows with height
        int quads = 0;
        // COLS + 1 vertex columns make COLS strips. Rows follow the PROFILE and FACE indices.
        class_243[][] p = new class_243[COLS + 1][PROFILE.length], f = new class_243[COLS + 1][FACE.length];
        for (int j = 0; j <= COLS; j++) {
            double s = j * 2.0 / COLS - 1.0;           // -1..1 across the front
            // Taper: 1 at the centre, about 0.85 at s = 0.5, and 0 at both ends, so the edges sink
            // to the ground.
            double t = Math.pow(Math.max(0, 1 - s * s), 0.55);
            // At s = +-1 the edges sit 0.55 behind the centre.
            double lag = -0.55 * s * s;                // the sides trail the centre
            // The low three seed bits offset the wobble phase, so waves do not ripple in step.
            double wob = 0.07 * Math.sin(age * 0.8 + s * 3 + (w.seed & 7));
            class_243 col = base.method_1019(w.right.method_1021(s * w.width / 2));
            for (int i = 0; i < PROFILE.length; i++) {
                double u = PROFILE[i][0], v = PROFILE[i][1];
                // Index 4 is the crest, so only the curl and lip points are deformed.
                if (i > 4) {    // the lip: edges break ragged, and outward-most breaks first
                    u += 0.05 * Math.sin(age * 1.3 + s * 2);
                    double k = 1 - t;
                    // k is 0 at the centre, leaving the points untouched. Toward the ends, u
                    // shrinks by up to 80% and v is pulled halfway to 1.
                    u -= u * k * 0.8; v += (1 - v) * k * 0.5;
                }
                // The 0.02 lift keeps the base just above the surface rather than coplanar with
                // it.
                p[j][i] = col.method_1019(w.fw.method_1021(u * su + lag + wob))
                             .method_1031(0, v * h * t + 0.02, 0);
            }
            for (int i = 0; i < FACE.length; i++)
                f[j][i] = col.method_1019(w.fw.method_1021(FACE[i][0] * su + lag + wob))
                             .method_1031(0, FACE[i][1] * h * t + 0.02, 0);
        }
        for (int j = 0; j < COLS; j++) {
            for (int i = 0; i < PROFILE.length - 1; i++) {   // top curl
                // Colours follow the vertex order below. Row i takes c0 and row i + 1 takes c1, so
                // the shade blends along the profile.
                int c0 = argb(SHADE[i], light, 1), c1 = argb(SHADE[i + 1], light, 1);
                quad(b, m, cam, p[j][i], p[j][i + 1], p[j + 1][i + 1], p[j + 1][i], c0, c1, c1, c0);
                quads++;
            }
            for (int i = 0; i < FACE.length - 1; i++) {      // leading face
                int c0 = argb(FACE_SHADE[i], light, 1), c1 = argb(FACE_SHADE[i + 1], light, 1);
                quad(b, m, cam, f[j][i], f[j][i + 1], f[j + 1][i + 1], f[j + 1][i], c0, c1, c1, c0);
                quads++;
            }
        }
        return quads;
    }

    /** A few small spinning bone and flesh cubes: they orbit in the curl while
     *  the wave stands, then rest on the ground and fade out after it ends. */
    private static int chunks(net.minecraft.class_4588 b, org.joml.Matrix4f m, class_243 cam,
                              Wave w, double age, class_243 base, float light) {
        // 1 until end, falling to 0 at end + TAIL.
        float fade = (float) net.minecraft.class_3532.method_15350(1 - (age - w.end) / TAIL, 0, 1);
        if (fade <= 0) return 0;
        double h = height(w, age);
        // A fresh Random from the seed gives the same chunks every frame. The order of the
        // nextDouble calls fixes each chunk's values.
        java.util.Random rnd = new java.util.Random(w.seed);
        int quads = 0;
        for (int k = 0; k < CHUNKS; k++) {
            double s = rnd.nextDouble() * 1.4 - 0.7;                   // across the front
            double phase = rnd.nextDouble() * Math.PI * 2;
            double size = 0.11 + rnd.nextDouble() * 0.08;
            double spin = 0.25 + rnd.nextDouble() * 0.35;
            double t = Math.pow(Math.max(0, 1 - s * s), 0.55);
            double r = 0.30 * Math.max(0.4, h / 1.5);
            class_243 side = w.right.method_1021(s * w.width / 2);
            // Below 0.2 height the wave has settled, so chunks rest on the ground instead of
            // orbiting.
            class_243 at = h > 0.2   // while the wave stands: orbit inside the curl
                    ? base.method_1019(side).method_1019(w.fw.method_1021(0.30 + r * Math.cos(age * 0.55 + phase)))
                          .method_1031(0, 0.55 * h * t + r * Math.sin(age * 0.55 + phase), 0)
                    : base.method_1019(side).method_1019(w.fw.method_1021(0.50 + 0.40 * Math.cos(phase)))
                          .method_1031(0, size * 0.5 + 0.03, 0);
            org.joml.Quaternionf q = new org.joml.Quaternionf()
                    .rotationXYZ((float) (age * spin), (float) (age * spin * 0.7 + phase), (float) phase);
            float[] col = (k % 2 == 0) ? BONE : FLESH;
            class_243[] corner = new class_243[8];
            // The corner bits match the CUBE table: bit 0 is x, bit 1 is y, bit 2 is z.
            for (int n = 0; n < 8; n++) {
                org.joml.Vector3f v = new org.joml.Vector3f(
                        (n & 1) != 0 ? 1 : -1, (n & 2) != 0 ? 1 : -1, (n & 4) != 0 ? 1 : -1)
                        .mul((float) (size / 2));
                q.transform(v);
                corner[n] = at.method_1031(v.x, v.y, v.z);
            }
            for (int face = 0; face < 6; face++) {
                // CUBE_LIGHT pairs by index with CUBE faces: x-, x+, y-, y+, z-, z+.
                float l = CUBE_LIGHT[face];
                int argb = argb(new float[] {col[0] * l, col[1] * l, col[2] * l, 1}, light, fade);
                int[] fc = CUBE[face];
                quad(b, m, cam, corner[fc[0]], corner[fc[1]], corner[fc[2]], corner[fc[3]],
                        argb, argb, argb, argb);
                quads++;
            }
        }
        return quads;
    }

    /** A roiled green scar left where the crest stopped, fading out after. */
    private static int slick(net.minecraft.class_4588 b, org.joml.Matrix4f m, class_243 cam,
                             Wave w, double age, class_243 base, float light) {
        // Runs from end - 1 for 11 ticks, ending at end + 10, the same tick the wave is removed.
        double u = (age - (w.end - 1)) / 11.0;
        if (u <= 0 || u >= 1) return 0;
        // The radius grows from 0.35 to 0.6 times the width as it fades.
        double r = w.width * 0.5 * (0.7 + 0.5 * smooth(u));
        float a = (float) (1 - u);
        class_243 mid = base.method_1019(w.fw.method_1021(0.35)).method_1031(0, 0.04, 0);
        int edge = argb(SLICK_EDGE, light, a), core = argb(SLICK_CORE, light, a);
        int quads = 0;
        for (int k = 0; k < 12; k++) {
            // Twelve 30-degree segments of an ellipse. The forward axis is 0.6 of the sideways
            // one.
            double a0 = k * Math.PI / 6, a1 = (k + 1) * Math.PI / 6;
            class_243 p0 = mid.method_1019(w.right.method_1021(Math.cos(a0) * r)).method_1019(w.fw.method_1021(Math.sin(a0) * r * 0.6));
            class_243 p1 = mid.method_1019(w.right.method_1021(Math.cos(a1) * r)).method_1019(w.fw.method_1021(Math.sin(a1) * r * 0.6));
            // mid is repeated, so each quad collapses to a triangle of the fan.
            quad(b, m, cam, mid, p0, p1, mid, core, edge, edge, core);   // centre fan
            quads++;
        }
        return quads;
    }

    private static void quad(net.minecraft.class_4588 b, org.joml.Matrix4f m, class_243 cam,
                             class_243 p0, class_243 p1, class_243 p2, class_243 p3, int c0, int c1, int c2, int c3) {
        vtx(b, m, cam, p0, c0); vtx(b, m, cam, p1, c1);
        vtx(b, m, cam, p2, c2); vtx(b, m, cam, p3, c3);
    }

    private static void vtx(net.minecraft.class_4588 b, org.joml.Matrix4f m, class_243 cam, class_243 p, int argb) {
        // The camera is subtracted in double before the float cast, so far-out coordinates keep
        // their precision.
        b.method_22918(m, (float) (p.field_1352 - cam.field_1352), (float) (p.field_1351 - cam.field_1351),
                        (float) (p.field_1350 - cam.field_1350))
                .method_1336(argb >> 16 & 0xff, argb >> 8 & 0xff, argb & 0xff, argb >>> 24)
                .method_1344();
    }

    private static int argb(float[] c, float light, float fade) {
        // Each channel is clamped before scaling, so light or fade can never push a value past 255
        // into a neighbouring byte.
        int a = (int) (net.minecraft.class_3532.method_15363(c[3] * fade, 0, 1) * 255);
        int r = (int) (net.minecraft.class_3532.method_15363(c[0] * light, 0, 1) * 255);
        int g = (int) (net.minecraft.class_3532.method_15363(c[1] * light, 0, 1) * 255);
        int bl = (int) (net.minecraft.class_3532.method_15363(c[2] * light, 0, 1) * 255);
        return (a << 24) | (r << 16) | (g << 8) | bl;
    }

    // ---- tests only ----

    public static String statsForTests() {
        return "packets " + packets + ", waves alive " + WAVES.size()
                + ", frames drawn " + framesDrawn + ", most quads in one frame " + mostQuads
                + ", spray " + sprayKind + " x" + sprays;
    }
    public static int framesDrawnForTests() { return framesDrawn; }
    public static int packetsForTests() { return packets; }
    public static int mostQuadsForTests() { return mostQuads; }
    public static int spraysForTests() { return sprays; }
    public static String sprayKindForTests() { return sprayKind; }
}
