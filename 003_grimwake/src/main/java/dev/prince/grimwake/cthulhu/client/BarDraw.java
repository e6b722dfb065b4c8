package dev.prince.grimwake.cthulhu.client;

import java.util.Arrays;

import net.minecraft.class_4588;

import org.joml.Matrix4f;

/**
 * Quad accumulation + a billboard frame (relative to the anchor) and a per-ring transform.
 * Every shape is emitted as quads (triangles as degenerate quads), baked with vertex colour
 * so no shader is needed. The ring carries an offset, a rotation and a scale (via {@link #at});
 * {@link #home} resets it to the identity.
 */
final class BarDraw {
    /** Packed-float vertex buffer; 7 floats/vertex (xyz + rgba) — flushed straight to the
     *  consumer, so no per-vertex object is ever allocated. {@link #n} counts vertices. */
    static final class Quads {
        /**
         * The initial 14×1024 floats hold 2048 vertices, which is 512 quads.
         */
        float[] d = new float[14 * 1024];
        int n;

        void clear() { n = 0; }

        void v(float x, float y, float z, int c) {
            // The buffer doubles before the write, so it always has room for the vertex about to
            // be stored.
            if ((n + 1) * 7 > d.length) d = Arrays.copyOf(d, d.length * 2);
            int o = n * 7;
            d[o] = x; d[o + 1] = y; d[o + 2] = z;
            // The input is ARGB and is stored in r,g,b,a order to match the colour call in flush.
            // For example, 0x80FF0000 gives (1, 0, 0, ≈0.502).
            d[o + 3] = ((c >> 16) & 0xFF) / 255f;
            d[o + 4] = ((c >> 8) & 0xFF) / 255f;
            d[o + 5] = (c & 0xFF) / 255f;
            d[o + 6] = ((c >>> 24) & 0xFF) / 255f;
            n++;
        }

        /**
         * Positions go through mat only here, at flush time. n is not reset, so flushing twice
         * emits the same vertices twice; only begin clears the buffers.
         */
        void flush(class_4588 vc,
                   Matrix4f mat) {
            for (int i = 0; i < n; i++) {
                int o = i * 7;
                vc.method_22918(mat, d[o], d[o + 1], d[o + 2])
                        .method_22915(d[o + 3], d[o + 4], d[o + 5], d[o + 6]).method_1344();
            }
        }
    }

    final Quads fill = new Quads();
    final Quads glow = new Quads();

    private double ax, ay, az;                         // anchor, in camera-relative world coords
    private double rx, rz;                              // right, horizontal
    private double fx, fz;                             // forward, horizontal
    private float S = 0.8f;                            // world scale
    private double ox, oy, cs = 1, sn = 0, sc = 1;     // ring offset, rotation and scale
    long quads;                                        // quads emitted since begin

    /** Open a field at the anchor (camera-relative), oriented by the given yaw and scale. */
    void begin(double anchorX, double anchorY, double anchorZ, float yawDeg, float scale) {
        fill.clear();
        glow.clear();
        quads = 0;
        ax = anchorX;
        ay = anchorY;
        az = anchorZ;
        S = scale;
        // Yaw is in degrees. At yaw 0, forward is +z and right is −x; at yaw 90, forward is −x and
        // right is −z.
        double h = Math.toRadians(yawDeg);         // MC: forward = (-sin yaw, cos yaw)
        rx = -Math.cos(h);                         // right = forward x up
        rz = -Math.sin(h);
        fx = -Math.sin(h);                         // forward
        fz = Math.cos(h);
        // Each field starts with the identity ring transform, so a ring transform from an earlier
        // field never carries over.
        home();
    }

    void home() { ox = 0; oy = 0; cs = 1; sn = 0; sc = 1; }

    /** Set the ring's transform: rotate by {@code theta}, scale by {@code scale}, place at (x, y). */
    void at(double x, double y, double theta, double scale) {
        ox = x; oy = y; cs = Math.cos(theta); sn = Math.sin(theta); sc = scale;
    }

    double scale() { return sc; }

    /** Plate-local (x right, y up, blocks) -> world. */
    double[] world(double px, double py, double pz) {
        // This applies only the plate frame, not the ring transform, and allocates a new array on
        // every call. With yaw 0 and scale 0.8, px = 1 lands 0.8 blocks toward −x of the anchor.
        return new double[] {
                ax + rx * px * S + fx * pz * S,
                ay + py * S,
                az + rz * px * S + fz * pz * S };
    }

    // ---- colour ----

    static int c(int rgb, float a) {
        // Alpha is clamped to 0..255 before packing: a = 0.5 gives 128 and a = 2 gives 255.
        int A = Math.max(0, Math.min(255, Math.round(a * 255)));
        return (A << 24) | (rgb & 0xFFFFFF);
    }

    static int mix(int c0, int c1, float t) {
        // t is clamped to [0, 1], and all four channels blend independently. For example,
        // mix(0xFF000000, 0xFFFFFFFF, 0.5) = 0xFF808080.
        t = Math.max(0f, Math.min(1f, t));
        int a = Math.round(((c0 >>> 24) & 0xFF) * (1 - t) + ((c1 >>> 24) & 0xFF) * t);
        int r = Math.round(((c0 >> 16) & 0xFF) * (1 - t) + ((c1 >> 16) & 0xFF) * t);
        int g = Math.round(((c0 >> 8) & 0xFF) * (1 - t) + ((c1 >> 8) & 0xFF) * t);
        int b = Math.round((c0 & 0xFF) * (1 - t) + (c1 & 0xFF) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** Scale a colour's RGB. */
    static int mul(int c, float k) {
        // Each channel is capped at 255 and alpha is kept, so k = 2 on 0x80C0C0C0 gives
        // 0x80FFFFFF.
        int r = Math.min(255, Math.round(((c >> 16) & 0xFF) * k));
        int g = Math.min(255, Math.round(((c >> 8) & 0xFF) * k));
        int b = Math.min(255, Math.round((c & 0xFF) * k));
        return (c & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /** Set a colour's alpha. */
    static int alpha(int c, float a) {
        int A = Math.max(0, Math.min(255, Math.round(a * 255)));
        return (A << 24) | (c & 0xFFFFFF);
    }

    /** Scale a colour's alpha. */
    static int fade(int c, float k) {
        // For example, fade(0x80FFFFFF, 0.5) gives alpha 64.
        return alpha(c, ((c >>> 24) & 0xFF) / 255f * k);
    }

    // ---- emitters (all in plate-local x,y,z) ----

    /** Write one transformed point into a buffer. */
    private void vtx(Quads q, double X, double Y, double z, int col) {
        double lx = X, ly = Y;                          // rotate by theta
        double ru = lx * cs - ly * sn, rv = lx * sn + ly * cs;
        // The order is rotate, then ring scale, then ring offset. Depth z is scaled but never
        // rotated, because theta turns only the plate's x,y plane.
        ru = ox + ru * sc; rv = oy + rv * sc; z *= sc;
        q.v((float) (ax + rx * ru * S + fx * z * S),
                (float) (ay + rv * S),
                (float) (az + rz * ru * S + fz * z * S), col);
    }

    void quad(Quads q, double z, double x0, double y0, int c0, double x1, double y1, int c1,
              double x2, double y2, int c2, double x3, double y3, int c3) {
        vtx(q, x0, y0, z, c0); vtx(q, x1, y1, z, c1); vtx(q, x2, y2, z, c2); vtx(q, x3, y3, z, c3);
        // This is one count per call, shared by both buffers; a triangle counts as a whole quad.
        quads += 1;
    }

    void tri(Quads q, double z, double x0, double y0, int c0, double x1, double y1, int c1,
             double x2, double y2, int c2) {
        // The third vertex is repeated as the fourth, so the quad collapses to a triangle.
        quad(q, z, x0, y0, c0, x1, y1, c1, x2, y2, c2, x2, y2, c2);
    }

    void rect(Quads q, double z, double x0, double y0, double x1, double y1, int c) {
        quad(q, z, x0, y0, c, x1, y0, c, x1, y1, c, x0, y1, c);
    }

    /** Convex polygon as a fan from its centroid. */
    void poly(Quads q, double z, double[] xy, int count, int c) {
        double cx = 0, cy = 0;
        // The centre is the vertex average, which lies inside any convex polygon. xy holds
        // interleaved x,y pairs and needs at least 2·count entries; count 0 emits nothing.
        for (int i = 0; i < count; i++) { cx += xy[i * 2]; cy += xy[i * 2 + 1]; }
        cx /= count; cy /= count;
        for (int i = 0; i < count; i++) {
            int j = (i + 1) % count;
            tri(q, z, cx, cy, c, xy[i * 2], xy[i * 2 + 1], c, xy[j * 2], xy[j * 2 + 1], c);
        }
    }

    /** Convex polygon with a radial gradient (centre colour fading to the rim). */
    void polyGrad(Quads q, double z, double[] xy, int count, int cCentre, int cEdge) {
        double cx = 0, cy = 0;
        for (int i = 0; i < count; i++) { cx += xy[i * 2]; cy += xy[i * 2 + 1]; }
        cx /= count; cy /= count;
        for (int i = 0; i < count; i++) {
            int j = (i + 1) % count;
            tri(q, z, cx, cy, cCentre, xy[i * 2], xy[i * 2 + 1], cEdge, xy[j * 2], xy[j * 2 + 1], cEdge);
        }
    }

    /** A flat ribbon of width {@code w} along x0,y0 -> x1,y1. */
    void line(Quads q, double z, double x0, double y0, double x1, double y1, double w, int c) {
        lineFade(q, z, x0, y0, x1, y1, w, c, c);
    }

    void lineFade(Quads q, double z, double x0, double y0, double x1, double y1, double w,
                  int c0, int c1) {
        double dx = x1 - x0, dy = y1 - y0, lg = Math.hypot(dx, dy);
        // A zero-length segment has no direction to build a normal from, so it draws nothing.
        if (lg < 1e-9) return;
        // This is the half-width offset along the left normal: (0,0)→(2,0) with w = 0.5 gives (nx,
        // ny) = (0, 0.25).
        double nx = -dy / lg * w / 2, ny = dx / lg * w / 2;
        quad(q, z, x0 + nx, y0 + ny, c0, x0 - nx, y0 - ny, c0, x1 - nx, y1 - ny, c1, x1 + nx, y1 + ny, c1);
    }

    /** A constant-width ribbon along a polyline, one line segment per edge. */
    void ribbon(Quads q, double z, double[] xy, int count, double w, int c, boolean closed) {
        // An open polyline with fewer than two points draws nothing, and closed adds the
        // last→first edge. Each edge is its own quad, so corners are not joined.
        int segs = closed ? count : count - 1;
        for (int i = 0; i < segs; i++) {
            int j = (i + 1) % count;
            line(q, z, xy[i * 2], xy[i * 2 + 1], xy[j * 2], xy[j * 2 + 1], w, c);
        }
    }

    /** A full ring — band centred on radius (rx,ry) of width {@code w}. */
    void ring(Quads q, double z, double cx, double cy, double rx, double ry, double w,
              int segs, int c) {
        ringArc(q, z, cx, cy, rx, ry, w, 0, 2 * Math.PI, segs, c, c);
    }

    /** An arc of the ring (a0,a1 in radians), gradient {@code c0}->{@code c1} along the arc. */
    void ringArc(Quads q, double z, double cx, double cy, double rx, double ry, double w,
                 double a0, double a1, int segs, int c0, int c1) {
        // Here rx and ry are ellipse radii that shadow the right-vector field rx. The band extends
        // w/2 on either side of each radius.
        double ho = w / 2;
        for (int i = 0; i < segs; i++) {
            // The angles split [a0, a1] evenly, and segs ≤ 0 draws nothing. For a full ring the
            // last endpoint falls at 2π, meeting the first.
            double t0 = a0 + (a1 - a0) * i / segs, t1 = a0 + (a1 - a0) * (i + 1) / segs;
            float f0 = (float) i / segs, f1 = (float) (i + 1) / segs;
            // Neighbouring segments share the colour at their common edge, so the gradient is
            // continuous along the arc.
            int k0 = mix(c0, c1, f0), k1 = mix(c0, c1, f1);
            double co0 = Math.cos(t0), si0 = Math.sin(t0), co1 = Math.cos(t1), si1 = Math.sin(t1);
            quad(q, z, cx + co0 * (rx + ho), cy + si0 * (ry + ho), k0,
                    cx + co0 * (rx - ho), cy + si0 * (ry - ho), k0,
                    cx + co1 * (rx - ho), cy + si1 * (ry - ho), k1,
                    cx + co1 * (rx + ho), cy + si1 * (ry + ho), k1);
        }
    }

    /** A filled disc (centre -> rim gradient). */
    void disc(Quads q, double z, double cx, double cy, double rx, double ry, int segs,
              int cCentre, int cEdge) {
        sector(q, z, cx, cy, rx, ry, 0, 2 * Math.PI, segs, cCentre, cEdge);
    }

    /** An angular sector (a0..a1) of a filled disc, gradient centre->edge. */
    void sector(Quads q, double z, double cx, double cy, double rx, double ry, double a0,
                double a1, int segs, int cCentre, int cEdge) {
        for (int i = 0; i < segs; i++) {
            double t0 = a0 + (a1 - a0) * i / segs, t1 = a0 + (a1 - a0) * (i + 1) / segs;
            tri(q, z, cx, cy, cCentre, cx + Math.cos(t0) * rx, cy + Math.sin(t0) * ry, cEdge,
                    cx + Math.cos(t1) * rx, cy + Math.sin(t1) * ry, cEdge);
        }
    }

    /** An angular sector whose rim colour runs tail -> lead across the angle, the centre tinted toward the rim. */
    void wedge(Quads q, double z, double cx, double cy, double rx, double ry, double a0,
               double a1, int segs, int cLead, int cTail, int cCentre) {
        for (int i = 0; i < segs; i++) {
            double t0 = a0 + (a1 - a0) * i / segs, t1 = a0 + (a1 - a0) * (i + 1) / segs;
            int k0 = mix(cTail, cLead, (float) i / segs), k1 = mix(cTail, cLead, (float) (i + 1) / segs);
            // The centre colour is recomputed per triangle, 15% toward that triangle's tail-side
            // rim colour, so centre vertices differ between segments.
            tri(q, z, cx, cy, mix(cCentre, k0, 0.15f), cx + Math.cos(t0) * rx,
                    cy + Math.sin(t0) * ry, k0, cx + Math.cos(t1) * rx, cy + Math.sin(t1) * ry, k1);
        }
    }
}
