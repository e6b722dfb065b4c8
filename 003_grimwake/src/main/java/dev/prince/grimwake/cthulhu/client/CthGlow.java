package dev.prince.grimwake.cthulhu.client;

import dev.prince.grimwake.client.OriginFxGate;

import net.minecraft.class_4588;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Shared radial glow: discs whose brightness follows a renormalized gaussian {@link #profile}
 * (1 at the centre, exactly 0 at the rim), optional diffraction {@link #spokes}, and tapering
 * {@link #ribbon}s. Colour is premultiplied into the vertex RGB with alpha fixed at 1.
 * Per-frame counters record the emitted geometry and the brightest centre and edge values.
 */
public final class CthGlow {
    private CthGlow() {}

    /** The shared glow tint that {@link #soul} blends toward. */
    public static final float SR = 0.45f;
    public static final float SG = 0.78f;
    public static final float SB = 1.0f;

    // ---- profile ----
    /** Gaussian falloff constant of {@link #profile}: exp(−K·ρ²). */
    static final float K = 3.4f;
    /** The gaussian's value at the rim, subtracted so the profile reaches 0 at ρ=1. */
    static final float E = (float) Math.exp(-K);

    /** Ring radii (fractions of the disc radius), centre→rim, at full quality. */
    public static final float[] RHO_HI = {0f, .14f, .28f, .42f, .56f, .70f, .84f, 1f};
    /** Ring radii, centre→rim, at reduced quality. */
    public static final float[] RHO_LO = {0f, .25f, .50f, .75f, 1f};
    private static final float[] P_HI = new float[RHO_HI.length];
    private static final float[] P_LO = new float[RHO_LO.length];
    static {
        for (int i = 0; i < RHO_HI.length; i++) P_HI[i] = profile(RHO_HI[i]);
        for (int i = 0; i < RHO_LO.length; i++) P_LO[i] = profile(RHO_LO[i]);
    }

    public static float profile(float rho) {
        if (rho <= 0f) return 1f;
        if (rho >= 1f) return 0f;                                    // the hem is exactly 0
        float g = (float) Math.exp(-K * rho * rho);
        // With K = 3.4, E is about 0.0334, so profile(0.5) = (0.4274 − 0.0334) / 0.9666 ≈ 0.408.
        return Math.max(0f, (g - E) / (1f - E));                     // gaussian − floor, renormalized: rim = 0
    }

    // ---- tally, cleared by resetStats ----
    public static long discs, quads, spokeCount;
    public static float maxEdge, maxCentre;

    public static void resetStats() { discs = 0; quads = 0; spokeCount = 0; maxEdge = 0f; maxCentre = 0f; }

    /** Glow quality from the effects setting: 0 = off, 1 = reduced disc, 2 = full disc plus spokes. */
    public static int quality() {
        int q = OriginFxGate.level(3);
        // Anything below 1, including negatives, means off, and every level from 2 up means full.
        return q >= 2 ? 2 : (q == 1 ? 1 : 0);
    }

    private static float cl(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }

    /** A per-seed phase in [0, 6.28). */
    private static float phase(long seed) { return (float) (Math.floorMod(seed * 2654435761L, 628) / 100.0); }

    /** The bloom disc in the plane spanned by {@code u} and {@code v}: a centre fan plus ring
     *  bands, brightness following {@link #profile} with a seeded wobble and flicker. The
     *  flicker scales every ring, but the rim's profile is 0, so the edge stays dark.
     *  @param t seconds @param seed per-disc phase */
    public static void disc(class_4588 vc, Matrix4f mat, double cx, double cy, double cz,
                            Vector3f u, Vector3f v, float radius, float r, float g, float b,
                            float intensity, double t, long seed, int quality) {
        // Below these thresholds nothing is drawn and no tally changes.
        if (quality <= 0 || intensity <= 0.002f || radius <= 0.001f) return;
        float[] rho = quality >= 2 ? RHO_HI : RHO_LO;
        float[] prof = quality >= 2 ? P_HI : P_LO;
        int nr = rho.length, seg = quality >= 2 ? 12 : 8;
        float ph = phase(seed);
        // flick stays within 0.91..1.09.
        float flick = 1f + 0.06f * (float) Math.sin(t * 9.1 + ph) + 0.03f * (float) Math.sin(t * 23f + 2f * ph);
        float ux = u.x, uy = u.y, uz = u.z, vx = v.x, vy = v.y, vz = v.z;
        float x0 = (float) cx, y0 = (float) cy, z0 = (float) cz;
        // Two passes: fill the vertex tables once, then emit quads reading from them.
        float peak = 0f;
        for (int k = 0; k < nr; k++)
            for (int j = 0; j <= seg; j++) {                             // seg + 1 slots per ring
                // The last slot reuses angle 0 and so gets exactly slot 0's position and value,
                // closing the ring without a gap.
                int jj = j == seg ? 0 : j;                               // exact ring-continuity seam
                double a = 2.0 * Math.PI * jj / seg;
                // wob and the radius scale with rho, so ring 0 collapses to the centre point. It
                // gets flicker only, which keeps the centre uniform.
                float wob = 1f + rho[k] * (0.065f * (float) Math.sin(3.0 * a + t * 5.3 + ph)
                        + 0.045f * (float) Math.sin(5.0 * a - t * 8.1 + 1.7 * ph));
                float fm = 1f + 0.09f * (float) Math.sin(2.0 * a + t * 7.7 + 2f * ph)
                        + 0.05f * (float) Math.sin(4.0 * a - t * 13f + ph);
                float rr = radius * rho[k] * wob;
                float cs = (float) Math.cos(a) * rr, sn = (float) Math.sin(a) * rr;
                int i = k * (seg + 1) + j;
                PX[i] = x0 + ux * cs + vx * sn;
                PY[i] = y0 + uy * cs + vy * sn;
                PZ[i] = z0 + uz * cs + vz * sn;
                PV[i] = prof[k] * (k == 0 ? flick : fm * flick) * intensity;
            }
        float edge = 0f;
        // The fan runs from slot 0 to ring 1, and the bands then join ring k to k+1 out to the
        // rim. That gives (rings − 1) × seg quads: 84 at full quality and 32 at reduced.
        for (int j = 0; j < seg; j++) {                                   // centre fan (one degenerate quad per segment)
            int a0 = j, a1 = j + 1;
            int c0 = (seg + 1) + a0, c1 = (seg + 1) + a1;                // the first ring's slots
            put(vc, mat, PX[0], PY[0], PZ[0], PV[0], r, g, b);
            put(vc, mat, PX[c0], PY[c0], PZ[c0], PV[c0], r, g, b);
            put(vc, mat, PX[c1], PY[c1], PZ[c1], PV[c1], r, g, b);
            put(vc, mat, PX[0], PY[0], PZ[0], PV[0], r, g, b);
            quads++;
        }
        for (int k = 1; k < nr - 1; k++)                                  // ring bands
            for (int j = 0; j < seg; j++) {
                int p = k * (seg + 1) + j, q = (k + 1) * (seg + 1) + j;
                put(vc, mat, PX[p], PY[p], PZ[p], PV[p], r, g, b);
                put(vc, mat, PX[q], PY[q], PZ[q], PV[q], r, g, b);
                put(vc, mat, PX[q + 1], PY[q + 1], PZ[q + 1], PV[q + 1], r, g, b);
                put(vc, mat, PX[p + 1], PY[p + 1], PZ[p + 1], PV[p + 1], r, g, b);
                quads++;
            }
        int last = (nr - 1) * (seg + 1);
        // Rim values are profile(1) = 0 times the modulation, so edge stays 0 while the rim radius
        // is 1.
        for (int j = 0; j < seg; j++) edge = Math.max(edge, PV[last + j]);
        peak = Math.max(peak, PV[0]);
        float mc = Math.max(r, Math.max(g, b));
        maxEdge = Math.max(maxEdge, edge * mc);
        maxCentre = Math.max(maxCentre, peak * mc);
        discs++;
    }

    /** Shared vertex tables for {@link #disc}: up to 8 rings × 13 slots (12 segments + seam). */
    private static final float[] PX = new float[8 * 13], PY = new float[8 * 13], PZ = new float[8 * 13], PV = new float[8 * 13];

    private static void put(class_4588 vc, Matrix4f mat, float x, float y, float z,
                            float value, float r, float g, float b) {
        // Negative values become 0, and channels are clamped to [0, 1]. Alpha is always 1, so
        // brightness is carried only in RGB.
        float k = value < 0f ? 0f : value;
        vc.method_22918(mat, x, y, z).method_22915(cl(r * k), cl(g * k), cl(b * k), 1f).method_1344();
    }

    /** Diffraction spokes radiating from the centre (full quality only): each spoke is two
     *  quads whose brightness fades along the ray to zero at the tip. */
    public static void spokes(class_4588 vc, Matrix4f mat, double cx, double cy, double cz,
                              Vector3f u, Vector3f v, float radius, float r, float g, float b,
                              float intensity, double t, long seed, int n, int quality) {
        if (quality < 2 || n <= 0 || intensity <= 0.004f || radius <= 0.001f) return;
        float ph = phase(seed);
        float x0 = (float) cx, y0 = (float) cy, z0 = (float) cz;
        for (int k = 0; k < n; k++) {
            // Even spokes turn at +0.22 rad/s and odd ones at −0.17 rad/s, all offset by the seed
            // phase.
            double a = ph + 2.0 * Math.PI * k / n + t * (k % 2 == 0 ? 0.22 : -0.17);
            // Length swings between 0.9 and 1.6 disc radii, and the half-width is 4% of the
            // radius.
            float len = radius * (1.25f + 0.35f * (float) Math.sin(t * 2.6 + k * 1.9 + ph));
            float w = radius * 0.04f;
            float dx = (float) Math.cos(a), dy = (float) Math.sin(a);
            float tx = u.x * dx + v.x * dy, ty = u.y * dx + v.y * dy, tz = u.z * dx + v.z * dy; // along
            float sx = -u.x * dy + v.x * dx, sy = -u.y * dy + v.y * dx, sz = -u.z * dy + v.z * dx; // perp
            float fl = intensity * (0.75f + 0.25f * (float) Math.sin(t * 6.0 + k * 2.3 + ph));
            float mx = x0 + tx * len * 0.42f, my = y0 + ty * len * 0.42f, mz = z0 + tz * len * 0.42f;
            float ex = x0 + tx * len, ey = y0 + ty * len, ez = z0 + tz * len;
            // The first quad is full width at the centre (0.5·fl) and narrows to half width at 42%
            // of the length (0.16·fl).
            put(vc, mat, x0 - sx * w, y0 - sy * w, z0 - sz * w, fl * 0.5f, r, g, b);
            put(vc, mat, x0 + sx * w, y0 + sy * w, z0 + sz * w, fl * 0.5f, r, g, b);
            put(vc, mat, mx + sx * w * 0.5f, my + sy * w * 0.5f, mz + sz * w * 0.5f, fl * 0.16f, r, g, b);
            put(vc, mat, mx - sx * w * 0.5f, my - sy * w * 0.5f, mz - sz * w * 0.5f, fl * 0.16f, r, g, b);
            // In the second quad both tip vertices coincide, making a triangle that fades to 0 at
            // the point.
            put(vc, mat, mx - sx * w * 0.5f, my - sy * w * 0.5f, mz - sz * w * 0.5f, fl * 0.16f, r, g, b);
            put(vc, mat, mx + sx * w * 0.5f, my + sy * w * 0.5f, mz + sz * w * 0.5f, fl * 0.16f, r, g, b);
            put(vc, mat, ex, ey, ez, 0f, r, g, b);
            put(vc, mat, ex, ey, ez, 0f, r, g, b);
            quads += 2;
            spokeCount++;
        }
    }

    /** A tapering ribbon from a to b, bright along its centre line and zero at its edges,
     *  drawn as two runs split at 35% of the length, two quads (one per side) each. */
    public static void ribbon(class_4588 vc, Matrix4f mat, double ax, double ay, double az,
                              double bx, double by, double bz, float w0, float w1, float r, float g,
                              float b, float i0, float i1) {
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 1e-4 || (i0 <= 0.003f && i1 <= 0.003f)) return;
        // side direction: segment × midpoint; skipped when they are parallel
        double mx = (ax + bx) * 0.5, my = (ay + by) * 0.5, mz = (az + bz) * 0.5;
        // The side is perpendicular to both the segment and the origin→midpoint direction. A
        // segment lined up with the origin has no such side and is skipped.
        double sx = dy * mz - dz * my, sy = dz * mx - dx * mz, sz = dx * my - dy * mx; // seg × mid
        double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (sl < 1e-6) return;
        sx /= sl; sy /= sl; sz /= sl;
        // This is the intensity at the 35% split, linear between i0 and i1.
        float im = i0 + (i1 - i0) * 0.35f;
        // two runs (a→35%, 35%→b), width and intensity interpolated along the length
        for (int s = 0; s < 2; s++) {
            double ta = s == 0 ? 0 : 0.35, tb = s == 0 ? 0.35 : 1;
            float wa = (float) (w0 + (w1 - w0) * ta), wb = (float) (w0 + (w1 - w0) * tb);
            float ia = s == 0 ? i0 : im, ib = s == 0 ? im : i1;
            double pax = ax + dx * ta, pay = ay + dy * ta, paz = az + dz * ta;
            double pbx = ax + dx * tb, pby = ay + dy * tb, pbz = az + dz * tb;
            for (int side = -1; side <= 1; side += 2) {
                // Each quad runs from the lit centre line to an outer edge at 0. w0 and w1 are
                // half-widths, so the full width is 2·w.
                put(vc, mat, (float) pax, (float) pay, (float) paz, ia, r, g, b);
                put(vc, mat, (float) pbx, (float) pby, (float) pbz, ib, r, g, b);
                put(vc, mat, (float) (pbx + sx * wb * side), (float) (pby + sy * wb * side),
                        (float) (pbz + sz * wb * side), 0f, r, g, b);
                put(vc, mat, (float) (pax + sx * wa * side), (float) (pay + sy * wa * side),
                        (float) (paz + sz * wa * side), 0f, r, g, b);
                quads++;
            }
        }
    }

    /** Picks an axis-aligned plane basis (u, v) for a face normal: the plane most nearly
     *  perpendicular to a dominant Y or X normal, otherwise the XY plane. */
    public static void basis(float nx, float ny, float nz, Vector3f u, Vector3f v) {
        // A component of exactly ±0.9 falls through to the next branch.
        if (Math.abs(ny) > 0.9f) { u.set(1, 0, 0); v.set(0, 0, 1); }
        else if (Math.abs(nx) > 0.9f) { u.set(0, 0, 1); v.set(0, 1, 0); }
        else { u.set(1, 0, 0); v.set(0, 1, 0); }
    }

    /** An RGB colour blended toward the shared tint (SR, SG, SB) by {@code k}
     *  (0 = unchanged, 1 = the tint), as float components. */
    public static float[] soul(int rgb, float k) {
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        // k is not clamped, so values outside 0..1 extrapolate past the colour or the tint. For
        // example, k = 0.5 on black gives (0.225, 0.39, 0.5).
        return new float[] { r + (SR - r) * k, g + (SG - g) * k, b + (SB - b) * k };
    }
}
