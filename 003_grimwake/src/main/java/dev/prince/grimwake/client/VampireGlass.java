/*
 * Provides the drawing and geometry helpers for flat 2D shapes. Colours are packed ARGB ints.
 * Polygons are flat float arrays of x,y pairs, closed implicitly from the last vertex back to the
 * first. Every primitive writes vertices through a Sink in groups of four, and triangles repeat
 * their last vertex, so all output can be drawn as quads. A Sink either forwards each vertex at
 * once under a matrix (Live) or stores it in a Mesh to be replayed later. The clipping helpers and
 * the seeded Rng feed voronoi, which cuts a convex outline into jittered cells, and glint walks an
 * outline's perimeter to draw a fading highlight.
 */
package dev.prince.grimwake.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_4588;

import org.joml.Matrix4f;

/**
 * Flat geometry helpers: colour packing, polygon clipping, a bounded Voronoi
 * subdivision and primitives that emit everything as four-vertex quads.
 */
final class VampireGlass {
    private VampireGlass() {}

    // ---------------------------------------------------------------------
    // colour atoms
    // ---------------------------------------------------------------------

    static final int WHITE = 0xFFFFFFFF;
    static final int BLACK = 0xFF000000;

    /**
     * ORs in a full alpha byte, so rgb(0x336699) gives 0xFF336699; any alpha bits already in hex
     * are kept, but the top byte ends up 0xFF either way.
     */
    static int rgb(int hex) {
        return 0xFF000000 | hex;
    }

    /**
     * Clamps alpha to 0..255 and replaces the top byte of hex, so argb(300, 0x12345678) gives
     * 0xFF345678.
     */
    static int argb(int a, int hex) {
        a = Math.max(0, Math.min(255, a));
        return (a << 24) | (hex & 0x00FFFFFF);
    }

    /**
     * Replaces c's alpha with a rather than scaling it; glint does its own scaling by multiplying
     * the old alpha first.
     */
    static int alpha(int c, int a) {
        return argb(a, c);
    }

    /**
     * Interpolates all four channels, alpha included, each rounded separately; mix(0xFF000000,
     * 0xFFFFFFFF, 0.5) gives 127.5 per colour channel, which rounds to 0xFF808080.
     */
    static int mix(int a, int b, float t) {
        t = Math.max(0.0F, Math.min(1.0F, t));
        int aa = a >>> 24;
        int ar = (a >> 16) & 255;
        int ag = (a >> 8) & 255;
        int ab = a & 255;
        int ba = b >>> 24;
        int br = (b >> 16) & 255;
        int bg = (b >> 8) & 255;
        int bb = b & 255;
        return Math.round(aa + (ba - aa) * t) << 24
                | Math.round(ar + (br - ar) * t) << 16
                | Math.round(ag + (bg - ag) * t) << 8
                | Math.round(ab + (bb - ab) * t);
    }

    // ---------------------------------------------------------------------
    // randomness: mulberry32, seeded so a layout is reproducible
    // ---------------------------------------------------------------------

    static final class Rng {
        /**
         * Wraps on overflow as plain 32-bit int arithmetic, which the mixing steps rely on; the
         * same seed always yields the same sequence.
         */
        private int state;

        Rng(int seed) {
            state = seed;
        }

        /**
         * Takes the final 32 bits as unsigned and divides by 2^32 for a value in [0, 1). The cast
         * to float can round values just under 1 up to 1.0.
         */
        float next() {
            state += 0x6D2B79F5;
            int t = (state ^ state >>> 15) * (1 | state);
            t = t + (t ^ t >>> 7) * (61 | t) ^ t;
            return (float) (((t ^ t >>> 14) & 0xFFFFFFFFL) / 4294967296.0);
        }

        /**
         * The min keeps the index in range when next() has rounded up to 1.0. An empty array gives
         * index -1 and throws.
         */
        int pick(int[] from) {
            return from[Math.min(from.length - 1, (int) (next() * from.length))];
        }
    }

    // ---------------------------------------------------------------------
    // the geometry sink: either live emission or a recorded mesh that can be
    // replayed later.
    // ---------------------------------------------------------------------

    interface Sink {
        /**
         * One vertex: position plus packed ARGB colour.
         */
        void v(float x, float y, float z, int color);
    }

    /** Emits straight into a buffer under the draw's matrix. */
    static final class Live implements Sink {
        class_4588 out;
        Matrix4f m;

        /**
         * Rebinds this reusable instance to a new output and matrix and returns it for chaining;
         * it must be called before v.
         */
        Live set(class_4588 out, Matrix4f m) {
            this.out = out;
            this.m = m;
            return this;
        }

        @Override
        public void v(float x, float y, float z, int c) {
            // Splits the ARGB int into red, green, blue and alpha bytes in that order for the
            // colour call.
            out.method_22918(m, x, y, z)
                    .method_1336((c >> 16) & 255, (c >> 8) & 255, c & 255, c >>> 24)
                    .method_1344();
        }
    }

    /** Records emission so it can be replayed at any time. */
    static final class Mesh implements Sink {
        /**
         * Holds three floats per vertex, so p.length stays three times c.length and 4096 vertices
         * fit before growing.
         */
        float[] p = new float[12288];
        int[] c = new int[4096];
        /**
         * Number of vertices recorded; draw replays exactly this many.
         */
        int n;

        @Override
        public void v(float x, float y, float z, int col) {
            // Grows both arrays together by doubling when c is full, which keeps p large enough
            // for index 3*n+2.
            if (n == c.length) {
                p = Arrays.copyOf(p, p.length * 2);
                c = Arrays.copyOf(c, c.length * 2);
            }
            p[3 * n] = x;
            p[3 * n + 1] = y;
            p[3 * n + 2] = z;
            c[n++] = col;
        }

        /**
         * Replays the stored vertices in order under a matrix given at draw time, so one recording
         * can be drawn under different poses; the recording is left intact.
         */
        void draw(class_4588 out, Matrix4f m) {
            for (int i = 0; i < n; i++) {
                int col = c[i];
                out.method_22918(m, p[3 * i], p[3 * i + 1], p[3 * i + 2])
                        .method_1336((col >> 16) & 255, (col >> 8) & 255, col & 255, col >>> 24)
                        .method_1344();
            }
        }

        /**
         * Exact only because every primitive writes a multiple of four vertices.
         */
        int quads() {
            return n / 4;
        }
    }

    // ---------------------------------------------------------------------
    // primitives: every one writes four vertices per quad; triangles repeat
    // their last vertex
    // ---------------------------------------------------------------------

    /** Colour as a function of a planar position. */
    interface Shade {
        int at(float u, float v);
    }

    /**
     * The repeated c vertex fills the fourth slot of the quad and collapses it into a triangle.
     */
    static void tri(Sink s, float ax, float ay, float bx, float by, float cx, float cy, float z, int ca, int cb, int cc) {
        s.v(ax, ay, z, ca);
        s.v(bx, by, z, cb);
        s.v(cx, cy, z, cc);
        s.v(cx, cy, z, cc);
    }

    /**
     * Vertices should go around the perimeter in order; a crossing order would draw a bow-tie.
     */
    static void quad(Sink s, float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy, float z, int c) {
        s.v(ax, ay, z, c);
        s.v(bx, by, z, c);
        s.v(cx, cy, z, c);
        s.v(dx, dy, z, c);
    }

    /**
     * Emits corners in the order (x0,y0), (x1,y0), (x1,y1), (x0,y1).
     */
    static void box(Sink s, float x0, float y0, float x1, float y1, float z, int c) {
        quad(s, x0, y0, x1, y0, x1, y1, x0, y1, z, c);
    }

    /** Fills a convex or star-shaped polygon from its first vertex. */
    static void fill(Sink s, float[] p, float z, int c) {
        // Fans from vertex 0, giving n-2 triangles; a rect's four corners give (0,1,2) and
        // (0,2,3), and fewer than three vertices emit nothing.
        int n = p.length / 2;
        for (int i = 1; i + 1 < n; i++) {
            tri(s, p[0], p[1], p[2 * i], p[2 * i + 1], p[2 * i + 2], p[2 * i + 3], z, c, c, c);
        }
    }

    /** Fills a polygon from its centroid, sampling colour per vertex. */
    static void fill(Sink s, float[] p, float z, Shade sh) {
        // Uses the vertex average as the hub and draws one triangle per edge, so a quad gives four
        // triangles. Colours are sampled at the hub and at each vertex.
        float[] m = centroid(p);
        int cm = sh.at(m[0], m[1]);
        int n = p.length / 2;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            tri(s, m[0], m[1],
                    p[2 * i], p[2 * i + 1], p[2 * j], p[2 * j + 1], z,
                    cm, sh.at(p[2 * i], p[2 * i + 1]), sh.at(p[2 * j], p[2 * j + 1]));
        }
    }

    /**
     * Draws a segment as a quad of width {@code w}, square-capped, with one
     * colour at each end.
     */
    static void line(Sink s, float ax, float ay, float bx, float by, float w, float z, int ca, int cb) {
        float dx = bx - ax;
        float dy = by - ay;
        // Zero-length segments emit nothing, which also avoids dividing by zero below.
        float l = (float) Math.hypot(dx, dy);
        if (l < 1.0e-6F) {
            return;
        }
        // Half-width step along the segment, rotated a quarter turn below to get the side offset.
        float ux = dx / l * w / 2.0F;
        float uy = dy / l * w / 2.0F;
        float nx = -uy;
        float ny = ux;
        // Pushes both ends out by half the width to make the square caps. Example: (0,0) to (10,0)
        // with w=2 gives corners (-1,1), (-1,-1), (11,-1), (11,1).
        ax -= ux;
        ay -= uy;
        bx += ux;
        by += uy;
        s.v(ax + nx, ay + ny, z, ca);
        s.v(ax - nx, ay - ny, z, ca);
        s.v(bx - nx, by - ny, z, cb);
        s.v(bx + nx, by + ny, z, cb);
    }

    /**
     * Draws one capped segment per edge, including the closing edge, so the caps overlap at each
     * corner.
     */
    static void outline(Sink s, float[] p, float w, float z, int c) {
        int n = p.length / 2;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            line(s, p[2 * i], p[2 * i + 1], p[2 * j], p[2 * j + 1], w, z, c, c);
        }
    }

    /**
     * An annular sector from r0 to r1 over angles {@code a0..a1} (radians), the
     * inner rim carrying {@code ci} and the outer {@code co}.
     */
    static void ring(Sink s, float cx, float cy, float r0, float r1, double a0, double a1, int seg, float z, int ci, int co) {
        // Emits one quad per step from a0 to a1, so seg of zero or less draws nothing and a1 below
        // a0 sweeps backwards.
        for (int i = 0; i < seg; i++) {
            double t0 = a0 + (a1 - a0) * i / seg;
            double t1 = a0 + (a1 - a0) * (i + 1) / seg;
            float c0 = (float) Math.cos(t0);
            float s0 = (float) Math.sin(t0);
            float c1 = (float) Math.cos(t1);
            float s1 = (float) Math.sin(t1);
            s.v(cx + c0 * r0, cy + s0 * r0, z, ci);
            s.v(cx + c0 * r1, cy + s0 * r1, z, co);
            s.v(cx + c1 * r1, cy + s1 * r1, z, co);
            s.v(cx + c1 * r0, cy + s1 * r0, z, ci);
        }
    }

    /** A disc with a radial gradient: centre {@code cc}, rim {@code ce}. */
    static void disc(Sink s, float cx, float cy, float r, int seg, float z, int cc, int ce) {
        // Emits seg triangles, each padded to a quad, with the centre vertex carrying cc.
        for (int i = 0; i < seg; i++) {
            double t0 = 2.0 * Math.PI * i / seg;
            double t1 = 2.0 * Math.PI * (i + 1) / seg;
            tri(s, cx, cy,
                    cx + (float) Math.cos(t0) * r, cy + (float) Math.sin(t0) * r,
                    cx + (float) Math.cos(t1) * r, cy + (float) Math.sin(t1) * r,
                    z, cc, ce, ce);
        }
    }

    /** A spiral of {@code turns} revolutions growing from the centre out to radius {@code r}, drawn with width {@code w}. */
    static void spiral(Sink s, float cx, float cy, float r, float turns, int c, float w, float a0, float z) {
        // Uses about 14 segments per turn and at least 8: turns=2 gives 28, while turns=0.3 gives
        // round(4.2)=4, raised to 8. The radius grows linearly from 0 at the centre.
        int n = Math.max(8, Math.round(14 * turns));
        float px = cx;
        float py = cy;
        for (int i = 1; i <= n; i++) {
            float t = (float) i / n;
            double ang = a0 + t * turns * 2.0 * Math.PI;
            float rr = r * t;
            float x = cx + (float) Math.cos(ang) * rr;
            float y = cy + (float) Math.sin(ang) * rr;
            line(s, px, py, x, y, w, z, c, c);
            px = x;
            py = y;
        }
    }

    // ---------------------------------------------------------------------
    // polygon algebra
    // ---------------------------------------------------------------------

    static float[] rect(float x0, float y0, float x1, float y1) {
        // Corners in the same order as box, giving positive area from area() when x1>x0 and y1>y0.
        return new float[]{x0, y0, x1, y0, x1, y1, x0, y1};
    }

    /** Sutherland–Hodgman. Half-plane kept is {@code a*x + b*y + c <= 0}. */
    static float[] clipHalf(float[] poly, float a, float b, float c) {
        // For each edge p to q, it keeps p if p is inside, and adds the crossing point if p and q
        // lie on opposite sides. Points with f exactly 0 count as inside. The result can have
        // fewer than three vertices, or none.
        ArrayList<float[]> out = new ArrayList<>();
        int n = poly.length / 2;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            float px = poly[2 * i];
            float py = poly[2 * i + 1];
            float qx = poly[2 * j];
            float qy = poly[2 * j + 1];
            float fp = a * px + b * py + c;
            float fq = a * qx + b * qy + c;
            if (fp <= 0.0F) {
                out.add(new float[]{px, py});
            }
            if ((fp <= 0.0F) != (fq <= 0.0F)) {
                // Fraction along the edge where f reaches 0; fp=-1 and fq=3 give t=0.25.
                float t = fp / (fp - fq);
                out.add(new float[]{px + (qx - px) * t, py + (qy - py) * t});
            }
        }
        return flat(out);
    }

    static float[] clipConvex(float[] poly, float[] clip) {
        // The sign of the area gives the winding; a zero-area clip is treated as positive.
        float s = Math.signum(area(clip));
        if (s == 0.0F) {
            s = 1.0F;
        }
        float[] out = poly;
        int n = clip.length / 2;
        // Stops once the result has two vertices or fewer, since nothing remains to clip.
        for (int i = 0; i < n && out.length > 4; i++) {
            int j = (i + 1) % n;
            float ax = clip[2 * i];
            float ay = clip[2 * i + 1];
            float bx = clip[2 * j];
            float by = clip[2 * j + 1];
            // The edge direction rotated left and multiplied by the winding sign, so it points
            // into the clip polygon. The half-plane passed on keeps points whose offset from
            // (ax,ay) has a non-negative dot product with it. This is only correct for a convex
            // clip.
            float nx = -(by - ay) * s;
            float ny = (bx - ax) * s;
            out = clipHalf(out, -nx, -ny, nx * ax + ny * ay);
        }
        return out;
    }

    /**
     * Moves each vertex d units straight toward the vertex average, which is not a parallel edge
     * offset. A negative d pushes vertices outward, and a d larger than a vertex's distance
     * carries it past the centre.
     */
    static float[] inset(float[] p, float d) {
        float[] c = centroid(p);
        float[] o = new float[p.length];
        for (int i = 0; i < p.length; i += 2) {
            float dx = p[i] - c[0];
            float dy = p[i + 1] - c[1];
            float l = (float) Math.hypot(dx, dy);
            // A vertex lying on the centre has dx=dy=0, so setting l to 1 leaves it in place
            // instead of dividing by zero.
            if (l == 0.0F) {
                l = 1.0F;
            }
            o[i] = p[i] - dx / l * d;
            o[i + 1] = p[i + 1] - dy / l * d;
        }
        return o;
    }

    static float[] flat(List<float[]> pts) {
        float[] o = new float[pts.size() * 2];
        for (int i = 0; i < pts.size(); i++) {
            o[2 * i] = pts.get(i)[0];
            o[2 * i + 1] = pts.get(i)[1];
        }
        return o;
    }

    /**
     * The mean of the vertices, not the area centroid; an empty array gives 0/0, which is NaN.
     */
    static float[] centroid(float[] p) {
        float x = 0.0F;
        float y = 0.0F;
        int n = p.length / 2;
        for (int i = 0; i < p.length; i += 2) {
            x += p[i];
            y += p[i + 1];
        }
        return new float[]{x / n, y / n};
    }

    /**
     * Shoelace formula, positive for counter-clockwise order with y up; rect(0,0,2,1) gives 2.
     */
    static float area(float[] p) {
        float s = 0.0F;
        int n = p.length / 2;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            s += p[2 * i] * p[2 * j + 1] - p[2 * j] * p[2 * i + 1];
        }
        return s / 2.0F;
    }

    /**
     * Returns {minX, minY, maxX, maxY}; an empty polygon returns the ±1e9 sentinels unchanged.
     */
    static float[] bbox(float[] p) {
        float a = 1.0e9F;
        float b = 1.0e9F;
        float c = -1.0e9F;
        float d = -1.0e9F;
        for (int i = 0; i < p.length; i += 2) {
            a = Math.min(a, p[i]);
            b = Math.min(b, p[i + 1]);
            c = Math.max(c, p[i]);
            d = Math.max(d, p[i + 1]);
        }
        return new float[]{a, b, c, d};
    }

    // ---------------------------------------------------------------------
    // outline shapes, each returned as one closed polygon
    // ---------------------------------------------------------------------

    /** A rounded rectangle with corner radius {@code r}. */
    static float[] rrect(float x0, float y0, float x1, float y1, float r) {
        // Each row holds a corner arc's centre and start angle, beginning top-right at angle 0 and
        // going counter-clockwise. Each arc adds 6 points over a quarter turn, 24 in all, and
        // straight edges join neighbouring arcs. With r=0 each corner repeats one point six times.
        float[][] c = {{x1 - r, y1 - r, 0.0F}, {x0 + r, y1 - r, (float) (Math.PI / 2)},
                {x0 + r, y0 + r, (float) Math.PI}, {x1 - r, y0 + r, (float) (3 * Math.PI / 2)}};
        ArrayList<float[]> o = new ArrayList<>();
        for (float[] k : c) {
            for (int i = 0; i <= 5; i++) {
                double t = k[2] + (i / 5.0) * Math.PI / 2;
                o.add(new float[]{(float) (k[0] + Math.cos(t) * r), (float) (k[1] + Math.sin(t) * r)});
            }
        }
        return flat(o);
    }

    /** A lancet outline: the two base corners, then the pointed arch on top. */
    static float[] lancet(float xc, float y0, float ys, float a, float h, float u) {
        // The order runs base-left, base-right, up the right arc to the apex and down to (xc-a,
        // ys), then closes back to base-left.
        ArrayList<float[]> pts = new ArrayList<>();
        pts.add(new float[]{xc - a, y0});
        pts.add(new float[]{xc + a, y0});
        pts.addAll(archTop(xc, ys, a, h, u, 12));
        return flat(pts);
    }

    /** A pointed arch from (xc + a, ys) over the apex (xc, ys + h) to (xc - a, ys), {@code n} segments per side. */
    static List<float[]> archTop(float xc, float ys, float a, float h, float u, int n) {
        // The right arc is centred at (xc-u, ys-v) and must pass through both (xc+a, ys) and the
        // apex (xc, ys+h). Equating the two squared distances gives this v, so h must be non-zero.
        // Example: a=1, h=2, u=0 gives v=-0.75 and radius 1.25.
        double v = (a * a + 2.0F * a * u - h * h) / (2.0F * h);
        double radius = Math.hypot(a + u, v);
        // t1 and t2 are the angles from the right centre to the base point and the apex. p1 and p2
        // are the mirrored angles from the left centre at (xc+u, ys-v).
        double t1 = Math.atan2(v, a + u);
        double t2 = Math.atan2(h + v, u);
        double p1 = Math.atan2(h + v, -u);
        double p2 = Math.PI - t1;
        ArrayList<float[]> o = new ArrayList<>();
        for (int i = 0; i <= n; i++) {
            double t = t1 + (t2 - t1) * i / n;
            o.add(new float[]{(float) (xc - u + radius * Math.cos(t)), (float) (ys - v + radius * Math.sin(t))});
        }
        // Starts at i=1 so the apex is not added twice, giving 2n+1 points in all.
        for (int i = 1; i <= n; i++) {
            double t = p1 + (p2 - p1) * i / n;
            o.add(new float[]{(float) (xc + u + radius * Math.cos(t)), (float) (ys - v + radius * Math.sin(t))});
        }
        return o;
    }

    // ---------------------------------------------------------------------
    // planar subdivision
    // ---------------------------------------------------------------------

    static float perimeter(float[] p) {
        // Includes the closing edge from the last vertex back to the first.
        float l = 0.0F;
        int n = p.length / 2;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            l += (float) Math.hypot(p[2 * j] - p[2 * i], p[2 * j + 1] - p[2 * i + 1]);
        }
        return l;
    }

    /**
     * Jittered-grid Voronoi cells clipped to the convex polygon {@code clip}.
     * Each cell is cut by the perpendicular bisectors towards sites within
     * three cells; empty and dust-sized cells are dropped.
     */
    static List<float[]> voronoi(float[] clip, int n, int seed, float jit) {
        float[] bb = bbox(clip);
        float x0 = bb[0];
        float y0 = bb[1];
        float x1 = bb[2];
        float y1 = bb[3];
        float w = x1 - x0;
        float h = y1 - y0;
        // Square size giving about n squares over the bounding box. w=100, h=50, n=50 gives
        // cell=10, and with one padding ring that makes 7 rows by 12 columns, or 84 sites.
        float cell = (float) Math.sqrt(w * h / n);
        Rng rng = new Rng(seed);
        ArrayList<float[]> pts = new ArrayList<>();
        for (int j = -1; j <= Math.ceil(h / cell); j++) {
            for (int i = -1; i <= Math.ceil(w / cell); i++) {
                // Each site sits within ±jit/2 cells of its square's centre, and jit=0 gives a
                // regular grid. Drawing x then y for every square fixes the layout for a given
                // seed.
                pts.add(new float[]{
                        x0 + (i + 0.5F + (rng.next() - 0.5F) * jit) * cell,
                        y0 + (j + 0.5F + (rng.next() - 0.5F) * jit) * cell});
            }
        }
        ArrayList<float[]> cells = new ArrayList<>();
        // Each cell starts as the bounding box padded by one cell, then shrinks.
        float[] box = rect(x0 - cell, y0 - cell, x1 + cell, y1 + cell);
        for (int i = 0; i < pts.size(); i++) {
            float[] P = pts.get(i);
            // Sites well outside the box only act as neighbours. With jit up to 1, every box point
            // has a site in its own grid square within one cell diagonal, so sites farther out own
            // none of the box.
            double reach = cell * Math.sqrt(2.0);
            if (P[0] < x0 - reach || P[0] > x1 + reach
                    || P[1] < y0 - reach || P[1] > y1 + reach) {
                continue;
            }
            float[] c = box;
            for (int j = 0; j < pts.size() && c.length > 4; j++) {
                if (i == j) {
                    continue;
                }
                float[] Q = pts.get(j);
                // Only sites within three cells on both axes take part in the cut.
                if (Math.abs(Q[0] - P[0]) > cell * 3 || Math.abs(Q[1] - P[1]) > cell * 3) {
                    continue;
                }
                float a = Q[0] - P[0];
                float b = Q[1] - P[1];
                float mx = (P[0] + Q[0]) / 2;
                float my = (P[1] + Q[1]) / 2;
                // Keeps the side of the bisector nearer P: P=(0,0) and Q=(2,0) keep 2x-2 <= 0,
                // that is x <= 1.
                c = clipHalf(c, a, b, -(a * mx + b * my));
            }
            c = clipConvex(c, clip);
            // Drops cells with fewer than three vertices or an area under 4% of a grid square;
            // cell=10 gives a threshold of 4.
            if (c.length > 4 && Math.abs(area(c)) > cell * cell * 0.04F) {
                cells.add(c);
            }
        }
        return cells;
    }

    // ---------------------------------------------------------------------
    // the travelling glint along an outline
    // ---------------------------------------------------------------------

    /**
     * Draws a stretch of length {@code len} along the closed outline, starting
     * at distance {@code d0} and wrapping across the seam; its alpha fades in
     * and out along the stretch.
     */
    static void glint(Sink s, float[] p, float d0, float len, float w, float z, int c) {
        // walked is the arc length up to the start of the current edge, measured on the same scale
        // as d0 and len.
        float per = perimeter(p);
        int n = p.length / 2;
        float walked = 0.0F;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            float ax = p[2 * i];
            float ay = p[2 * i + 1];
            float bx = p[2 * j];
            float by = p[2 * j + 1];
            float l = (float) Math.hypot(bx - ax, by - ay);
            if (l < 1.0e-6F) {
                continue;
            }
            // Tries the stretch shifted one perimeter back and forward, so a stretch crossing the
            // seam gets drawn at both ends. With per=100, d0=90 and len=20, lap 0 gives 90..100
            // and lap -1 gives 0..10.
            for (int lap = -1; lap <= 1; lap++) {
                float s0 = d0 + lap * per;
                float s1 = s0 + len;
                // Overlap of this edge's span [walked, walked+l] with the stretch; an empty
                // overlap skips the lap.
                float e0 = Math.max(walked, s0);
                float e1 = Math.min(walked + l, s1);
                if (e1 <= e0) {
                    continue;
                }
                float u0 = (e0 - walked) / l;
                float u1 = (e1 - walked) / l;
                // The position within the stretch sets the fade, so alpha is 0 at both ends and
                // full at the middle, where sin(π/2)=1.
                float f0 = fade((e0 - s0) / len);
                float f1 = fade((e1 - s0) / len);
                line(s, ax + (bx - ax) * u0, ay + (by - ay) * u0, ax + (bx - ax) * u1, ay + (by - ay) * u1,
                        w, z, alpha(c, Math.round((c >>> 24) * f0)), alpha(c, Math.round((c >>> 24) * f1)));
            }
            walked += l;
        }
    }

    /**
     * Clamps t to [0, 1] and returns sin(πt), so the fade never goes negative.
     */
    private static float fade(float t) {
        return (float) Math.sin(Math.PI * Math.max(0.0F, Math.min(1.0F, t)));
    }
}
