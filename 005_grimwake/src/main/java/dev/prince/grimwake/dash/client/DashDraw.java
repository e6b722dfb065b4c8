/*
 * Turns effect primitives (rings, discs, flame tongues, ribbons, cubes, blobs, spheres) into
 * coloured four-vertex quads written to a vertex consumer through a shared 4x4 matrix. `begin`
 * must run first: it stores the consumer, matrix and camera position and derives the camera-facing
 * `right` and `up` axes that the billboard shapes use. Every shape ends in `quad`, which routes
 * its four corners through `vtx`; `vtx` subtracts the camera position from each corner, applies
 * the soft-layer brightness, and increments the `quads` counter. `tri` squeezes triangles into the
 * same quad path by repeating a vertex, and the static colour helpers pack and blend ARGB ints for
 * callers.
 */
package dev.prince.grimwake.dash.client;

import java.util.Random;

import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_3532;
import net.minecraft.class_4588;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Builds the effect quads into a vertex consumer. */
final class DashDraw {
    /**
     * Reading `Layers.GLOW` here initialises the nested class, which builds both layers once.
     */
    static final class_1921 GLOW = Layers.GLOW;
    static final class_1921 SOFT = Layers.SOFT;

    /** Position-colour quad layers; subclassing gives access to the render phases. */
    private static final class Layers extends class_1921 {
        /**
         * The constructor exists only so the subclass compiles; the layers themselves come from
         * the static factory calls below.
         */
        private Layers() {
            super("grimwake_dash", class_290.field_1576, class_293.class_5596.field_27382,
                    256, false, false, () -> {}, () -> {});
        }

        /**
         * Both layers use the same vertex format, draw mode and buffer size of 8192, and share
         * their last three phase settings. They differ only in the first two phases passed in,
         * `field_29429`/`field_21367` here versus `field_29442`/`field_21370` for `SOFT`.
         */
        static final class_1921 GLOW = method_24049("grimwake_dash_glow", class_290.field_1576,
                class_293.class_5596.field_27382, 8192, false, true,
                class_1921.class_4688.method_23598().method_34578(Layers.field_29429).method_23615(Layers.field_21367)
                        .method_23616(Layers.field_21350).method_23603(Layers.field_21345).method_23617(false));

        static final class_1921 SOFT = method_24049("grimwake_dash_soft", class_290.field_1576,
                class_293.class_5596.field_27382, 8192, false, true,
                class_1921.class_4688.method_23598().method_34578(Layers.field_29442).method_23615(Layers.field_21370)
                        .method_23616(Layers.field_21350).method_23603(Layers.field_21345).method_23617(false));
    }

    /**
     * Consumer, matrix and camera position are set by `begin` and read by every vertex written
     * afterwards.
     */
    class_4588 buf;
    Matrix4f mat;
    class_243 cam;
    /**
     * These default axes apply until `begin` replaces them with the camera's own.
     */
    class_243 right = new class_243(1, 0, 0), up = new class_243(0, 1, 0);
    /** Soft layer: {@link #light} scales the RGB of every vertex. */
    boolean soft;
    /**
     * Reset to 1 by `begin`; callers may change it between shapes to dim later vertices on the
     * soft layer.
     */
    float light = 1f;

    /** First person: strips fade out close to the camera. */
    boolean firstPerson;
    /**
     * Counts quads emitted, including triangles; `begin` does not reset it.
     */
    int quads;

    void begin(class_4588 v, Matrix4f matrix, class_243 camera, float yaw, float pitch,
               boolean softMode, boolean fp) {
        buf = v;
        mat = matrix;
        cam = camera;
        soft = softMode;
        firstPerson = fp;
        light = 1f;
        // Forward comes from yaw and pitch; right stays horizontal; up is right crossed with
        // forward. For yaw 0 and pitch 0, forward is (0,0,1), right is (-1,0,0), and up works out
        // to (0,1,0).
        double yr = Math.toRadians(yaw), pr = Math.toRadians(pitch);
        class_243 fwd = new class_243(-Math.sin(yr) * Math.cos(pr), -Math.sin(pr), Math.cos(yr) * Math.cos(pr));
        right = new class_243(-Math.cos(yr), 0, -Math.sin(yr));
        up = right.method_1036(fwd).method_1029();
    }

    /** Camera-fade keep factor for a world position: 1 outside first person,
     *  otherwise ramping from 0 at {@code near} to 1 at {@code far} blocks from the camera. */
    float camFade(class_243 p, double near, double far) {
        if (!firstPerson) return 1f;
        // The distance is normalised between `near` and `far`, then eased. For example, with near
        // 0.6, far 1.8 and d 1.2, x is 0.5 and the result is 0.5.
        double d = p.method_1022(cam);
        return smooth((d - near) / (far - near));
    }

    static int argb(float r, float g, float b, float a) {
        // Each channel is clamped to [0,1], scaled by 255 and truncated, so alpha 0.5 becomes 127;
        // alpha occupies the top byte.
        return (int) (class_3532.method_15363(a, 0, 1) * 255) << 24
                | (int) (class_3532.method_15363(r, 0, 1) * 255) << 16
                | (int) (class_3532.method_15363(g, 0, 1) * 255) << 8
                | (int) (class_3532.method_15363(b, 0, 1) * 255);
    }

    static int argb(float[] c, float a) {
        return argb(c[0], c[1], c[2], a);
    }

    static int mix(float[] a, float[] b, float t, float alpha) {
        // Clamping `t` stops overshoot past either endpoint colour.
        t = class_3532.method_15363(t, 0, 1);
        return argb(a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t, alpha);
    }

    static int ramp(float[][] rgb, float t, float alpha) {
        // `t` is spread across the gaps between stops. With three stops and t 0.75, t becomes 1.5,
        // i is 1, and the blend is halfway between stops 1 and 2. At t 1, i is capped at 1 with a
        // fraction of 1, which gives the last stop. At least two stops are required.
        t = class_3532.method_15363(t, 0, 1) * (rgb.length - 1);
        int i = Math.min(rgb.length - 2, (int) t);
        return mix(rgb[i], rgb[i + 1], t - i, alpha);
    }

    static float smooth(double x) {
        x = class_3532.method_15350(x, 0, 1);
        // This is the smoothstep curve 3x²−2x³ on the clamped input; for example, 0.25 maps to
        // 0.15625.
        return (float) (x * x * (3 - 2 * x));
    }

    static float easeOut(double x) {
        x = class_3532.method_15350(x, 0, 1);
        // This is a cubic ease-out: 0.5 maps to 0.875, so it rises fast and settles near 1.
        return (float) (1 - (1 - x) * (1 - x) * (1 - x));
    }

    /** A sharp attack and a long cooling tail — the shape of a flame lick. */
    static float lick(double t) {
        if (t <= 0 || t >= 1) return 0f;
        // The curve rises over the first 22% of `t` and falls over the remaining 78%. It peaks at
        // exactly 0.22; at t 0.61 the fall is half done, giving 0.5.
        return t < 0.22 ? smooth(t / 0.22) : 1f - smooth((t - 0.22) / 0.78);
    }

    private void vtx(class_243 p, int color) {
        // On the soft layer the brightness scales RGB only; alpha is passed through.
        float s = soft ? light : 1f;
        // Positions are sent relative to the camera. Colour channels are unpacked from ARGB and
        // their RGB is multiplied by `s`, so red 200 with light 0.5 becomes 100.
        buf.method_22918(mat, (float) (p.field_1352 - cam.field_1352), (float) (p.field_1351 - cam.field_1351),
                        (float) (p.field_1350 - cam.field_1350))
                .method_1336((int) (((color >> 16) & 0xFF) * s), (int) (((color >> 8) & 0xFF) * s),
                        (int) ((color & 0xFF) * s), color >>> 24).method_1344();
    }

    void quad(class_243 a, class_243 b, class_243 c, class_243 d, int ca, int cb, int cc, int cd) {
        vtx(a, ca);
        vtx(b, cb);
        vtx(c, cc);
        vtx(d, cd);
        // Every shape, triangles included, passes through here, so the counter reflects all
        // geometry.
        quads++;
    }

    void tri(class_243 a, class_243 b, class_243 c, int ca, int cb, int cc) {
        // The third vertex is repeated so a triangle fits the four-vertex quad path.
        quad(a, b, c, c, ca, cb, cc, cc);
    }

    /** Flat ring in the xz-plane at centre c. */
    void ring(class_243 c, double ri, double ro, int seg, int innerColor, int outerColor) {
        // Shapes with a negligible outer radius are skipped entirely.
        if (ro <= 0.01) return;
        // `shock` can pass a negative inner radius when its width exceeds twice the radius;
        // clamping to 0 turns that into a solid disc edge.
        ri = Math.max(0, ri);
        // Each of the `seg` slices covers 2π/seg radians; a `seg` of zero or less draws nothing.
        for (int s = 0; s < seg; s++) {
            double a0 = s * Math.PI * 2 / seg, a1 = (s + 1) * Math.PI * 2 / seg;
            double sn0 = Math.sin(a0), cs0 = Math.cos(a0), sn1 = Math.sin(a1), cs1 = Math.cos(a1);
            quad(c.method_1031(cs0 * ri, 0, sn0 * ri), c.method_1031(cs0 * ro, 0, sn0 * ro),
                    c.method_1031(cs1 * ro, 0, sn1 * ro), c.method_1031(cs1 * ri, 0, sn1 * ri),
                    innerColor, outerColor, outerColor, innerColor);
        }
    }

    /** A thin flat band: bright at {@code radius}, fading towards both edges. */
    void shock(class_243 c, double radius, double width, int seg, int bright, int clear) {
        // The two rings meet at `radius` with their colours swapped, so the brightest point sits
        // on that radius and fades out to each half-width edge.
        ring(c, radius - width * 0.5, radius, seg, clear, bright);
        ring(c, radius, radius + width * 0.5, seg, bright, clear);
    }

    /** Cylinder side wall. */
    void skirt(class_243 c, double r, double height, int seg, int bottomColor, int topColor) {
        for (int s = 0; s < seg; s++) {
            double a0 = s * Math.PI * 2 / seg, a1 = (s + 1) * Math.PI * 2 / seg;
            class_243 b0 = c.method_1031(Math.cos(a0) * r, 0, Math.sin(a0) * r);
            class_243 b1 = c.method_1031(Math.cos(a1) * r, 0, Math.sin(a1) * r);
            // Walls rise straight up in y by `height`, with the colour graded from bottom to top.
            quad(b0, b1, b1.method_1031(0, height, 0), b0.method_1031(0, height, 0), bottomColor, bottomColor,
                    topColor, topColor);
        }
    }

    /** Camera-facing disc (fan of triangles). */
    void disc(class_243 c, double r, int seg, int inner, int outer) {
        if (r <= 0.01) return;
        for (int s = 0; s < seg; s++) {
            double a0 = s * Math.PI * 2 / seg, a1 = (s + 1) * Math.PI * 2 / seg;
            // Points lie in the plane of `right` and `up`, so the disc faces the camera
            // orientation given to `begin`.
            class_243 p0 = c.method_1019(right.method_1021(Math.cos(a0) * r)).method_1019(up.method_1021(Math.sin(a0) * r));
            class_243 p1 = c.method_1019(right.method_1021(Math.cos(a1) * r)).method_1019(up.method_1021(Math.sin(a1) * r));
            tri(c, p0, p1, inner, outer, outer);
        }
    }

    /** Four camera-facing triangular rays from {@code c} on the diagonals — a glint sparkle. */
    void glint(class_243 c, double len, double halfWidth, int centerColor, int tipColor) {
        for (int i = 0; i < 4; i++) {
            // Rays point along the four 45° diagonals of the camera plane. `across` is the
            // in-plane perpendicular of `along`, giving each ray a base width of 2·halfWidth.
            double ang = i * Math.PI / 2 + Math.PI / 4, ca = Math.cos(ang), sa = Math.sin(ang);
            class_243 along = right.method_1021(ca).method_1019(up.method_1021(sa));
            class_243 across = right.method_1021(-sa).method_1019(up.method_1021(ca));
            tri(c.method_1019(across.method_1021(halfWidth)), c.method_1019(across.method_1021(-halfWidth)),
                    c.method_1019(along.method_1021(len)), centerColor, centerColor, tipColor);
        }
    }

    /** A single flame tongue: broad at the base, tapering to a swaying tip. */
    void tongue(class_243 base, double h, double w, double sway, int baseColor, int midColor, int tipColor) {
        if (h <= 0.02 || w <= 0.005) return;
        class_243 toCam = cam.method_1020(base);
        // (z, 0, −x) is horizontal and perpendicular to the horizontal camera direction, so the
        // tongue turns to face the camera while staying upright.
        class_243 side = new class_243(toCam.field_1350, 0, -toCam.field_1352);
        // When the camera is directly above or below the base, the side vector vanishes and the x
        // axis is used instead.
        side = side.method_1027() < 1.0e-6 ? new class_243(1, 0, 0) : side.method_1029();
        class_243 lean = side.method_1021(sway);
        class_243 l0 = base.method_1019(side.method_1021(-w * 0.5)), r0 = base.method_1019(side.method_1021(w * 0.5));
        // The shoulder sits at 45% height, carries half the sway and narrows to 76% of the base
        // width; the tip takes the full sway.
        class_243 l1 = base.method_1031(0, h * 0.45, 0).method_1019(lean.method_1021(0.5))
                .method_1019(side.method_1021(-w * 0.38));
        class_243 r1 = base.method_1031(0, h * 0.45, 0).method_1019(lean.method_1021(0.5))
                .method_1019(side.method_1021(w * 0.38));
        class_243 tip = base.method_1031(0, h, 0).method_1019(lean);
        quad(l0, r0, r1, l1, baseColor, baseColor, midColor, midColor);
        tri(l1, r1, tip, midColor, midColor, tipColor);
    }

    /** Camera-facing spike from {@code tip} along {@code dir}: a short tapering
     *  quad base followed by a pointed triangle. */
    void spike(class_243 tip, class_243 dir, double len, double w, int baseColor, int tipColor) {
        class_243 toCam = cam.method_1020(tip);
        // The cross product of `dir` and the camera direction gives a width axis facing the
        // camera. When `dir` points straight at the camera the product vanishes, and `right` is
        // used instead.
        class_243 side = dir.method_1036(toCam);
        side = side.method_1027() < 1.0e-6 ? this.right : side.method_1029();
        class_243 l = tip.method_1019(side.method_1021(w * 0.5)), r = tip.method_1019(side.method_1021(-w * 0.5));
        // The quad runs from the start point to 30% along `dir`, narrowing to 64% width; the
        // triangle then closes at the full length.
        class_243 bc = tip.method_1019(dir.method_1021(len * 0.3));
        class_243 bl = bc.method_1019(side.method_1021(w * 0.32)), br = bc.method_1019(side.method_1021(-w * 0.32));
        quad(r, l, bl, br, baseColor, baseColor, baseColor, baseColor);
        tri(br, bl, tip.method_1019(dir.method_1021(len)), baseColor, baseColor, tipColor);
    }

    /** Ribbon along a polyline with per-joint width and colour. {@code flat}
     *  widens in the xz-plane (ground trails); otherwise camera-facing. */
    void strip(class_243[] pts, int n, double[] w, int[] cols, boolean flat) {
        // A ribbon needs at least two joints. The arrays must hold at least `n` entries, and `n`
        // joints yield n−1 quads.
        if (n < 2) return;
        class_243 pl = null, pr = null;
        int pc = 0;
        for (int i = 0; i < n; i++) {
            // End joints use one-sided differences and inner joints use central differences, which
            // keeps widths smooth through bends.
            class_243 tan = i == 0 ? pts[1].method_1020(pts[0]) : i == n - 1 ? pts[n - 1].method_1020(pts[n - 2])
                    : pts[i + 1].method_1020(pts[i - 1]);
            // Flat ribbons take the horizontal perpendicular of the tangent; the others take the
            // tangent crossed with the direction to the camera.
            class_243 side = flat ? new class_243(-tan.field_1350, 0, tan.field_1352)
                    : tan.method_1036(cam.method_1020(pts[i]));
            side = side.method_1027() < 1.0e-8 ? (flat ? new class_243(1, 0, 0) : this.right) : side.method_1029();
            class_243 l = pts[i].method_1019(side.method_1021(w[i] * 0.5)),
                    r = pts[i].method_1019(side.method_1021(-w[i] * 0.5));
            int c = cols[i];
            if (firstPerson) {
                float fade = camFade(pts[i], 0.6, 1.8);
                // Only alpha fades, while RGB is kept; for example, alpha 200 with fade 0.5
                // becomes 100.
                if (fade < 1f) c = (((int) ((c >>> 24) * fade)) << 24) | (c & 0x00FFFFFF);
            }
            // Each joint after the first closes a quad against the previous joint's edge pair and
            // colour.
            if (pl != null) quad(pl, pr, r, l, pc, pc, c, c);
            pl = l;
            pr = r;
            pc = c;
        }
    }

    /**
     * Each row lists four corner indices into the vertex array that `cube` builds.
     */
    private static final int[][] CUBE = {{0, 2, 6, 4}, {1, 5, 7, 3}, {0, 4, 5, 1},
            {2, 3, 7, 6}, {0, 1, 3, 2}, {4, 6, 7, 5}};
    private static final float[] FACE = {0.78f, 0.86f, 0.62f, 1.0f, 0.82f, 0.9f};

    /** Rotated cube with a fixed shade per face. */
    void cube(class_243 c, double half, Quaternionf rot, float[] rgb, float a) {
        class_243[] v = new class_243[8];
        for (int i = 0; i < 8; i++) {
            Vector3f p = new Vector3f(
                    (i & 1) != 0 ? 1f : -1f, (i & 2) != 0 ? 1f : -1f, (i & 4) != 0 ? 1f : -1f)
                    .mul((float) half);
            rot.transform(p);
            v[i] = c.method_1031(p.x, p.y, p.z);
        }
        for (int f = 0; f < 6; f++) {
            float s = FACE[f];
            // Each face's RGB is multiplied by its `FACE` entry, so faces shade differently at the
            // same alpha.
            int col = argb(rgb[0] * s, rgb[1] * s, rgb[2] * s, a);
            int[] q = CUBE[f];
            quad(v[q[0]], v[q[1]], v[q[2]], v[q[3]], col, col, col, col);
        }
    }

    /** Rotated shard triangle. */
    void shard(class_243 c, double s, Quaternionf roll, int col) {
        // The triangle is built in the local xy plane around the centre and then rotated by
        // `roll`.
        Vector3f a = new Vector3f(0, (float) s, 0);
        Vector3f b = new Vector3f((float) (s * 0.8), (float) (-s * 0.5), 0);
        Vector3f cc = new Vector3f((float) (-s * 0.6), (float) (-s * 0.6), 0);
        roll.transform(a);
        roll.transform(b);
        roll.transform(cc);
        tri(c.method_1031(a.x, a.y, a.z), c.method_1031(b.x, b.y, b.z), c.method_1031(cc.x, cc.y, cc.z), col, col, col);
    }

    /** Irregular molten blob (fan around a jagged outline). */
    void blob(class_243 c, double r, int seg, long seed, int centerColor, int rimColor) {
        if (r <= 0.01) return;
        // Seeding makes the same seed yield the same outline on every frame.
        Random rnd = new Random(seed);
        double[] k = new double[seg];
        double p1 = rnd.nextDouble() * 6.28, p2 = rnd.nextDouble() * 6.28;
        for (int i = 0; i < seg; i++) {
            double a = i * Math.PI * 2 / seg;
            // The radius factor is 1 plus two sine waves (amplitudes 0.16 and 0.1) plus uniform
            // noise of ±0.07, so it stays between 0.67 and 1.33.
            k[i] = 1 + 0.16 * Math.sin(a * 3 + p1) + 0.1 * Math.sin(a * 5 + p2) + (rnd.nextDouble() - 0.5) * 0.14;
        }
        for (int i = 0; i < seg; i++) {
            // Wrapping `j` closes the last slice back onto the first radius.
            int j = (i + 1) % seg;
            double a0 = i * Math.PI * 2 / seg, a1 = (i + 1) * Math.PI * 2 / seg;
            tri(c, c.method_1031(Math.cos(a0) * r * k[i], 0, Math.sin(a0) * r * k[i]),
                    c.method_1031(Math.cos(a1) * r * k[j], 0, Math.sin(a1) * r * k[j]), centerColor, rimColor, rimColor);
        }
    }

    /** Camera-facing square sprite (spark). */
    void mote(class_243 c, double s, int col) {
        // The sprite's corners sit at ±s along `right` and `up`, giving a square of side 2s.
        quad(c.method_1019(right.method_1021(-s)).method_1019(up.method_1021(-s)),
                c.method_1019(right.method_1021(s)).method_1019(up.method_1021(-s)),
                c.method_1019(right.method_1021(s)).method_1019(up.method_1021(s)),
                c.method_1019(right.method_1021(-s)).method_1019(up.method_1021(s)), col, col, col, col);
    }

    /** Translucent sphere with a fresnel-style rim: patches facing the camera get
     *  {@code alphaBase}, oblique ones add up to {@code alphaRim}. {@code fade}
     *  scales the resulting alpha. */
    void dome(class_243 c, double r, int rings, int seg, float[] rgb, float alphaBase, float alphaRim, float fade) {
        // The `seg`+1 columns repeat the first column at 2π, which closes the seam without index
        // wrapping.
        class_243[][] p = new class_243[rings + 1][seg + 1];
        int[][] col = new int[rings + 1][seg + 1];
        for (int i = 0; i <= rings; i++) {
            // Rings run from the top pole at θ 0 (y = +r) down to the bottom pole at θ π.
            double th = Math.PI * i / rings;
            double cy = Math.cos(th), sy = Math.sin(th);
            for (int s = 0; s <= seg; s++) {
                double ph = Math.PI * 2 * s / seg;
                class_243 n = new class_243(sy * Math.cos(ph), cy, sy * Math.sin(ph));
                p[i][s] = c.method_1019(n.method_1021(r));
                // Camera-facing patches keep the base alpha; oblique ones add the rim.
                class_243 v = cam.method_1020(p[i][s]);
                double face = v.method_1027() < 1.0e-6 ? 1.0 : Math.abs(n.method_1026(v.method_1029()));
                // For example, with base 0.1 and rim 0.6, a facing patch stays at 0.1, a patch
                // with face 0.5 gets 0.25, and an edge patch gets 0.7; the result is then scaled
                // by `fade` and clamped in `argb`.
                double a = alphaBase + alphaRim * (1.0 - face) * (1.0 - face);
                col[i][s] = argb(rgb, (float) (a * fade));
            }
        }
        for (int i = 0; i < rings; i++)
            for (int s = 0; s < seg; s++)
                quad(p[i][s], p[i][s + 1], p[i + 1][s + 1], p[i + 1][s],
                        col[i][s], col[i][s + 1], col[i + 1][s + 1], col[i + 1][s]);
    }
}
