package dev.prince.grimwake.cthulhu.client;

import dev.prince.grimwake.client.OriginFxGate;
import dev.prince.grimwake.cthulhu.DomainView;

import java.util.IdentityHashMap;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Draws a beam from a dome's eye to the entity its gaze currently holds,
 * using the vanilla guardian beam texture. The beam thickens and brightens
 * as the dome's dwell meter fills; the meter fraction is eased per dome so
 * the beam doesn't jump when the meter steps.
 */
public final class GuardianBeam {
    /**
     * Static-only holder; never instantiated.
     */
    private GuardianBeam() {}

    static final class_2960 TEX =
            new class_2960("minecraft", "textures/entity/guardian_beam.png");

    /**
     * Running count of beams drawn; clear() leaves it untouched.
     */
    public static long beams;

    /** Brightness of the last beam drawn; 0 after a reset. */
    public static float lastBrightness;

    /** Per-dome eased meter fraction, pruned to the live dome list. */
    private static final IdentityHashMap<DomainView.D, Smooth> EASED =
            new IdentityHashMap<>();
    /**
     * Mutable holder so easing updates the value in place without a second map write.
     */
    private static final class Smooth { float value; }

    /** Drops all eased state and resets the last brightness. */
    public static void clear() { EASED.clear(); lastBrightness = 0f; }

    /**
     * Called per frame; stale eased state is pruned before any early return, so hidden beams still
     * release their domes.
     */
    public static void render(WorldRenderContext ctx) {
        // With no domes, all easing is dropped, so a dome that comes back starts again from zero.
        if (DomainView.LIST.isEmpty()) { EASED.clear(); return; }
        // Removes eased entries for domes no longer in the live list.
        if (!EASED.isEmpty())
            EASED.keySet().retainAll(DomainView.LIST);
        if (DomainVisuals.dark <= 0.02f) return;
        // Gate level 0 disables beams; level 2 or more doubles the segment count below.
        int fx = OriginFxGate.level(3);
        if (fx <= 0) return;

        class_310 c = class_310.method_1551();
        class_4587 m = ctx.matrixStack();
        class_4597 consumers = ctx.consumers();
        // Any of these can be null outside a normal world frame, and then nothing is drawn.
        if (c.field_1687 == null || m == null || consumers == null) return;
        class_243 cam = ctx.camera().method_19326();
        class_2960 dim = c.field_1687.method_27983().method_29177();
        // Animation phase in seconds, from world time plus the tick delta.
        long now = c.field_1687.method_8510();
        // Example: world time 200 with tick delta 0.5 gives tick 200.5 and t = 10.025 seconds at
        // 20 ticks per second.
        double tick = now + ctx.tickDelta();
        double t = tick / 20.0;

        for (DomainView.D d : DomainView.LIST) {
            if (d.ending || !d.dim.equals(dim)) continue;
            if (d.shown < 2f) continue;  // a dome still blooming watches no one yet
            // Only a confirmed gaze draws a beam.
            if (!MoonModel.watchingGaze(d, now)) continue;
            // The gaze id may not resolve to an entity on this client.
            class_1297 te = c.field_1687.method_8469(d.gazeId);
            if (te == null || !te.method_5805()) continue;

            class_243 eye = MoonModel.eyePos(d, tick);
            // Line to the target's mid body.
            class_243 tgt = new class_243(te.method_23317(), te.method_23323(0.5), te.method_23321());
            class_243 to = tgt.method_1020(eye);
            double dist = to.method_1033();
            // Skip targets too close to the eye or too far from it.
            if (dist < 1.2 || dist > 48.0) continue;
            class_243 dir = to.method_1021(1.0 / dist);
            float sc = MoonModel.scale(d);
            // Start point is 0.62 eye scales along the beam, so the beam leaves the iris rather
            // than the eye centre.
            class_243 from = eye.method_1019(dir.method_1021(0.62 * sc)); // out of the iris
            // Ease the drawn fraction toward the meter; thickness and
            // brightness both follow the eased value.
            float frac = Math.max(0f, Math.min(1f,
                    d.meter / 100f));
            Smooth sf = EASED.get(d);
            if (sf == null) { sf = new Smooth(); EASED.put(d, sf); }
            // Closes 8% of the gap per frame, so the rate depends on frame rate; from 0 toward 1
            // it reads 0.08 after one frame and about 0.57 after ten.
            sf.value += (frac - sf.value) * 0.08f;
            frac = sf.value;
            // Ranges 0.35 to 1.0; frac 0.5 gives 0.675.
            float bright = 0.35f + 0.65f * frac; // grip closing = beam growing
            // With several beams this holds only the last one drawn this frame.
            lastBrightness = bright;

            // Both ends are made camera-relative to match the matrix stack.
            draw(consumers, m, from.method_1020(cam), tgt.method_1020(cam), frac, bright, t,
                    fx >= 2 ? 10 : 5);
            beams++;
        }
    }

    /** Camera-relative twisting four-sided column from a to b, with the
     *  beam texture scrolling along it. */
    static void draw(class_4597 consumers, class_4587 m,
                     class_243 a, class_243 b, float frac, float bright, double t, int segs) {
        class_243 axis = b.method_1020(a);
        double len = axis.method_1033();
        // A near-zero length would make the axis division blow up.
        if (len < 1e-3) return;
        axis = axis.method_1021(1.0 / len);
        // Stable basis: perpendicular to the beam axis, world-anchored.
        class_243 ref = Math.abs(axis.field_1351) > 0.9 ? new class_243(1, 0, 0) : new class_243(0, 1, 0);
        class_243 u = axis.method_1036(ref).method_1029();
        class_243 v = axis.method_1036(u).method_1029();

        class_4588 vc = consumers.getBuffer(class_1921.method_23578(TEX));
        Matrix4f mat = m.method_23760().method_23761();
        Matrix3f nm = m.method_23760().method_23762();
        // Radius runs from 0.10 at an empty meter to 0.18 at a full one.
        float r = 0.10f + 0.08f * frac;          // thickness grows with the dwell
        float cr = 0.45f * bright, cg = 0.95f * bright, cb = 0.88f * bright; // cyan core
        float u0 = 0f, u1 = 0.4999f;             // one ray's worth of the strip
        // The remainder of a negative value stays in (-1, 0], keeping texture offsets small
        // however large t grows.
        float scroll = (float) (-t * 0.5 % 1.0);

        for (int sgm = 0; sgm < segs; sgm++) {
            double s0 = sgm / (double) segs, s1 = (sgm + 1) / (double) segs;
            // Twist angle advances with time and with distance along the beam.
            double th0 = t * 2.2 + s0 * len * 0.35;
            double th1 = t * 2.2 + s1 * len * 0.35;
            // Texture v advances 0.5 per block, one full repeat every 2 blocks.
            float v0 = (float) (scroll + s0 * len * 0.5);
            float v1 = (float) (scroll + s1 * len * 0.5);

            for (int k = 0; k < 4; k++) {
                // Four faces a quarter turn apart close the column.
                double a0 = th0 + k * Math.PI / 2, a1 = th0 + (k + 1) * Math.PI / 2;
                double b0 = th1 + k * Math.PI / 2, b1 = th1 + (k + 1) * Math.PI / 2;
                class_243 p00 = corner(a, axis, u, v, s0, len, r, a0);
                class_243 p01 = corner(a, axis, u, v, s0, len, r, a1);
                class_243 p11 = corner(a, axis, u, v, s1, len, r, b1);
                class_243 p10 = corner(a, axis, u, v, s1, len, r, b0);
                // Face normal points out through the middle of the face at its near end.
                float nx = (float) (u.field_1352 * Math.cos((a0 + a1) / 2) + v.field_1352 * Math.sin((a0 + a1) / 2));
                float ny = (float) (u.field_1351 * Math.cos((a0 + a1) / 2) + v.field_1351 * Math.sin((a0 + a1) / 2));
                float nz = (float) (u.field_1350 * Math.cos((a0 + a1) / 2) + v.field_1350 * Math.sin((a0 + a1) / 2));
                vert(vc, mat, nm, p00, cr, cg, cb, u0, v0, nx, ny, nz);
                vert(vc, mat, nm, p01, cr, cg, cb, u1, v0, nx, ny, nz);
                vert(vc, mat, nm, p11, cr, cg, cb, u1, v1, nx, ny, nz);
                vert(vc, mat, nm, p10, cr, cg, cb, u0, v1, nx, ny, nz);
            }
        }
        if (consumers instanceof class_4597.class_4598 im)
            im.method_22994(class_1921.method_23578(TEX));
    }

    private static class_243 corner(class_243 a, class_243 axis, class_243 u, class_243 v,
                                    double s, double len, float r, double ang) {
        // Corners at r*sqrt(2) put the flat faces at distance r from the axis; r = 0.10 gives
        // corners at about 0.141.
        double sq = r * 1.4142; // inscribe the circle in a square quad
        return a.method_1019(axis.method_1021(s * len))
                .method_1019(u.method_1021(Math.cos(ang) * sq))
                .method_1019(v.method_1021(Math.sin(ang) * sq));
    }

    private static void vert(class_4588 vc, Matrix4f mat, Matrix3f nm, class_243 p,
                             float r, float g, float b, float u, float v,
                             float nx, float ny, float nz) {
        vc.method_22918(mat, (float) p.field_1352, (float) p.field_1351, (float) p.field_1350)
          .method_22915(Math.min(1f, r), Math.min(1f, g), Math.min(1f, b), 1f)
          .method_22913(u, v)
          .method_22922(class_4608.field_21444)
          .method_22916(0xF000F0) // full brightness: the beam brings its own light
          .method_23763(nm, nx, ny, nz)
          .method_1344();
    }
}
