package dev.prince.grimwake.dash.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.class_243;
import net.minecraft.class_638;

import org.joml.Quaternionf;

/**
 * Ground cracks of a dash impact: jagged lines running out from the impact point, with side
 * branches, hairlines, ring cracks between them and small lifted chunks. The shape is built once
 * from the seed and laid on the ground under each point; the cracks then spread out over
 * {@code spread} ticks, a molten set glows and cools over {@code cool} ticks, and all of it fades
 * over the last third of the burst's life.
 */
final class DashCracks {
    /** The recipe of one set of cracks; the builder of a burst tunes the fields after construction. */
    static final class Cfg {
        final int n;
        final double len;
        final double width;
        /** Radii of the ring cracks, and the chance that each arc between two cracks is drawn. */
        double[] rings = new double[0];
        double ringP = 0.5;
        /** Lifted chunks: how many, how high and within what radius. */
        int chunks;
        double lift;
        double liftR;
        int sparks;
        int maxPts = 200;
        /** Fixed headings in radians; null spreads the cracks evenly with {@link #jit} of jitter. */
        double[] angles;
        double jit = 0.45;
        /** How strongly each step turns back to the crack's heading, and how far it may kink away. */
        double pull = 0.35;
        double kink = 0.6;
        /** Chance of a side branch per crack, and of a hairline per step. */
        double branch = 0.45;
        double hair = 0.4;

        Cfg(int n, double len, double width) {
            this.n = n;
            this.len = len;
            this.width = width;
        }
    }

    /** A polyline on the ground; {@code d} is each point's distance from the centre. */
    private record Line(class_243[] p, double[] w, double[] d, int kind) {
    }

    private static final int MAIN = 0, BRANCH = 1, HAIR = 2, RING = 3;
    private static final float[] DARK = {0.07f, 0.05f, 0.04f};
    /** Ground heights by column and search start, shared by every set built this session. */
    private static final Map<Long, Double> GROUND = new HashMap<>();

    private final class_638 world;
    private final double x, y, z;
    private final Cfg cfg;
    private final boolean molten;
    private final int life;
    private final double spread, cool;
    private final List<Line> lines = new ArrayList<>();
    private final List<double[]> chunkAt = new ArrayList<>(); // x, y, z, half size, spin
    private final List<double[]> sparkAt = new ArrayList<>(); // x, y, z, rise, delay
    private int points;
    private float[][] clods;
    /** The farthest any crack reaches from the centre. */
    final double smax;

    DashCracks(class_638 world, double x, double y, double z, Cfg cfg, int seed, boolean molten, int life,
               double spread, double cool) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.cfg = cfg;
        this.molten = molten;
        this.life = life;
        this.spread = Math.max(1.0, spread);
        this.cool = Math.max(1.0, cool);
        Random rnd = new Random(seed * 341873128712L + 132897987541L);
        double far = 0;
        for (int i = 0; i < cfg.n && points < cfg.maxPts; i++) {
            double a = cfg.angles != null && i < cfg.angles.length ? cfg.angles[i]
                    : i * Math.PI * 2 / cfg.n + (rnd.nextDouble() - 0.5) * 2 * cfg.jit;
            double l = cfg.len * (0.75 + rnd.nextDouble() * 0.35);
            Line main = line(rnd, 0, 0, a, l, cfg.width, MAIN, 0);
            far = Math.max(far, main.d()[main.p().length - 1]);
            if (main.p().length > 3 && rnd.nextDouble() < cfg.branch) {
                // A branch leaves from a point between a third and two thirds along, angled away.
                int at = main.p().length / 3 + rnd.nextInt(Math.max(1, main.p().length / 3));
                class_243 from = main.p()[at];
                double side = rnd.nextBoolean() ? 1 : -1;
                line(rnd, from.field_1352 - x, from.field_1350 - z, a + side * (0.5 + rnd.nextDouble() * 0.4),
                        l * 0.4, main.w()[at] * 0.7, BRANCH, main.d()[at]);
            }
            for (int k = 1; k < main.p().length - 1; k++) {
                if (rnd.nextDouble() >= cfg.hair * 0.3) continue;
                class_243 from = main.p()[k];
                line(rnd, from.field_1352 - x, from.field_1350 - z, a + (rnd.nextBoolean() ? 1 : -1) * 1.1,
                        l * 0.15, main.w()[k] * 0.45, HAIR, main.d()[k]);
            }
        }
        for (double r : cfg.rings) ring(rnd, r);
        for (int i = 0; i < cfg.chunks; i++) {
            double a = rnd.nextDouble() * Math.PI * 2, r = Math.sqrt(rnd.nextDouble()) * Math.max(0.3, cfg.liftR);
            double cx = x + Math.cos(a) * r, cz = z + Math.sin(a) * r;
            chunkAt.add(new double[]{cx, ground(cx, cz), cz, 0.06 + rnd.nextDouble() * 0.08, rnd.nextDouble() * 6.28});
        }
        for (int i = 0; i < cfg.sparks && points > 0; i++) {
            class_243 p = randomPoint(rnd, far);
            if (p != null) sparkAt.add(new double[]{p.field_1352, p.field_1351, p.field_1350,
                    0.4 + rnd.nextDouble() * 0.9, rnd.nextDouble() * this.spread});
        }
        smax = far;
    }

    /** One jagged polyline from (ox, oz) relative to the centre along heading a. */
    private Line line(Random rnd, double ox, double oz, double a, double length, double width, int kind, double d0) {
        int steps = Math.max(2, Math.min(10, (int) Math.ceil(length / 0.35)));
        steps = Math.min(steps, Math.max(2, cfg.maxPts - points));
        class_243[] p = new class_243[steps + 1];
        double[] w = new double[steps + 1];
        double[] d = new double[steps + 1];
        double px = ox, pz = oz, h = a, step = length / steps;
        for (int i = 0; i <= steps; i++) {
            p[i] = at(px, pz);
            // Width tapers to nothing at the tip; distance is measured along the path.
            w[i] = width * (1.0 - (double) i / steps * 0.9);
            d[i] = d0 + i * step;
            h += (rnd.nextDouble() - 0.5) * cfg.kink - (h - a) * cfg.pull;
            px += Math.cos(h) * step;
            pz += Math.sin(h) * step;
        }
        points += p.length;
        Line l = new Line(p, w, d, kind);
        lines.add(l);
        return l;
    }

    /** Arcs of a ring crack at radius r, each drawn with chance ringP. */
    private void ring(Random rnd, double r) {
        int arcs = Math.max(3, cfg.n);
        for (int i = 0; i < arcs && points < cfg.maxPts; i++) {
            if (rnd.nextDouble() >= cfg.ringP) continue;
            double a0 = i * Math.PI * 2 / arcs, a1 = (i + 1) * Math.PI * 2 / arcs;
            int steps = 4;
            class_243[] p = new class_243[steps + 1];
            double[] w = new double[steps + 1];
            double[] d = new double[steps + 1];
            for (int k = 0; k <= steps; k++) {
                double a = a0 + (a1 - a0) * k / steps, rr = r * (1 + (rnd.nextDouble() - 0.5) * 0.12);
                p[k] = at(Math.cos(a) * rr, Math.sin(a) * rr);
                w[k] = cfg.width * 0.5 * (k == 0 || k == steps ? 0.3 : 1.0);
                d[k] = rr;
            }
            points += p.length;
            lines.add(new Line(p, w, d, RING));
        }
    }

    private class_243 at(double ox, double oz) {
        double gy = ground(x + ox, z + oz);
        return new class_243(x + ox, gy + 0.015, z + oz);
    }

    /** The ground under a point, near the impact's height; the impact's height where there is none. */
    private double ground(double px, double pz) {
        if (world == null) return y;
        long key = ((long) Math.floor(px) & 0x3FFFFFFL) << 38 | ((long) Math.floor(pz) & 0x3FFFFFFL) << 12
                | ((long) Math.floor(y) & 0xFFFL);
        Double g = GROUND.get(key);
        if (g == null) {
            if (GROUND.size() > 4096) GROUND.clear();
            g = DashFxClient.groundY(world, px, pz, y);
            GROUND.put(key, g);
        }
        return g.isNaN() || Math.abs(g - y) > 1.5 ? y : g;
    }

    static void clearCache() {
        GROUND.clear();
    }

    String describe() {
        int branches = 0, hairs = 0, rings = 0;
        for (Line l : lines) {
            if (l.kind() == BRANCH) branches++;
            else if (l.kind() == HAIR) hairs++;
            else if (l.kind() == RING) rings++;
        }
        return cfg.n + " cracks, " + branches + " branches, " + hairs + " hairlines, " + rings + " ring arcs, "
                + chunkAt.size() + " chunks, " + points + " points, reach "
                + String.format(java.util.Locale.ROOT, "%.2f", smax) + (molten ? ", molten" : "");
    }

    /** How far the cracks have spread at this age. */
    private double reach(double age) {
        return smax * DashDraw.easeOut(age / spread) + 1.0e-3;
    }

    /** Fades over the last third of the burst's life. */
    private float fade(double age) {
        return 1f - DashDraw.smooth((age - life * 0.66) / (life * 0.34));
    }

    /** Dark cracks and lifted chunks on the translucent layer. */
    void soft(DashDraw d, double age, int lvl) {
        float a = fade(age);
        if (a <= 0.01) return;
        double reach = reach(age);
        for (Line l : lines) {
            if (!shown(l, lvl)) continue;
            draw(d, l, reach, 1.0, DashDraw.argb(DARK, 0.78f * a));
        }
        if (lvl < 2) return;
        float[][] cc = clodColours();
        for (int i = 0; i < chunkAt.size(); i++) {
            double[] c = chunkAt.get(i);
            if (Math.hypot(c[0] - x, c[2] - z) > reach) continue;
            double up = cfg.lift * DashDraw.easeOut(age / spread);
            Quaternionf rot = new Quaternionf().rotateY((float) c[4]).rotateX((float) (cfg.lift * 4));
            d.cube(new class_243(c[0], c[1] + up, c[2]), c[3], rot, cc[i % 2], a);
        }
    }

    /** The molten core and its sparks on the additive layer; plain cracks do not glow. */
    void glow(DashDraw d, double age, int lvl) {
        if (!molten) return;
        float heat = (1f - DashDraw.smooth(age / cool)) * fade(age);
        if (heat <= 0.01) return;
        double reach = reach(age);
        for (Line l : lines) {
            if (!shown(l, lvl)) continue;
            draw(d, l, reach, 0.45, DashDraw.ramp(DashFxClient.MOLTEN, 1f - heat, heat));
        }
        if (lvl < 1) return;
        for (double[] s : sparkAt) {
            double t = (age - s[4]) / 10.0;
            if (t < 0 || t > 1) continue;
            d.mote(new class_243(s[0], s[1] + s[3] * DashDraw.easeOut(t), s[2]), 0.03,
                    DashDraw.ramp(DashFxClient.FIRE, (float) t, (float) (1 - t)));
        }
    }

    private static boolean shown(Line l, int lvl) {
        // Level 0 keeps the main cracks, level 1 adds branches and rings, level 2 the hairlines.
        return l.kind() == MAIN || lvl >= 1 && l.kind() != HAIR || lvl >= 2;
    }

    /** A flat strip along the part of a line within reach, widths scaled by k. */
    private static void draw(DashDraw d, Line l, double reach, double k, int col) {
        int n = 0;
        while (n < l.p().length && l.d()[n] <= reach) n++;
        if (n < 2) return;
        double[] w = new double[n];
        int[] cols = new int[n];
        for (int i = 0; i < n; i++) {
            w[i] = l.w()[i] * k;
            cols[i] = col;
        }
        d.strip(l.p(), n, w, cols, true);
    }

    /** The clod colours: the ground's own and a darker churned shade. */
    float[][] clodColours() {
        if (clods == null) {
            float[] g = world == null ? DashFxClient.DUST
                    : DashFxClient.groundColour(world, new class_243(x, y, z), y);
            clods = new float[][]{g, {g[0] * 0.7f, g[1] * 0.68f, g[2] * 0.66f}};
        }
        return clods;
    }

    /** A random point on the cracks within dist of the centre; null when none is that close. */
    class_243 randomPoint(Random rnd, double dist) {
        if (lines.isEmpty()) return null;
        for (int tries = 0; tries < 8; tries++) {
            Line l = lines.get(rnd.nextInt(lines.size()));
            int i = rnd.nextInt(l.p().length);
            if (l.d()[i] <= dist) return l.p()[i];
        }
        // The first point of a main crack is the centre, always within reach.
        return lines.get(0).d()[0] <= dist ? lines.get(0).p()[0] : null;
    }
}
