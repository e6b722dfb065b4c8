/*
 * Keeps a client-side list of timed cage effects, adding, replacing or ending them from packets
 * received on the CandleCage channel. The list is cleared on disconnect and whenever tick or
 * render throws a RuntimeException. Each client tick drops cages whose life has run out and spawns
 * particles for the rest. After entities are rendered, each cage in range is drawn through one
 * shared DashDraw into the GLOW buffer, using an age that includes the partial tick. Cage geometry
 * is ground-snapped once, when the cage is built, and is only read after that.
 */
package dev.prince.grimwake.dash.client;

import dev.prince.grimwake.GrimProfiler;
import dev.prince.grimwake.candledecay.CandleCage;
import dev.prince.grimwake.client.FxCull;
import dev.prince.grimwake.client.OriginFxGate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4066;
import net.minecraft.class_4184;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_638;

/**
 * The Candle Cage: a pentagon of five candles joined by fire walls and star lines,
 * drawn with {@link DashDraw} and started or ended by server packets.
 */
public final class CandleCageFx implements ClientModInitializer {
    /** Unit pentagon corners (x,z). */
    private static final double[][] UNIT = {
            {0, -1}, {0.9511, -0.3090}, {0.5878, 0.8090}, {-0.5878, 0.8090}, {-0.9511, -0.3090}
    };
    /** The overlapping-cages cap: new cages past this retire the oldest. */
    private static final int MAX = 8;
    /** Cages farther than this from the camera are neither started nor drawn. */
    private static final double RANGE = 96.0;

    /**
     * Kept in insertion order, so index 0 is always the oldest cage; the MAX cap relies on this
     * when it removes the first entry.
     */
    private static final List<Fx> FX = new ArrayList<>();
    private static final DashDraw DRAW = new DashDraw();
    /**
     * These counters only ever increase. frames counts render passes that drew at least one cage,
     * and mostQuads is the largest DRAW.quads seen in such a pass.
     */
    private static int made, ended, frames, mostQuads;
    private static double lastRadius;

    @Override
    public void onInitializeClient() {
        ClientPlayNetworking.registerGlobalReceiver(CandleCage.PACKET,
                (client, handler, buf, sender) -> {
                    // The fields must be read in the order the server writes them. All of them are
                    // read here, and the list change runs later through client.execute using the
                    // captured values.
                    boolean up = buf.readBoolean();
                    int id = buf.method_10816();
                    double x = buf.readDouble(), y = buf.readDouble(), z = buf.readDouble();
                    float r = buf.readFloat();
                    int seed = buf.readInt();
                    client.execute(() -> {
                        if (up) add(client, id, new class_243(x, y, z), r, seed);
                        else end(client, id);
                    });
                });
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> FX.clear());
        // A failure in one cage wipes every cage instead of propagating, so the same fault cannot
        // repeat on every tick.
        ClientTickEvents.END_CLIENT_TICK.register(c -> { try { tick(c); } catch (RuntimeException e) { FX.clear(); } });
        WorldRenderEvents.AFTER_ENTITIES.register(ctx -> { try { render(ctx); } catch (RuntimeException e) { FX.clear(); } });
    }

    /**
     * Any cage with the same id is removed before the gate and range checks. A restart that is
     * then rejected still removes the previous cage, and ids stay unique in FX.
     */
    private static void add(class_310 c, int id, class_243 at, float r, int seed) {
        if (c.field_1687 == null) return;
        FX.removeIf(f -> f.id == id);
        if (OriginFxGate.off(8)) return;
        if (c.field_1773.method_19418().method_19326().method_1025(at) > RANGE * RANGE) return;
        // With 8 cages active, a ninth removes index 0, the oldest one added.
        if (FX.size() >= MAX) FX.remove(0);
        FX.add(new Fx(c.field_1687, id, at, r, seed));
        made++;
        lastRadius = r;
    }

    /**
     * The cage is not removed here. Its life is shortened so the 8-tick fade-out in fade plays
     * before tick removes it.
     */
    private static void end(class_310 c, int id) {
        if (c.field_1687 == null) return;
        for (Fx f : FX) if (f.id == id) { f.end(c.field_1687.method_8510()); ended++; }
    }

    /** One cage: five ground-snapped candles, edge and star lines between them, fire walls
     *  along the edges and a flame above each candle. */
    static final class Fx {
        final int id;
        final class_243 at;
        final double r, k;
        final long born;
        final Random rnd;
        /**
         * life is measured in world ticks from born. ticks starts at -1 so that the first
         * pre-increment in tick passes age 0 and triggers the start burst exactly once.
         */
        int life = 84, ticks = -1;
        final class_243[] candle = new class_243[5];
        final class_243[][] edge = new class_243[5][], star = new class_243[5][];

        Fx(class_638 world, int id, class_243 at, double r, int seed) {
            // k scales the cage relative to a radius of 3, so r = 3 gives k = 1 and r = 6 gives k
            // = 2.
            this.id = id; this.at = at; this.r = r; this.k = r / 3.0;
            this.born = world.method_8510(); this.rnd = new Random(seed);
            for (int i = 0; i < 5; i++) {
                double x = at.field_1352 + UNIT[i][0] * r, z = at.field_1350 + UNIT[i][1] * r;
                double y = DashFxClient.groundY(world, x, z, at.field_1351);
                // Each candle sits at UNIT[i] scaled by r around at. If groundY returns NaN, the
                // candle falls back to the height of at.
                candle[i] = new class_243(x, Double.isNaN(y) ? at.field_1351 : y, z);
            }
            // Point counts grow with k but never drop below 7 and 9. For example, r = 6 gives ne
            // 14 and ns 18, while r = 1.5 gives round(3.5) = 4, which is raised to 7.
            int ne = Math.max(7, (int) Math.round(7 * k)), ns = Math.max(9, (int) Math.round(9 * k));
            for (int i = 0; i < 5; i++) {
                // Edges join neighbouring corners into the pentagon outline, and star lines skip
                // one corner to form the inner star.
                edge[i] = line(world, candle[i], candle[(i + 1) % 5], ne);
                star[i] = line(world, candle[i], candle[(i + 2) % 5], ns);
            }
        }

        private static class_243[] line(class_638 w, class_243 a, class_243 b, int n) {
            class_243[] p = new class_243[n];
            for (int j = 0; j < n; j++) {
                // The step j/(n-1) runs from 0 to 1 inclusive, so the first and last points land
                // on the candles; n is at least 7, so n - 1 is never zero.
                class_243 v = a.method_35590(b, j / (double) (n - 1));
                double y = DashFxClient.groundY(w, v.field_1352, v.field_1350, v.field_1351);
                p[j] = new class_243(v.field_1352, Double.isNaN(y) ? v.field_1351 : y, v.field_1350);
            }
            return p;
        }

        /**
         * An end at age 20 sets life to 28, leaving 8 ticks to fade. Because of min, a late end
         * never lengthens the cage.
         */
        void end(long t) { life = (int)Math.min(life, (t - born) + 8); }

        float fade(double age) {
            // Fade-in is driven by age/6. Fade-out starts at life - 8; with life 84 at age 80, the
            // second factor is 1 - smooth(0.5).
            return (float) DashDraw.smooth(age / 6.0) * (float) (1 - DashDraw.smooth((age - (life - 8)) / 8.0));
        }

        /** Height of the fire wall at point j of edge i, growing in and flickering over time. */
        double wall(double age, int i, int j) {
            // Height scales with sqrt(k), so larger cages get taller walls, though height grows
            // more slowly than radius. The sine term keeps each point between 70% and 100% of its
            // grown height, and the offsets for j and i keep neighbouring points out of phase.
            return 1.75 * Math.sqrt(k) * DashDraw.smooth(age / 6.0) * (0.7 + 0.3 * Math.sin(age * 0.33 + j * 1.9 + i * 2.3));
        }

        void tick(class_310 c, int age, float factor) {
            // Start burst: each candle gets n(4k) particles on the cage's first processed tick.
            if (age == 0) for (class_243 cdl : candle)
                for (int i = n(4 * k, factor); i > 0; i--)
                    c.field_1713.method_3056(class_2398.field_11240, cdl.field_1352, cdl.field_1351 + 0.4, cdl.field_1350,
                            r(-0.05, 0.05), r(0.02, 0.1), r(-0.05, 0.05));
            // Every third tick, embers appear at random points along random pentagon edges. The
            // count is n(2.5k) before near-camera points are skipped.
            if (age % 3 == 0) for (int i = n(2.5 * k, factor); i > 0; i--) {
                int e = rnd.nextInt(5);
                class_243 p = candle[e].method_35590(candle[(e + 1) % 5], rnd.nextDouble());
                // No embers right in front of a first-person camera.
                if (nearCam(c, p)) continue;
                c.field_1713.method_3056(class_2398.field_11240, p.field_1352, p.field_1351 + 0.1, p.field_1350,
                        0, r(0.03, 0.08), 0);
            }
            if (age % 4 == 2) for (int i = n(5.0, factor); i > 0; i--) { // small particles above the candles
                // i % 5 cycles through the candles. The height comes from at, not from the candle,
                // matching where glow places the flames.
                class_243 w = candle[i % 5];
                c.field_1713.method_3056(class_2398.field_27783, w.field_1352 + r(-0.04, 0.04), at.field_1351 + 1.15,
                        w.field_1350 + r(-0.04, 0.04), 0, 0.01, 0);
            }
        }

        /** True when in first person and the point is within 1.3 blocks of the camera. */
        private boolean nearCam(class_310 c, class_243 p) {
            return c.field_1690.method_31044().method_31034()
                    && c.field_1773.method_19418().method_19326().method_1025(p) < 1.3 * 1.3;
        }

        /**
         * Rounds stochastically so fractional counts average out. For v = 1.25, it returns 1, or 2
         * with probability 0.25; a factor of 0 always gives 0.
         */
        private int n(double full, float factor) { double v = full * factor; int q = (int) v; return q + (rnd.nextDouble() < v - q ? 1 : 0); }
        /**
         * Returns a uniform value in [a, b) drawn from the cage's own seeded Random.
         */
        private double r(double a, double b) { return a + rnd.nextDouble() * (b - a); }

        void glow(DashDraw d, double age, int lvl) {
            float f = fade(age);
            if (f <= 0) return;
            // Line widths scale with sqrt(k), matching the wall height.
            double lw = 0.15 * Math.sqrt(k), sw = 0.07 * Math.sqrt(k);
            for (int i = 0; i < 5; i++) {
                float pulse = 0.62f + 0.28f * (float) Math.sin(age * 0.3 + i * 1.3);
                strip(d, edge[i], lw, DashDraw.ramp(DashFxClient.FIRE, 0.35f, pulse * f));
                // Level 0 skips the star lines entirely.
                if (lvl >= 1) strip(d, star[i], sw, DashDraw.ramp(DashFxClient.FIRE, 0.6f, 0.34f * f));
                // The fire wall: two stacked quads per edge segment, bright at the ground and
                // fading toward the top; lower levels draw every other segment.
                class_243[] e = edge[i]; int n = e.length;
                int bot = DashDraw.ramp(DashFxClient.FIRE, 0.35f, 0.3f * f);
                int mid = DashDraw.ramp(DashFxClient.FIRE, 0.7f, 0.15f * f);
                // The top colour has zero alpha, so the upper quad of each wall fades to nothing.
                int top = DashDraw.ramp(DashFxClient.FIRE, 1.0f, 0f);
                for (int j = 0; j < n - 1; j++) {
                    if (lvl < 1 && ((j & 1) == 1)) continue;
                    double h0 = wall(age, i, j), h1 = wall(age, i, j + 1);
                    // The wall base is lifted 0.03 above the snapped points, and the lower quad
                    // covers 45% of the height.
                    class_243 b0 = e[j].method_1031(0, 0.03, 0), b1 = e[j + 1].method_1031(0, 0.03, 0);
                    d.quad(b0, b1, b1.method_1031(0, h1 * 0.45, 0), b0.method_1031(0, h0 * 0.45, 0), bot, bot, mid, mid);
                    d.quad(b0.method_1031(0, h0 * 0.45, 0), b1.method_1031(0, h1 * 0.45, 0),
                            b1.method_1031(0, h1, 0), b0.method_1031(0, h0, 0), mid, mid, top, top);
                }
                // The candle flame: drops from above onto the candle during the first ticks.
                double drop = age < 2 ? 1 : 1 - DashDraw.smooth((age - 2) / 5.0);
                // The flame sits 2 blocks higher until age 2, then lowers over 5 ticks toward 1.05
                // above the cage's base height.
                class_243 wick = new class_243(candle[i].field_1352, at.field_1351 + 1.05 + 2.0 * drop, candle[i].field_1350);
                double fl = (0.42 + 0.08 * Math.sin(age * 1.7 + i * 2)) * 1.5;
                d.tongue(wick, fl, 0.24, 0.045 * Math.sin(age * 1.1 + i),
                        DashDraw.ramp(DashFxClient.FIRE, 0.1f, 0.9f * f),
                        DashDraw.ramp(DashFxClient.FIRE, 0.4f, 0.6f * f),
                        DashDraw.ramp(DashFxClient.FIRE, 0.9f, 0f));
            }
        }

        private static void strip(DashDraw d, class_243[] p, double w, int col) {
            double[] ww = new double[p.length]; int[] cc = new int[p.length];
            class_243[] q = new class_243[p.length];
            // Strips are lifted 0.04, just above the wall base at 0.03, with every point given the
            // same width and colour.
            for (int j = 0; j < p.length; j++) { ww[j] = w; cc[j] = col; q[j] = p[j].method_1031(0, 0.04, 0); }
            d.strip(q, p.length, ww, cc, true);
        }
    }

    private static void tick(class_310 c) {
        if (c.field_1687 == null) { FX.clear(); return; }
        if (FX.isEmpty()) return;
        long now = c.field_1687.method_8510();
        // The three-way mapping of the particles option gives a mode of 0, 0.5 or 1.
        class_4066 m = (class_4066) c.field_1690.method_42475().method_41753();
        float mode = m == class_4066.field_18199 ? 0f
                : m == class_4066.field_18198 ? 0.5f : 1f;
        int lvl = OriginFxGate.level(8);
        // The option factor is multiplied by the gate level: level 2 or higher gives 1, level 1
        // gives 0.5 and level 0 gives 0. The product is one of 0, 0.25, 0.5 or 1.
        float factor = mode * (lvl >= 2 ? 1f : lvl == 1 ? 0.5f : 0f);
        long pf = GrimProfiler.start();
        try {
        Iterator<Fx> it = FX.iterator();
        while (it.hasNext()) {
            Fx f = it.next();
            long age = now - f.born;
            // A cage is removed once it is past its life or when world time is more than 40 ticks
            // before born.
            if (age > f.life + 1 || age < -40) { it.remove(); continue; }
            // ticks counts processed ticks independently of world time. The particle schedule
            // therefore follows how often this cage was ticked, not world time.
            f.tick(c, ++f.ticks, factor);
        }
        } finally { GrimProfiler.stop(8, pf); }
    }

    private static void render(WorldRenderContext ctx) {
        class_310 c = class_310.method_1551();
        if (c.field_1687 == null || FX.isEmpty()) return;
        if (ctx.matrixStack() == null || ctx.consumers() == null) return;
        if (OriginFxGate.off(8)) return;
        class_4184 camera = ctx.camera();
        class_243 cam = camera.method_19326();
        float delta = ctx.tickDelta();
        int lvl = OriginFxGate.level(8);
        long pf = GrimProfiler.start();
        try {
            class_4588 buffer = ctx.consumers().getBuffer(DashDraw.GLOW);
            DRAW.begin(buffer, ctx.matrixStack().method_23760().method_23761(), cam,
                camera.method_19330(), camera.method_19329(), false, false);
            // DRAW is shared by every cage, so its quad count is reset each frame after begin to
            // measure this pass alone.
            DRAW.quads = 0;
            int drawn = 0;
            for (Fx f : FX) {
                // Adding tickDelta lets flicker, fade and flame drop move between ticks. Cages not
                // yet born or already expired are skipped here even before tick removes them.
                double age = c.field_1687.method_8510() - f.born + delta;
                if (age < 0 || age > f.life + 1 || f.at.method_1025(cam) > RANGE * RANGE) continue;
                // The cull bound is padded to r + 2 so the walls and flames above the candles stay
                // inside it.
                if (!FxCull.visible(f.at, f.r + 2)) continue;
                f.glow(DRAW, age, lvl);
                drawn++;
            }
            // When the provider is a class_4597.class_4598, GLOW is passed to its method_22994
            // within this pass rather than left to the rest of rendering.
            if (ctx.consumers() instanceof class_4597.class_4598 im)
                im.method_22994(DashDraw.GLOW);
            if (drawn > 0) { frames++; mostQuads = Math.max(mostQuads, DRAW.quads); }
        } finally { GrimProfiler.stop(8, pf); }
    }

    /**
     * These read the static counters directly; nothing here resets them.
     */
    public static int madeForTests() { return made; }
    public static int endedForTests() { return ended; }
    public static int framesForTests() { return frames; }
    public static int mostQuadsForTests() { return mostQuads; }
    public static double radiusForTests() { return lastRadius; }
    public static int activeForTests() { return FX.size(); }
}
