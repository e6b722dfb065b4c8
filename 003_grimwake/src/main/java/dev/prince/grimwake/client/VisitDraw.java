/*
 * Builds translucent render types and draws the visit effect as camera-relative geometry: a
 * swaying thread between two points, a crossed-sheet light pillar, flat textured sigils, and one
 * looping motif picked from the look's motif value. A Pen carries the shared state: the vertex
 * buffer, the matrix, the camera position and the screen right/up axes. Callers fill those fields
 * before drawing; every shape then turns world positions into Pen quads, which are the only point
 * where vertices are written. Quality q at 2 or above adds elements, segments or glow layers.
 * Alpha at or below small thresholds skips emission entirely.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.VisitLook;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_4588;
import net.minecraft.class_4668;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Render types and geometry helpers for the visit effect, plus one animated motif per {@link VisitLook}. */
final class VisitDraw extends class_1921 {

    // Never constructed; extending the render type gives access to its protected render phases.
    private VisitDraw() { super("grimwake_visit_factory", class_290.field_1576, class_293.class_5596.field_27382, 256, false, true, () -> { }, () -> { }); }

    /** Untextured translucent quads. */
    static final class_1921 FLAT = class_1921.method_24049("grimwake_visit_flat", class_290.field_1576, class_293.class_5596.field_27382, 4096, false, true,
            class_1921.class_4688.method_23598().method_34578(new class_4668.class_5942(class_757::method_34540))
                    .method_23615(field_21370).method_23604(field_21348).method_23603(field_21345)
                    .method_23616(field_21350).method_23617(false));

    /**
     * Caches one textured render type per texture id, so repeated ground() calls for the same
     * texture get the same instance instead of building a new one each frame.
     */
    private static final Map<class_2960, class_1921> GROUND = new HashMap<>();
    private static final double TAU = 6.283185307179586;

    /** Translucent textured quads, one render type per texture. */
    static class_1921 ground(class_2960 texture) {
        // The render type name is built from the texture path with '/' turned into '_'; for
        // example, a path "a/b.png" gives "grimwake_visit_ground_a_b.png".
        return GROUND.computeIfAbsent(texture, id -> class_1921.method_24049("grimwake_visit_ground_" + id.method_12832().replace('/', '_'),
                class_290.field_1575, class_293.class_5596.field_27382, 256, false, true,
                class_1921.class_4688.method_23598().method_34578(new class_4668.class_5942(class_757::method_34543))
                        .method_34577(new class_4668.class_4683(id, true, false)).method_23615(field_21370).method_23604(field_21348)
                        .method_23603(field_21345).method_23616(field_21350)
                        .method_23607(field_22241).method_23617(false)));
    }

    /**
     * Pins a value into 0..1. Alpha and blend factors go through this before being scaled, so
     * out-of-range products from the motif maths never overflow a colour byte.
     */
    static double clamp(double v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

    /** Cheap deterministic 0..1 hash, to scatter features without storing random state. */
    static double hash(int i, int salt) {
        // The fractional part of a scaled sine gives a value in [0,1) that depends only on i and
        // salt. For example, hash(0, 0) is sin(0) = 0, which gives 0. Motifs call it with fixed
        // salts so each index keeps the same offset from frame to frame.
        double x = Math.sin(i * 127.1 + salt * 311.7) * 43758.5453;
        // Subtracting the floor keeps the result non-negative even when the sine product is
        // negative.
        return x - Math.floor(x);
    }

    /** Linear blend of two packed RGB colours, by t in 0..1. */
    static int mix(int a, int b, double t) {
        // t is clamped first, so callers may pass phases outside 0..1 (as lanterns does with ph)
        // without overshooting either colour.
        t = clamp(t);
        // Each 8-bit channel is blended separately and truncated to int. For example, a channel of
        // 100 blended with 200 at t = 0.25 gives 100*0.75 + 200*0.25 = 125.
        int r = (int) (((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = (int) (((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = (int) ((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return (r << 16) | (g << 8) | bl;
    }

    /** A point {@code ang} around and {@code rad} out from {@code c}, {@code h} above it. */
    static class_243 at(class_243 c, double ang, double rad, double h) {
        // Angle 0 lies along +x and angle pi/2 along +z, so increasing angle sweeps from x toward
        // z. Several motifs build their tangent vectors to match this direction.
        return new class_243(c.field_1352 + Math.cos(ang) * rad, c.field_1351 + h, c.field_1350 + Math.sin(ang) * rad);
    }

    /** Emits camera-relative vertices into {@link #buf} through {@link #m}. {@link #right} and {@link #up}
     *  are the screen axes used by the camera-facing shapes, filled in by the caller. */
    static final class Pen {
        /**
         * buf, m and cam must all be assigned before any drawing call. v and tv dereference them
         * for every vertex.
         */
        class_4588 buf;
        Matrix4f m;
        class_243 cam;

        /**
         * Subtracts cam from the world position, so coordinates reaching the matrix stay small
         * near the viewer. Alpha is clamped and scaled to 0..255; for example, a = 0.5 gives 127.
         */
        void v(class_243 p, int rgb, float a) {
            buf.method_22918(m, (float) (p.field_1352 - cam.field_1352), (float) (p.field_1351 - cam.field_1351), (float) (p.field_1350 - cam.field_1350))
                    .method_1336((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, (int) (clamp(a) * 255)).method_1344();
        }

        /**
         * Same as v, but also writes a texture coordinate, for use with the textured ground render
         * types.
         */
        void tv(class_243 p, float u, float v, int rgb, float a) {
            buf.method_22918(m, (float) (p.field_1352 - cam.field_1352), (float) (p.field_1351 - cam.field_1351), (float) (p.field_1350 - cam.field_1350))
                    .method_22913(u, v).method_1336((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, (int) (clamp(a) * 255)).method_1344();
        }

        /** A quad with per-corner alpha, the emit primitive the shapes below build from. */
        void quad(class_243 a, float aa, class_243 b, float ab, class_243 c, float ac, class_243 d, float ad, int rgb) {
            // Skips a quad whose four corner alphas are all practically invisible, saving four
            // vertices. A quad with even one visible corner is still emitted in full.
            if (aa <= 0.002f && ab <= 0.002f && ac <= 0.002f && ad <= 0.002f) return;
            // The corner order a, b, c, d is the emit order, so callers list corners around the
            // outline rather than crosswise.
            v(a, rgb, aa); v(b, rgb, ab); v(c, rgb, ac); v(d, rgb, ad);
        }

        /**
         * Repeats the third corner as the fourth, so a four-corner primitive collapses to a
         * triangle with one uniform alpha.
         */
        void tri(class_243 a, class_243 b, class_243 c, int rgb, float al) { quad(a, al, b, al, c, al, c, al, rgb); }

        /**
         * These axes are set by the caller. Every camera-facing shape (halo, dot, glint, and the
         * up/right offsets in the motifs) is built from them, so zero vectors would flatten those
         * shapes to a point.
         */
        final Vector3f right = new Vector3f(), up = new Vector3f();

        /**
         * Scales the right axis by x. The result is an offset, not a position, and is added to a
         * centre point.
         */
        class_243 r(double x) { return new class_243(right.x * x, right.y * x, right.z * x); }

        class_243 u(double y) { return new class_243(up.x * y, up.y * y, up.z * y); }

        /**
         * A 12-segment fan in the right/up plane: the centre vertex carries alpha a and every rim
         * vertex alpha 0, which gives a radial glow. It is skipped when nearly invisible or
         * smaller than 0.005 in radius.
         */
        void halo(class_243 c, double rad, int rgb, float a) {
            if (a <= 0.004f || rad <= 0.005) return;
            // The first rim point r(rad) is the angle-0 point, which is also where the last
            // iteration (i = seg) lands, so the fan closes without a gap.
            int seg = 12; class_243 prev = c.method_1019(r(rad));
            for (int i = 1; i <= seg; i++) {
                double ang = Math.PI * 2 * i / seg;
                class_243 nxt = c.method_1019(r(Math.cos(ang) * rad)).method_1019(u(Math.sin(ang) * rad));
                // Passing c as both first and last corner turns each quad into a triangle from the
                // centre to two rim points.
                quad(c, a, prev, 0, nxt, 0, c, a, rgb); prev = nxt;
            }
        }

        /**
         * An axis-aligned square in the screen plane with half-size s, so the side is 2s. All four
         * corners share alpha a, so there is no falloff.
         */
        void dot(class_243 c, double s, int rgb, float a) {
            quad(c.method_1019(r(-s)).method_1019(u(-s)), a, c.method_1019(r(s)).method_1019(u(-s)), a,
                    c.method_1019(r(s)).method_1019(u(s)), a, c.method_1019(r(-s)).method_1019(u(s)), a, rgb);
        }

        /** A small four-pointed star sparkle. */
        void glint(class_243 c, double s, int rgb, float a) {
            // l and rr are the horizontal points, t and b the vertical points, each s away from
            // the centre.
            class_243 l = c.method_1019(r(-s)), rr = c.method_1019(r(s)), t = c.method_1019(u(s)), b = c.method_1019(u(-s));
            // The waist of each diamond is 0.12 of its length. For example, s = 0.15 gives long
            // points 0.15 out and a waist of 0.018.
            class_243 w = r(s * 0.12), h = u(s * 0.12);
            // Two thin diamonds, one horizontal and one vertical, cross at c to make the four
            // points.
            quad(l, a, c.method_1019(h), a, rr, a, c.method_1020(h), a, rgb); quad(b, a, c.method_1019(w), a, t, a, c.method_1020(w), a, rgb);
        }

        /** A ribbon from {@code a} to {@code b}, turned to face the camera. */
        void ribbon(class_243 a, class_243 b, double wa, double wb, int rgb, float aa, float ab) {
            // view runs from the camera to the segment midpoint. The side vector is taken from the
            // segment direction and this view line, so the ribbon's width faces the camera.
            class_243 dir = b.method_1020(a); class_243 view = a.method_1019(b).method_1021(0.5).method_1020(cam);
            // Returns when the side vector has almost no length. That happens when the segment has
            // zero length or points straight along the view line, where no facing width exists.
            // Otherwise the side is normalised to unit length.
            class_243 side = dir.method_1036(view); if (side.method_1027() < 1e-12) return; side = side.method_1029();
            // The width is wa at a and wb at b, half on each side, and alpha runs from aa to ab
            // along the length. This lets callers taper a stroke.
            quad(a.method_1020(side.method_1021(wa / 2)), aa, b.method_1020(side.method_1021(wb / 2)), ab, b.method_1019(side.method_1021(wb / 2)), ab, a.method_1019(side.method_1021(wa / 2)), aa, rgb);
        }

        /** A flat band (annulus) of radii r0..r1 with alpha fading across it, opaque at the mid for a gradient. */
        void band(class_243 c, double r0, double r1, int rgb, float a, int seg) {
            // rm is the mid radius where alpha peaks. For example, r0 = 0.85 and r1 = 1.5 give rm
            // = 1.175, with alpha 0 at both edges.
            if (a <= 0.004f) return; double rm = (r0 + r1) / 2;
            for (int i = 0; i < seg; i++) {
                double a0 = Math.PI * 2 * i / seg, a1 = Math.PI * 2 * (i + 1) / seg;
                class_243 i0 = at(c, a0, r0, 0), i1 = at(c, a1, r0, 0), m0 = at(c, a0, rm, 0), m1 = at(c, a1, rm, 0), o0 = at(c, a0, r1, 0), o1 = at(c, a1, r1, 0);
                // Two quads per segment, an inner half fading in and an outer half fading out, so
                // the band has no hard edges. It lies flat at the height of c.
                quad(i0, 0, m0, a, m1, a, i1, 0, rgb); quad(m0, a, o0, 0, o1, 0, m1, a, rgb);
            }
        }

        /** A flat disc of radius {@code r}, fading from the centre to the rim. */
        void disc(class_243 c, double r, int rgb, float a, int seg) {
            // Flat on the horizontal plane at the height of c, unlike halo, which faces the
            // camera. The centre has alpha a and the rim alpha 0.
            if (a <= 0.004f) return; class_243 prev = at(c, 0, r, 0);
            for (int i = 1; i <= seg; i++) { class_243 cur = at(c, Math.PI * 2 * i / seg, r, 0); quad(c, a, prev, 0, cur, 0, c, a, rgb); prev = cur; }
        }

        /** A six-sided ring outline in plane of axes ax/ay, drawn as a ribbon ring. */
        void hex(class_243 c, class_243 ax, class_243 ay, double rad, double rot, double w, int rgb, float a) {
            class_243 prev = null, first = null;
            // Seven points for six edges: i = 6 comes back to the same angle as i = 0, which
            // closes the outline.
            for (int i = 0; i <= 6; i++) {
                double ang = rot + Math.PI * 2 * i / 6;
                // ax and ay span the hexagon's plane and are assumed to be unit and perpendicular;
                // otherwise the shape is stretched. rot turns the first corner away from ax.
                class_243 pt = c.method_1019(ax.method_1021(Math.cos(ang) * rad)).method_1019(ay.method_1021(Math.sin(ang) * rad));
                // Each edge is a camera-facing ribbon of width w from the previous corner, so the
                // outline keeps its thickness from any view angle.
                if (prev != null) ribbon(prev, pt, w, w, rgb, a, a); prev = pt; if (first == null) first = pt;
            }
        }

        /** A filled hexagon (triangle fan). */
        void hexFill(class_243 c, class_243 ax, class_243 ay, double rad, double rot, int rgb, float a) {
            // The starting corner is at angle rot. The loop then adds six triangles from the
            // centre, the last ending back at rot + 2pi.
            class_243 prev = c.method_1019(ax.method_1021(Math.cos(rot) * rad)).method_1019(ay.method_1021(Math.sin(rot) * rad));
            for (int i = 1; i <= 6; i++) {
                double ang = rot + Math.PI * 2 * i / 6;
                class_243 pt = c.method_1019(ax.method_1021(Math.cos(ang) * rad)).method_1019(ay.method_1021(Math.sin(ang) * rad));
                tri(c, prev, pt, rgb, a); prev = pt;
            }
        }
    }

    /** A flat textured square of half-size {@code radius}, turned by {@code rot}, at the height of {@code c}. */
    static void sigil(class_4588 l, Matrix4f m, class_243 cam, class_243 c, double radius, double rot, int rgb, float alpha) {
        // Nothing is drawn at very low alpha, so faded sigils cost no vertices.
        if (alpha <= 0.003f) return;
        // cos and sin of rot form a 2D rotation applied to each corner offset on the x/z plane.
        double cs = Math.cos(rot), sn = Math.sin(rot);
        // Corners go around the square in order, matching the quad emit order.
        double[][] corner = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        for (double[] k : corner) {
            // Rotates the unit corner (k0, k1) and scales it by radius. For example, rot = 0 and
            // corner (1, -1) sit at c.x + radius, c.z - radius.
            double x = c.field_1352 + radius * (k[0] * cs - k[1] * sn), z = c.field_1350 + radius * (k[0] * sn + k[1] * cs);
            // Every corner uses c's height, so the square lies flat. UVs map corner -1 to 0 and +1
            // to 1, so the texture fills the square exactly once.
            l.method_22918(m, (float) (x - cam.field_1352), (float) (c.field_1351 - cam.field_1351), (float) (z - cam.field_1350))
                    .method_22913((float) ((k[0] + 1) / 2), (float) ((k[1] + 1) / 2))
                    .method_1336((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, (int) (clamp(alpha) * 255)).method_1344();
        }
    }

    /** Point at {@code s} (0..1) along the thread from {@code a} to {@code b}: it bows upward in the middle
     *  and waves sideways over time {@code t}. */
    static class_243 thread(class_243 a, class_243 b, double s, double t) {
        // l is the straight-line length between the endpoints. It drives both how far the thread
        // bows and whether a sideways direction can be computed.
        class_243 d = b.method_1020(a); double l = d.method_1033();
        // The bow grows with length but is capped at 1.6. For example, l = 10 gives 0.8 at the
        // midpoint, and l of 26 or more hits the cap. sin(pi*s) keeps both ends pinned at zero.
        double sag = Math.min(1.6, 0.3 + l * 0.05) * Math.sin(Math.PI * s);
        // flat is a horizontal unit vector perpendicular to the line. When the endpoints nearly
        // coincide it falls back to +x, to avoid normalising a zero vector.
        class_243 flat = l < 1e-6 ? new class_243(1, 0, 0) : new class_243(-d.field_1350, 0, d.field_1352).method_1029();
        // The wave travels along the thread as t grows. It is 0.07 at most and is also damped to
        // zero at both ends, so the endpoints stay fixed.
        double wave = Math.sin(s * 11 - t * 0.22) * 0.07 * Math.sin(Math.PI * s);
        return a.method_1019(d.method_1021(s)).method_1031(0, sag, 0).method_1019(flat.method_1021(wave));
    }

    /** Draw the thread: a pulsing core ribbon, at quality 2 a wider glow, and beads travelling along it. */
    static void thread(Pen p, VisitLook l, class_243 a, class_243 b, double t, float alpha, int q) {
        // The thread is drawn as a polyline: 30 segments at high quality, 16 otherwise. pa carries
        // the previous point, so each sample is computed once.
        int seg = q >= 2 ? 30 : 16; class_243 pa = thread(a, b, 0, t);
        for (int i = 1; i <= seg; i++) {
            double s = (double) i / seg; class_243 pb = thread(a, b, s, t);
            // breath pulses along the thread over time. e goes from 0.35 at the ends to 1 at the
            // middle and tapers both width and alpha.
            double breath = 0.65 + 0.35 * Math.sin(s * 17 - t * 0.45), e = 0.35 + 0.65 * Math.sin(Math.PI * s);
            // The core ribbon uses the same width and alpha at both ends of a segment, taken from
            // the segment's far end. Adjacent segments still match closely because e and breath
            // change slowly.
            p.ribbon(pa, pb, 0.022 * e, 0.022 * e, l.core, (float) (0.5 * breath * e) * alpha, (float) (0.5 * breath * e) * alpha);
            if (q >= 2) p.ribbon(pa, pb, 0.10 * e, 0.10 * e, l.primary, 0.11f * alpha * (float) e, 0.11f * alpha * (float) e);
            pa = pb;
        }
        // Beads are evenly spaced along the thread by i/beads. They all advance together, making a
        // full pass about every 91 units of t (1/0.011).
        int beads = q >= 2 ? 4 : 2;
        for (int i = 0; i < beads; i++) {
            double s = (t * 0.011 + (double) i / beads) % 1.0; class_243 bp = thread(a, b, s, t);
            // sin(pi*s) fades each bead to nothing at the endpoints, so a bead wrapping from s
            // near 1 back to 0 does not pop.
            float e = (float) Math.sin(Math.PI * s) * alpha; p.halo(bp, 0.11, l.core, 0.55f * e);
            if (q >= 2) p.halo(bp, 0.22, l.primary, 0.14f * e);
        }
    }

    /** Two crossed vertical sheets of light rising {@code height} from {@code base}, narrowing and fading toward the top. */
    static void pillar(Pen p, VisitLook l, class_243 base, double height, double t, float fade) {
        // The sheet half-width breathes between 0.25 and 0.31.
        double w = 0.28 + 0.03 * Math.sin(t * 0.2);
        // two crossed sheets, so it reads from any angle
        for (int k = 0; k < 2; k++) {
            // The two sheets are a quarter turn apart and slowly turn together with t.
            double ang = k * Math.PI / 2 + t * 0.01; class_243 side = new class_243(Math.cos(ang) * w, 0, Math.sin(ang) * w);
            class_243 top = base.method_1031(0, height, 0);
            // The base corners have alpha 0.24*fade and the top corners alpha 0. The top is also
            // narrowed to 0.4 of the base width, which gives a fading, tapering shaft.
            p.quad(base.method_1020(side), 0.24f * fade, base.method_1019(side), 0.24f * fade, top.method_1019(side.method_1021(0.4)), 0, top.method_1020(side.method_1021(0.4)), 0, l.primary);
        }
    }

    // ================= Motifs =================
    // Each motif is a short looping animation. {@code k} runs from 0 to 1; as it grows the motif spreads,
    // rises and fades out.

    /** Draw the look's motif around {@code c}, at {@code age}, with alpha {@code fade}, fade-out {@code k} and quality {@code q}. */
    static void motif(Pen p, VisitLook l, class_243 c, double age, float fade, double k, int q) {
        // Dispatches on the look's motif. Any value without its own case, including ones added
        // later, falls through to motes.
        switch (l.motif) {
            case BATS -> bats(p, l, c, age, fade, k, q);
            case LANTERNS -> lanterns(p, l, c, age, fade, k, q);
            case ARROWS -> arrows(p, l, c, age, fade, k, q);
            case MIST -> mist(p, l, c, age, fade, k, q);
            case FISH -> fish(p, l, c, age, fade, k, q);
            case SENSOR -> sensor(p, l, c, age, fade, k, q);
            case ARCS -> arcs(p, l, c, age, fade, k, q);
            case HEX -> hexes(p, l, c, age, fade, k, q);
            case CELLS -> cells(p, l, c, age, fade, k, q);
            case MAW -> maw(p, l, c, age, fade, k, q);
            case COINS -> coins(p, l, c, age, fade, k, q);
            case GLINTS -> glints(p, l, c, age, fade, k, q);
            case FLAMES -> flames(p, l, c, age, fade, k, q);
            case FEATHERS -> feathers(p, l, c, age, fade, k, q);
            case SHARDS -> shards(p, l, c, age, fade, k, q);
            default -> motes(p, l, c, age, fade, k, q);
        }
    }

    /**
     * Narrows a double alpha expression to float in one call. The motif maths is done in double.
     */
    private static float toF(double v) { return (float) v; }

    private static void bats(Pen p, VisitLook l, class_243 c, double age, float fade, double k, int q) {
        // Six bats at high quality, three otherwise.
        int n = q >= 2 ? 6 : 3;
        for (int i = 0; i < n; i++) {
            // Each bat runs a 60-unit cycle offset by i/n, so bats are evenly staggered. Even and
            // odd bats circle in opposite directions.
            double ph = ((age / 60.0) + (double) i / n) % 1.0; double dir = (i % 2 == 0) ? 1 : -1;
            // Height climbs over the cycle to 2.8 and is stretched by up to 1.8 times as k grows.
            double h = ph * 2.8 * (1 + k * 0.8), ang = age * 0.11 * dir + i * 2.4 + ph * 3.0;
            // The radius swells from 0.55 to 1.1 at mid-cycle and then narrows. It spreads out
            // with k by up to 2.5 times.
            double rad = (0.55 + 0.55 * Math.sin(ph * Math.PI)) * (1 + k * 1.5);
            // The heading is tangent to the circle in the bat's travel direction, tilted upward by
            // 0.25 before normalising.
            class_243 fwd = new class_243(-Math.sin(ang) * dir, 0.25, Math.cos(ang) * dir).method_1029();
            // The bat fades in over the first 12% of its cycle and out over the last 25%. For
            // example, ph = 0.06 gives a ramp factor of 0.5.
            float al = toF(Math.min(1, ph / 0.12) * Math.min(1, (1 - ph) / 0.25) * fade * (1 - k * 0.6));
            bat(p, l, at(c, ang, rad, 0.15 + h), fwd, 0.17, Math.sin(age * 0.85 + i * 1.7), al);
        }
        p.disc(c, 1.5, l.secondary, 0.14f * fade * toF(1 - k), 20);
    }

    /** One bat: a small body and two angular wings whose lift follows {@code flap}. */
    private static void bat(Pen p, VisitLook l, class_243 pos, class_243 fwd, double span, double flap, float al) {
        // s is the wing axis from the heading and world up. Bats heading straight up or down have
        // no such axis and are skipped.
        class_243 s = fwd.method_1036(new class_243(0, 1, 0)); if (s.method_1027() < 1e-6) return; s = s.method_1029();
        // u completes the bat's local frame. The flap angle sets how far the wings reach out (cf)
        // and lift (sf).
        class_243 u = s.method_1036(fwd).method_1029(); double cf = Math.cos(flap * 0.9), sf = Math.sin(flap * 0.9);
        p.halo(pos, span * 1.3, l.primary, 0.18f * al);
        // sg = -1 and sg = 1 draw the left and right wings as mirror images.
        for (int sg = -1; sg <= 1; sg += 2) {
            class_243 r1 = pos.method_1019(fwd.method_1021(0.04)), r2 = pos.method_1019(fwd.method_1021(-0.05));
            // The wing tip moves in along s and up along u as the flap angle changes. Because the
            // reach depends on cos, wings at the top or bottom of a beat are drawn shorter.
            class_243 tip = pos.method_1019(s.method_1021(sg * span * cf)).method_1019(u.method_1021(span * sf * 0.9)).method_1019(fwd.method_1021(-0.02));
            class_243 mid = pos.method_1019(s.method_1021(sg * span * 0.5 * cf)).method_1019(u.method_1021(span * 0.5 * sf * 0.9)).method_1019(fwd.method_1021(-0.10));
            // Each wing is two triangles sharing the tip and a swept-back mid point, which gives
            // an angular wing outline.
            p.tri(r1, tip, mid, 0x1A0509, al * 0.9f); p.tri(mid, tip, r2, 0x1A0509, al * 0.9f);
        }
        // The body is a narrow triangle pointing forward along the heading.
        p.tri(pos.method_1019(fwd.method_1021(0.08)), pos.method_1019(s.method_1021(0.025)).method_1019(fwd.method_1021(-0.05)), pos.method_1019(s.method_1021(-0.025)).method_1019(fwd.method_1021(-0.05)), 0x240810, al);
    }

    private static void lanterns(Pen p, VisitLook l, class_243 c, double age, float fade, double k, int q) {
        // Sixteen small sparks at high quality, eight otherwise. Each spark's angle, radius and
        // phase offset come from hash, so the scatter stays the same between frames.
        int n = q >= 2 ? 16 : 8;
        for (int i = 0; i < n; i++) {
            // Each spark rises over a 90-unit cycle from its own hashed starting point, and slowly
            // turns around c.
            double ph = (age / 90.0 + hash(i, 3)) % 1.0, ang = hash(i, 1) * Math.PI * 2 + age * 0.02;
            double rad = (0.3 + hash(i, 2) * 1.0) * (1 + k);
            class_243 pos = at(c, ang, rad, ph * 2.2 * (1 + k) + Math.sin(age * 0.1 + i) * 0.04);
            // The colour shifts from the core colour toward 0xFF4010 as the spark rises. Alpha
            // falls to zero at the top of its climb.
            p.dot(pos, 0.03, mix(l.core, 0xFF4010, ph), toF((1 - ph) * 0.9 * fade * (1 - k)));
        }
        // Three larger lanterns spaced about a third of a turn apart (2.09 rad) orbit at radius
        // 0.95, and rise with k.
        for (int i = 0; i < 3; i++) {
            // flick flickers the lanterns between 0.4 and 1.0 of full brightness, each out of step
            // with the others.
            double flick = 0.7 + 0.3 * Math.sin(age * 0.3 + i * 2);
            class_243 pos = at(c, age * 0.03 + i * 2.09, 0.95 * (1 + k), 0.9 + 0.25 * Math.sin(age * 0.05 + i) + k);
            p.halo(pos, 0.26, l.secondary, toF(0.30 * flick * fade * (1 - k)));
            p.glint(pos, 0.15, l.core, toF(0.75 * flick * fade * (1 - k)));
        }
        p.disc(c, 1.4, l.secondary, 0.10f * fade * toF(1 - k), 20);
    }

    private static void arrows(Pen p, VisitLook l, class_243 c, double age, float fade, double k, int q) {
        int n = q >= 2 ? 8 : 5;
        for (int i = 0; i < n; i++) {
            // Arrows are spaced evenly around the circle and orbit together. The radius wobbles by
            // 0.05 and widens with k.
            double ang = age * 0.045 + i * Math.PI * 2 / n, rad = (1.25 + 0.05 * Math.sin(age * 0.1 + i)) * (1 + k * 1.2);
            double h = 0.55 + 0.12 * Math.sin(age * 0.07 + i) + k * 1.2;
            // tan is the direction of increasing angle, and ang grows with age, so each arrow
            // points the way it is travelling.
            class_243 pos = at(c, ang, rad, h), tan = new class_243(-Math.sin(ang), 0, Math.cos(ang));
            class_243 tail = pos.method_1020(tan.method_1021(0.27)), tip = pos.method_1019(tan.method_1021(0.27));
            float al = toF(0.9 * fade * (1 - k));
            // The shaft is a ribbon 0.54 long, slightly dimmer at the tail.
            p.ribbon(tail, tip, 0.02, 0.02, l.primary, al * 0.9f, al);
            // arrowhead at the tip
            class_243 baseP = tip.method_1020(tan.method_1021(0.10)), up = new class_243(0, 1, 0), out = new class_243(Math.cos(ang), 0, Math.sin(ang));
            // The head is two crossed triangles, one upright and one in the horizontal plane, so
            // it shows from the side and from above.
            p.tri(tip.method_1019(tan.method_1021(0.05)), baseP.method_1019(up.method_1021(0.05)), baseP.method_1020(up.method_1021(0.05)), l.core, al);
            p.tri(tip.method_1019(tan.method_1021(0.05)), baseP.method_1019(out.method_1021(0.05)), baseP.method_1020(out.method_1021(0.05)), l.core, al);
            // fletching at the tail
            p.tri(tail, tail.method_1019(tan.method_1021(0.07)).method_1019(up.method_1021(0.045)), tail.method_1019(tan.method_1021(0.07)), l.secondary, al);
            p.tri(tail, tail.method_1019(tan.method_1021(0.07)).method_1020(up.method_1021(0.045)), tail.method_1019(tan.method_1021(0.07)), l.secondary, al);
        }
        p.disc(c, 1.5, l.secondary, 0.10f * fade * toF(1 - k), 20);
    }

    private static void mist(Pen p, VisitLook l, class_243 c, double age, float fade, double k, int q) {
        int n = q >= 2 ? 7 : 4;
        // Mist discs drift slowly around c. Their distance from c comes from hash and spreads
        // outward as k grows.
        for (int i = 0; i < n; i++) { double ang = age * 0.012 + i * 0.9, rad = (0.5 + 0.7 * hash(i, 5)) * (1 + k * 1.5);
            // The discs sit just above the ground at 0.06. At radius 0.85 they overlap into a
            // continuous haze.
            p.disc(at(c, ang, rad, 0.06), 0.85, l.secondary, 0.11f * fade * toF(1 - k), 14); }
        int w = q >= 2 ? 5 : 3;
        // Wisps rise over a 70-unit cycle staggered by i/w. rise reaches 2.2 at the top, scaled up
        // by k.
        for (int i = 0; i < w; i++) { double ph = ((age / 70.0) + (double) i / w) % 1.0, ang = i * 1.26 + age * 0.04, rise = ph * 2.2 * (1 + k);
            // Alpha ramps in over the first sixth of the cycle and falls off linearly to zero at
            // the top.
            class_243 pos = at(c, ang, 0.7 * (1 + k), 0.1 + rise); float al = toF((1 - ph) * Math.min(1, ph * 6) * fade * (1 - k));
            p.halo(pos, 0.12, l.core, 0.5f * al);
            // An upward camera-facing triangle whose height shrinks from 0.24 to about 0.14 as the
            // wisp rises.
            p.tri(pos.method_1019(p.u(0.24 * (1 - ph * 0.4))), pos.method_1019(p.r(0.055)), pos.method_1019(p.r(-0.055)), l.primary, 0.45f * al); }
    }

    private static void fish(Pen p, VisitLook l, class_243 c, double age, float fade, double k, int q) {
        int n = q >= 2 ? 7 : 4;
        for (int i = 0; i < n; i++) {
            // Fish circle in the direction of decreasing angle, the opposite way to arrows and
            // coins.
            double ang = -age * 0.05 + i * Math.PI * 2 / n, rad = 1.15 * (1 + k * 1.3);
            double h = 0.3 + 0.8 * hash(i, 7) + 0.12 * Math.sin(age * 0.08 + i) + k * 0.8;
            class_243 pos = at(c, ang, rad, h);
            // tan matches the decreasing-angle travel, so each fish faces its direction of motion.
            // out points away from c.
            class_243 tan = new class_243(Math.sin(ang), 0, -Math.cos(ang)), out = new class_243(Math.cos(ang), 0, Math.sin(ang));
            // The fish's up axis is tilted outward from vertical, so the side profiles lean
            // slightly away from the centre.
            class_243 ux = new class_243(0, 0.8, 0).method_1019(out.method_1021(0.5)).method_1029();
            // The tail wag is a sine of up to 0.35, offset per fish so the schools do not beat in
            // unison.
            fishShape(p, l, pos, tan, ux, 0.36, Math.sin(age * 0.4 + i * 1.3) * 0.35, toF(0.5 * fade * (1 - k)));
        }
        p.band(c, 0.85, 1.5, l.secondary, 0.16f * fade * toF(1 - k), 28);
    }

    /** A fish silhouette: a body, a forked tail, a dorsal fin and an eye. */
    private static void fishShape(Pen p, VisitLook l, class_243 pos, class_243 fwd, class_243 u, double len, double wag, float al) {
        // Skips the whole fish when it is too faint, which avoids emitting many near-invisible
        // triangles.
        if (al <= 0.01f) return;
        // hh is the body half-height, 0.34 of the length. Every body point below is expressed as a
        // fraction of len and hh.
        double hh = len * 0.34;
        class_243 nose = pos.method_1019(fwd.method_1021(len * 0.5));
        class_243 top = pos.method_1019(fwd.method_1021(len * 0.12)).method_1019(u.method_1021(hh * 0.55));
        class_243 bot = pos.method_1019(fwd.method_1021(len * 0.12)).method_1020(u.method_1021(hh * 0.55));
        // joinT and joinB mark the narrow base of the tail. The body tapers from top/bot to these
        // points.
        class_243 joinT = pos.method_1020(fwd.method_1021(len * 0.32)).method_1019(u.method_1021(hh * 0.14));
        class_243 joinB = pos.method_1020(fwd.method_1021(len * 0.32)).method_1020(u.method_1021(hh * 0.14));
        p.halo(pos, len * 0.8, l.secondary, 0.14f * al * 2); // a soft body glow so the silhouette reads
        p.tri(nose, top, bot, l.primary, al);
        p.tri(top, joinT, joinB, l.primary, al); p.tri(top, joinB, bot, l.primary, al); // body sides
        // forked tail: top lobe and bottom lobe swept side to side
        class_243 tailMid = pos.method_1020(fwd.method_1021(len * 0.44));
        // The sway shifts both tail tips along the up axis by the same amount, so the fork flicks
        // up and down with wag.
        class_243 sway = u.method_1021(wag * hh * 0.5);
        class_243 tipT = pos.method_1020(fwd.method_1021(len * 0.62)).method_1019(u.method_1021(hh * 0.62)).method_1019(sway);
        class_243 tipB = pos.method_1020(fwd.method_1021(len * 0.62)).method_1020(u.method_1021(hh * 0.62)).method_1019(sway);
        p.tri(joinT, tipT, tailMid, l.primary, al * 0.85f); p.tri(joinB, tipB, tailMid, l.primary, al * 0.85f);
        // dorsal fin (top, swept back)
        p.tri(pos.method_1019(fwd.method_1021(len * 0.06)).method_1019(u.method_1021(hh * 0.5)), pos.method_1020(fwd.method_1021(len * 0.08)).method_1019(u.method_1021(hh * 0.95)), pos.method_1020(fwd.method_1021(len * 0.20)).method_1019(u.method_1021(hh * 0.3)), l.core, al * 0.7f);
        // eye
        p.dot(pos.method_1019(fwd.method_1021(len * 0.30)).method_1019(u.method_1021(hh * 0.12)), 0.012, l.core, Math.min(1f, al * 1.6f));
    }

    private static void sensor(Pen p, VisitLook l, class_243 c, double age, float fade, double k, int q) {
        // Three pulse rings expand over a 28-unit cycle, a third of a cycle apart.
        for (int i = 0; i < 3; i++) { double ph = ((age / 28.0) + i / 3.0) % 1.0;
            // The band is centred at 0.3 + 1.7*ph*(1+k) and is 0.12 wide. For example, ph = 0.5
            // and k = 0 give 1.09..1.21. Alpha falls as the ring grows.
            p.band(c, 0.3 + 1.7 * ph * (1 + k) - 0.06, 0.3 + 1.7 * ph * (1 + k) + 0.06, l.primary, toF(0.5 * (1 - ph) * fade * (1 - k)), 32); }
        // Rising specks on an 80-unit cycle. sin(pi*ph) fades each one in and out.
        int n = q >= 2 ? 6 : 3; for (int i = 0; i < n; i++) { double ph = ((age / 80.0) + (double) i / n) % 1.0, ang = i * 1.9 + age * 0.02;
            p.halo(at(c, ang, 0.5 + 0.5 * hash(i, 4), 0.1 + ph * 1.8 * (1 + k)), 0.09, l.core, toF(0.55 * Math.sin(Math.PI * ph) * fade * (1 - k))); }
    }

    private static void arcs(Pen p, VisitLook l, class_243 c, double age, float fade, double k, int q) {
        // Bolt shapes change only when this seed changes. All hashes below are keyed on it, so a
        // bolt holds still for its 3-unit window.
        int seed = (int) Math.floor(age / 3.0); // new bolts every 3 units of age
        int n = q >= 2 ? 4 : 2;
        for (int i = 0; i < n; i++) {
            // A bolt is left out for a window when its hash falls below 0.28, so some bolts blink
            // out between windows.
            if (hash(seed * 7 + i, 11) < 0.28) continue;
            // Each bolt spans between 1.0 and 2.5 radians of the circle, starting at a hashed
            // angle.
            double a0 = hash(seed + i * 31, 12) * Math.PI * 2, a1 = a0 + 1.0 + hash(seed + i * 17, 13) * 1.5;
            double top = (0.7 + 0.5 * hash(seed + i, 14)) * (1 + k);
            int seg = 8; class_243 prev = at(c, a0, 1.0 * (1 + k * 0.5), 0.02);
            // s counts 8 segments, and t is the fraction of the span covered.
            for (int s = 1; s <= seg; s++) { double t = (double) s / seg, ang = a0 + (a1 - a0) * t;
                // jx and jz are a horizontal jitter of up to ±0.1, fixed for this window. It makes
                // the arc jagged.
                double jx = (hash(seed * 13 + i * 5 + s, 15) - 0.5) * 0.2, jz = (hash(seed * 17 + i * 3 + s, 16) - 0.5) * 0.2;
                // The arc climbs to top at its midpoint via sin(pi*t) and returns to ground level
                // at both ends.
                class_243 nxt = at(c, ang, 1.0 * (1 + k * 0.5), 0.02 + Math.sin(Math.PI * t) * top).method_1031(jx, 0, jz);
                // The final point is forced onto the exact endpoint without jitter, so the bolt
                // lands cleanly on the ring.
                if (s == seg) nxt = at(c, a1, 1.0 * (1 + k * 0.5), 0.02);
                // A bright thin core over a wider, faint glow ribbon, drawn on the same segment.
                float al = toF(fade * (1 - k)); p.ribbon(prev, nxt, 0.022, 0.022, l.core, 0.85f * al, 0.85f * al);
                p.ribbon(prev, nxt, 0.09, 0.09, l.primary, 0.15f * al, 0.15f * al); prev = nxt; }
        }
        p.disc(c, 1.4, l.secondary, 0.09f * fade * toF(1 - k), 20);
    }

    private static void hexes(Pen p, VisitLook l, class_243 c, double age, float fade, double k, int q) {
        // ax and az span the horizontal plane, so the hexagon outlines lie flat.
        class_243 ax = new class_243(1, 0, 0), az = new class_243(0, 0, 1); int n = q >= 2 ? 3 : 2;
        for (int i = 0; i < n; i++) { double ph = ((age / 80.0) + (double) i / n) % 1.0;
            // Each ring rises over an 80-unit cycle. Radii step 0.45, 0.6, 0.75 by index, and even
            // and odd rings rotate in opposite directions.
            p.hex(c.method_1031(0, 0.1 + ph * 2.2 * (1 + k), 0), ax, az, (0.45 + 0.15 * i) * (1 + k * 1.2), age * 0.04 * (i % 2 == 0 ? 1 : -1), 0.022, l.primary, toF(0.7 * Math.sin(Math.PI * ph) * fade * (1 - k))); }
        // Floating specks on a 100-unit cycle. Each one spirals outward in angle as it rises.
        int m = q >= 2 ? 6 : 3; for (int i = 0; i < m; i++) { double ph = ((age / 100.0) + (double) i / m) % 1.0, ang = i * 1.7 + ph * 4.0;
            class_243 pos = at(c, ang, 0.5 + 0.5 * hash(i, 6), 0.1 + ph * 2.0 * (1 + k)); float al = toF(Math.sin(Math.PI * ph) * fade * (1 - k));
            p.halo(pos, 0.10, l.secondary, 0.5f * al); p.dot(pos, 0.012, l.core, 0.9f * al); }
    }

    private static void cells(Pen p, VisitLook l, class_243 c, double age, float fade, double k, int q) {
        int n = q >= 2 ? 6 : 3; for (int i = 0; i < n; i++) {
            // Cells are spaced evenly around c and bob up and down out of step with each other.
            double ang = i * Math.PI * 2 / n + age * 0.02, rad = 1.05 * (1 + k * 1.2); double h = 0.5 + 0.35 * Math.sin(age * 0.03 + i * 1.3) + k * 1.0;
            // The tan/up pair puts each cell upright, facing out from c.
            class_243 pos = at(c, ang, rad, h), tan = new class_243(-Math.sin(ang), 0, Math.cos(ang)), up = new class_243(0, 1, 0);
            // A faint filled hexagon with a brighter outline on top. Rotating by pi/6 puts a flat
            // edge at the top and bottom.
            float al = toF(fade * (1 - k)); p.hexFill(pos, tan, up, 0.17, Math.PI / 6, l.primary, 0.20f * al); p.hex(pos, tan, up, 0.17, Math.PI / 6, 0.02, l.core, 0.6f * al); }
        int flies = q >= 2 ? 6 : 3; for (int i = 0; i < flies; i++) {
            // Each fly has its own angular speed. The small fast sine term adds a jitter of ±0.03
            // in height.
            double a = age * (0.15 + 0.03 * i) + i * 1.1, r = (0.8 + 0.4 * Math.sin(age * 0.07 + i * 2)) * (1 + k); double h = 0.4 + 0.5 * Math.sin(age * 0.11 + i) + Math.sin(age * 3 + i) * 0.03;
            // A dark body dot with a pale dot above it that flips from one side to the other,
            // suggesting a beating wing.
            class_243 pos = at(c, a, r, h); float al = toF(fade * (1 - k)); p.dot(pos, 0.03, 0x15100A, 0.95f * al); p.dot(pos.method_1019(p.u(0.045)).method_1019(p.r(Math.sin(age * 2.4 + i) > 0 ? 0.04 : -0.04)), 0.028, 0xFFFFFF, 0.5f * al); }
    }

    private static void maw(Pen p, VisitLook l, class_243 c, double age, float fade, double k, int q) {
        // rings of teeth closing in toward the centre
        int rings = q >= 2 ? 3 : 2; int teeth = 14;
        for (int j = 0; j < rings; j++) {
            // The ring shrinks from 2.4 toward 0.4 over a 34-unit cycle, and k pushes it out by up
            // to 1.6 times. Rings are spaced by j/rings in phase.
            double ph = ((age / 34.0) + (double) j / rings) % 1.0, radius = (2.0 * (1 - ph) + 0.4) * (1 + k * 0.6);
            // Alpha ramps up over the first third of the cycle and down over the last third.
            float al = toF(Math.min(1, ph * 3) * Math.min(1, (1 - ph) * 3) * 0.55 * fade * (1 - k));
            for (int i = 0; i < teeth; i++) {
                // Each tooth covers 0.12..0.88 of its 1/14 slot, leaving gaps. Adding j radians
                // offsets each ring's teeth.
                double a0 = Math.PI * 2 * (i + 0.12) / teeth + j, a1 = Math.PI * 2 * (i + 0.88) / teeth + j, am = (a0 + a1) / 2;
                // Each tooth points inward. Its length grows from 0.14 to 0.28 as the ring closes,
                // and rings alternate between the primary and secondary colours.
                p.tri(at(c, a0, radius, 0.03), at(c, a1, radius, 0.03), at(c, am, radius - 0.28 * (0.5 + ph * 0.5), 0.03), j % 2 == 0 ? l.primary : l.secondary, al);
            }
            p.band(c, radius - 0.04, radius + 0.06, l.secondary, al * 0.6f, 30);
        }
    }

    private static void coins(Pen p, VisitLook l, class_243 c, double age, float fade, double k, int q) {
        int n = q >= 2 ? 7 : 4; for (int i = 0; i < n; i++) {
            // Coins orbit evenly spaced. Their height swings between 0.35 and 0.8, plus k.
            double ang = age * 0.035 + i * Math.PI * 2 / n, rad = 1.1 * (1 + k * 1.3); double h = 0.35 + 0.45 * (0.5 + 0.5 * Math.sin(age * 0.06 + i * 2)) + k * 1.0;
            class_243 pos = at(c, ang, rad, h);
            // an upright coin spinning about the vertical
            double spin = age * 0.18 + i; class_243 d = new class_243(Math.cos(spin), 0, Math.sin(spin)), up = new class_243(0, 1, 0);
            float al = toF(0.85 * fade * (1 - k));
            // a fan of triangles for the face, with a smaller inner face on top
            class_243 prev = pos.method_1019(d.method_1021(0.10)); int seg = 10;
            for (int s = 1; s <= seg; s++) {
                double a = Math.PI * 2 * s / seg; class_243 nxt = pos.method_1019(d.method_1021(Math.cos(a) * 0.10)).method_1019(up.method_1021(Math.sin(a) * 0.10));
                p.tri(pos, prev, nxt, l.primary, al); // outer face
                // inner face, scaled toward the centre
                p.tri(pos, prev.method_1020(pos).method_1021(0.62).method_1019(pos), nxt.method_1020(pos).method_1021(0.62).method_1019(pos), l.core, al * 0.7f);
                prev = nxt;
            }
            // The sine only tops 0.9 for a short part of each cycle, so the white glint shows as a
            // brief flash.
            if (Math.sin(age * 0.2 + i * 3) > 0.9) p.glint(pos.method_1019(p.u(0.12)), 0.10, 0xFFFFFF, 0.8f * al);
        }
    }

    private static void glints(Pen p, VisitLook l, class_243 c, double age, float fade, double k, int q) {
        int n = q >= 2 ? 9 : 5; for (int i = 0; i < n; i++) {
            // tw is clamped at zero, so each sparkle is dark for at least half its cycle. Values
            // below 0.03 are skipped rather than drawn as invisible specks.
            double tw = Math.max(0, Math.sin(age * 0.12 + i * 1.7)); if (tw < 0.03) continue;
            // The position is fully hashed from i: the angle uses the full circle, the radius is
            // 0.3 to 1.4 and the height 0.2 to 1.6. Each sparkle always reappears in the same
            // place.
            class_243 pos = at(c, hash(i, 8) * 6.283185307179586, (0.3 + hash(i, 9) * 1.1) * (1 + k), 0.2 + hash(i, 10) * 1.4 + k * 1.2);
            float al = toF(tw * fade * (1 - k)); p.glint(pos, 0.16 * tw, l.core, 0.9f * al); p.halo(pos, 0.13 * tw, l.primary, 0.30f * al);
        }
        p.disc(c, 1.3, l.secondary, 0.10f * fade * toF(1 - k), 20);
    }

    private static void flames(Pen p, VisitLook l, class_243 c, double age, float fade, double k, int q) {
        int n = q >= 2 ? 8 : 4; for (int i = 0; i < n; i++) {
            // Even and odd flames drift in opposite directions. The base height is hashed per
            // flame, with a slight flicker.
            double ang = age * 0.03 * (i % 2 == 0 ? 1 : -1) + i * Math.PI * 2 / n; double h = 0.30 + 0.25 * hash(i, 17) + 0.05 * Math.sin(age * 0.3 + i) + k * 1.0;
            // The flame size pulses by ±12% around 0.12.
            double s = 0.12 * (1 + 0.12 * Math.sin(age * 0.45 + i * 3));
            class_243 pos = at(c, ang, 0.9 * (1 + k * 1.2), h); float al = toF(fade * (1 - k));
            p.halo(pos, 0.28, l.secondary, 0.12f * al);
            // outer flame and a brighter inner sliver, in the pen's up/right plane
            p.halo(pos, s * 0.8, l.core, 0.5f * al);
            // Both triangles are built from the pen's screen axes, so the flames face the camera
            // and point up the screen.
            p.tri(pos.method_1019(p.u(s * 1.9)), pos.method_1019(p.r(s * 0.55)), pos.method_1019(p.r(-s * 0.55)), l.primary, 0.75f * al);
            p.tri(pos.method_1019(p.u(s * 1.1)), pos.method_1019(p.r(s * 0.28)), pos.method_1019(p.r(-s * 0.28)), l.core, 0.85f * al);
        }
    }

    private static void feathers(Pen p, VisitLook l, class_243 c, double age, float fade, double k, int q) {
        int n = q >= 2 ? 8 : 4; for (int i = 0; i < n; i++) {
            double ph = ((age / 110.0) + (double) i / n) % 1.0, ang = i * 2.4 + age * 0.012, rad = 0.4 + 0.6 * hash(i, 18);
            // While k is 0, a feather falls from 2.7 to 0.1 over a 110-unit cycle. Once k is above
            // 0, every feather instead sits at 0.3 + 2.4k and rises with it.
            double h = k > 0 ? 0.3 + k * 2.4 : 2.6 * (1 - ph) + 0.1; // drift down, or rise once k is set
            // A slow horizontal sway of up to 0.25 on each axis is added after placing the feather
            // on its circle.
            class_243 pos = at(c, ang, rad * (1 + k), h).method_1031(Math.sin(age * 0.07 + i) * 0.25, 0, Math.cos(age * 0.06 + i) * 0.25);
            // a feather: a thin diamond along a turning direction, tumbling about it
            double rot = age * 0.05 + i, t = age * 0.04 + i; class_243 d = new class_243(Math.cos(rot), 0, Math.sin(rot));
            // perp turns about d over time, so the vane tumbles around its spine.
            class_243 perp = new class_243(-Math.sin(rot), 0, Math.cos(rot)).method_1021(Math.cos(t)).method_1031(0, Math.sin(t), 0);
            // Fades in and out over the first and last eighth of the cycle.
            float al = toF(0.85 * fade * Math.min(1, ph * 8) * Math.min(1, (1 - ph) * 8) * (1 - k));
            // Once k is above 0 the phase ramp is dropped, and alpha follows only the fade-out.
            if (k > 0) al = toF(0.85 * fade * (1 - k));
            // vane as a quad, spine as a thin ribbon
            class_243 tip1 = pos.method_1019(d.method_1021(0.12)), tip2 = pos.method_1020(d.method_1021(0.12));
            class_243 s1 = pos.method_1019(perp.method_1021(0.028)), s2 = pos.method_1020(perp.method_1021(0.028));
            // The corners go tip, side, tip, side around the diamond, so the quad outlines the
            // vane.
            p.quad(tip1, al, s1, al, tip2, al, s2, al, l.core);
            p.ribbon(tip1, tip2, 0.007, 0.007, l.secondary, al * 0.8f, al * 0.8f);
        }
        // a faint haze above
        p.halo(c.method_1031(0, 2.3, 0), 0.9, l.primary, 0.08f * fade * toF(1 - k));
    }

    private static void shards(Pen p, VisitLook l, class_243 c, double age, float fade, double k, int q) {
        int n = q >= 2 ? 8 : 4; for (int i = 0; i < n; i++) {
            // Even and odd shards orbit in opposite directions. The radius wobbles by ±0.2 and
            // grows with k.
            double ang = age * 0.04 * (i % 2 == 0 ? 1 : -1) + i * Math.PI * 2 / n, rad = (1 + 0.2 * Math.sin(age * 0.05 + i)) * (1 + k * 1.2);
            double h = 0.3 + 0.9 * hash(i, 19) + 0.1 * Math.sin(age * 0.09 + i) + k * 1.0;
            class_243 pos = at(c, ang, rad, h);
            // an octahedral shard spinning about the vertical
            double spin = age * 0.07 + i; class_243 d1 = new class_243(Math.cos(spin), 0, Math.sin(spin)).method_1021(0.065), d2 = new class_243(-Math.sin(spin), 0, Math.cos(spin)).method_1021(0.065);
            class_243 top = pos.method_1031(0, 0.15, 0), bot = pos.method_1031(0, -0.15, 0);
            // The four waist points in order around the square. Each consecutive pair makes one
            // face with the top or bottom point.
            class_243[] eq = {pos.method_1019(d1), pos.method_1019(d2), pos.method_1020(d1), pos.method_1020(d2)};
            float al = toF(fade * (1 - k));
            for (int e = 0; e < 4; e++) {
                // Eight faces in all: four upper and four lower, with alternating brightness so
                // the facets stay distinct as the shard spins.
                p.tri(top, eq[e], eq[(e + 1) % 4], l.core, 0.26f * al * (e % 2 == 0 ? 1f : 0.7f));
                p.tri(bot, eq[e], eq[(e + 1) % 4], l.secondary, 0.34f * al * (e % 2 == 0 ? 0.8f : 1f));
            }
            p.halo(pos, 0.20, l.primary, 0.10f * al);
        }
    }

    private static void motes(Pen p, VisitLook l, class_243 c, double age, float fade, double k, int q) {
        // Ten motes at high quality, five otherwise, each staggered by i/n on a 70-unit cycle.
        int n = q >= 2 ? 10 : 5; for (int i = 0; i < n; i++) { double ph = ((age / 70.0) + (double) i / n) % 1.0;
            // The angle advances with phase, so each mote spirals as it rises. The radius varies
            // per mote and widens with k.
            double ang = i * 2.4 + ph * 5.0, rad = (0.5 + 0.4 * Math.sin(ph * 3 + i)) * (1 + k * 1.3);
            // sin(pi*ph) fades each mote in and out over its climb to 2.3 above c.
            class_243 pos = at(c, ang, rad, 0.1 + ph * 2.2 * (1 + k)); float al = toF(Math.sin(Math.PI * ph) * fade * (1 - k));
            p.halo(pos, 0.08, l.primary, 0.5f * al); p.dot(pos, 0.011, l.core, 0.9f * al); }
        // The faint base disc that most motifs add under their elements.
        p.disc(c, 1.4, l.secondary, 0.09f * fade * toF(1 - k), 20);
    }
}
