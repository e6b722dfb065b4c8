/*
 * Detects whether the crosshair ray falls on a menu card or sigil plate as it is rendered in the
 * world, and draws its hover highlight. `test` runs per render, intersecting the view ray with the
 * plate's local face and returning a `Hover` that `grow` and `gild` then use to enlarge and
 * decorate the same plate. The hovered id lives in static state shared with the tick handler from
 * `init`. A tick in which no `test` succeeded clears it, so the next hover plays its sound again.
 * The scratch matrix and vectors are shared statics reused by every `test` call.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.BeelzebubPanelGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1109;
import net.minecraft.class_156;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3966;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_811;
import net.minecraft.class_8150;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Hover detection and highlight rendering for menu cards and sigils. */
public final class BeelzebubHover {
    /**
     * Scale factors applied by `grow` in x and y only; sigils enlarge more (8%) than cards (3.5%).
     */
    public static final float GROW = 1.035F;
    public static final float GROW_SIGIL = 1.08F;

    /* Half-extent of the hot area around the plate centre. */
    private static final float CARD = 0.45F;
    /**
     * Sigils accept hits out to 0.613 from the centre, beyond the 0.5 edge of the unit plate,
     * while cards stop at 0.45.
     */
    private static final float SIGIL = 0.613F;
    private static final int GOLD = 0xFFD27A, ROSE = 0xFFB3A8,
            SHEEN = 0xFFF3D6;
    /* Whether each sigil is drawn on the bee side. */
    private static final boolean[] SIGIL_BEE = {true, false, true, true, false, false};
    /**
     * Depths just under the front face at 0.5, with the sheen slightly in front of the frame.
     */
    private static final float FRAME_Z = 0.4965F;
    private static final float SHINE_Z = 0.4975F;
    /**
     * One shine cycle is a 3400 ms sweep followed by a 900 ms pause with nothing drawn.
     */
    private static final float SWEEP_MS = 3400F;
    private static final float HOVER_ANIM_REST_MS = 900F;
    private static final double SWEEP = Math.toRadians(58.0);

    private BeelzebubHover() {}

    public record Hover(int id, int sigil, boolean bee, float cx, float cy, float w, float h, boolean bat, int theme) {}

    private static final Matrix4f INVERSE = new Matrix4f();
    private static final Vector3f CENTER = new Vector3f();
    private static final Vector3f EYE = new Vector3f();
    private static final Vector3f LOOK = new Vector3f();

    /**
     * Id of the plate hovered in the current tick window, 0 when none; `seen` records whether any
     * `test` succeeded since the last tick end.
     */
    private static int current;
    private static boolean seen;

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Runs at each tick end: if nothing was hovered during the tick, the id is forgotten.
            if (!seen) current = 0;
            seen = false;
        });
    }

    /**
     * Maps the first set flag, checked in a fixed order, to a sigil index 0..5, or -1 for an
     * ordinary card.
     */
    private static int sigil(class_2487 tag) {
        return tag.method_10577("closeSigil") ? 0 : tag.method_10577("stashSigil") ? 1
                : tag.method_10577("uiSigil") ? 2 : tag.method_10577("fontSigil") ? 3
                : tag.method_10577("silkSigil") ? 4
                : tag.method_10577("reliquarySigil") ? 5 : -1;
    }

    public static Hover test(class_1799 stack, class_811 mode,
            class_4587 matrices) {
        class_2487 tag = stack.method_7969();
        // Only stacks with a tag, rendered in one specific display mode and not flagged as
        // backdrop, can be hovered.
        if (tag == null || mode != class_811.field_4317
                || tag.method_10577("backdrop")) return null;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1755 != null
                || !mc.field_1690.method_31044().method_31034()
                || !(mc.field_1765 instanceof class_3966 hit)
                || !(hit.method_17782() instanceof class_8150)) return null;
        int sigil = sigil(tag);
        float w = tag.method_10583("w"), h = tag.method_10583("h");
        // A card needs a positive width and height from the tag; sigils do not.
        if (sigil < 0 && (w <= 0F || h <= 0F)) return null;
        Matrix4f pose = matrices.method_23760().method_23761();
        // The plate centre in view space; its length is the camera distance, which must be between
        // 0.3 and 8.
        pose.transformPosition(0.5F, 0.5F, 0.5F, CENTER);
        float near = CENTER.length();
        if (near < 0.3F || near > 8.0F) return null;
        // Inverting the pose maps the camera origin and its forward axis (0,0,-1) into the plate's
        // local space, where the face is the plane z = 0.5.
        INVERSE.set(pose).invert();
        INVERSE.transformPosition(0.0F, 0.0F, 0.0F, EYE);
        INVERSE.transformDirection(0.0F, 0.0F, -1.0F, LOOK);
        // A view direction almost parallel to the face cannot meet it.
        if (Math.abs(LOOK.z) < 1.0e-6F) return null;
        // Ray parameter where the view ray crosses z = 0.5; a non-positive value means the face is
        // at or behind the eye.
        float t = (0.5F - EYE.z) / LOOK.z;
        if (t <= 0.0F) return null;
        // Offsets from the plate centre; for a card with reach 0.45 a hit must lie within local x
        // and y 0.05..0.95.
        float x = EYE.x + LOOK.x * t - 0.5F, y = EYE.y + LOOK.y * t - 0.5F;
        float reach = sigil < 0 ? CARD : SIGIL;
        if (Math.abs(x) > reach || Math.abs(y) > reach) return null;
        float cx = tag.method_10583("cx"), cy = tag.method_10583("cy");
        int theme = tag.method_10550("theme");
        // Sigils take a fixed side from the table; cards use theme 1 for bee, theme 2 for the
        // other side, and otherwise the sign of the panel side test at the plate centre.
        boolean bee = sigil >= 0 ? SIGIL_BEE[sigil]
                : theme == 1 || (theme != 2 && BeelzebubPanelGeometry.side(
                        new BeelzebubPanelGeometry.Point(0.5F, 0.5F, 0F, 0F),
                        cx, cy, w, h) >= 0F);
        // Sigil ids are 1000 plus the index; card ids hash their geometry, so two cards with
        // identical cx, cy, w and h count as one hover target.
        Hover hover = new Hover(sigil >= 0 ? 1000 + sigil : Objects.hash(cx, cy, w, h), sigil, bee,
                cx, cy, w, h, tag.method_10577("bat"), theme);
        seen = true;
        // The sound plays only when the hovered id changes, not on every frame of a steady hover.
        if (hover.id() != current) {
            current = hover.id();
            mc.method_1483().method_4873(class_1109.method_4757(
                    bee ? class_3417.field_20607
                            : class_3417.field_14760, 1.0F, bee ? 0.15F : 0.12F));
        }
        return hover;
    }

    /** Scales around the plate's centre. */
    public static void grow(Hover h, class_4587 matrices) {
        // Translating to the centre, scaling, and translating back keeps the plate centred at
        // (0.5, 0.5) while it grows.
        float s = h.sigil() >= 0 ? GROW_SIGIL : GROW;
        matrices.method_46416(0.5F, 0.5F, 0);
        matrices.method_22905(s, s, 1);
        matrices.method_46416(-0.5F, -0.5F, 0);
    }

    public static void gild(Hover h, class_4587 matrices, class_4588 out) {
        Matrix4f pose = matrices.method_23760().method_23761();
        long now = class_156.method_658();
        // Sigils get an animated ring driven by seconds; cards get a frame plus the
        // millisecond-timed shine.
        if (h.sigil() >= 0) ring(h, pose, out, now / 1000F);
        else {
            frame(h, pose, out);
            shine(h, pose, out, now);
        }
    }

    private static BeelzebubPanelGeometry.Point pt(float x, float y) {
        return new BeelzebubPanelGeometry.Point(x, y, 0F, 0F);
    }

    private static void vertex(class_4588 out, Matrix4f pose,
            float x, float y, float z, int rgb, int alpha) {
        out.method_22918(pose, x, y, z)
                .method_1336(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255,
                        Math.max(0, Math.min(255, alpha))).method_1344();
    }

    /**
     * Emits a convex polygon as a triangle fan, writing each triangle as a four-vertex quad with
     * its last corner repeated, since the buffer takes quads.
     */
    private static void fan(class_4588 out, Matrix4f pose, float z,
            int rgb, int alpha, List<BeelzebubPanelGeometry.Point> pts) {
        for (int i = 1; i + 1 < pts.size(); i++) {
            var a = pts.get(0);
            var b = pts.get(i);
            var c = pts.get(i + 1);
            vertex(out, pose, a.x(), a.y(), z, rgb, alpha);
            vertex(out, pose, b.x(), b.y(), z, rgb, alpha);
            vertex(out, pose, c.x(), c.y(), z, rgb, alpha);
            vertex(out, pose, c.x(), c.y(), z, rgb, alpha);
        }
    }

    /**
     * Builds a quad of thickness `blocks` in block units around the edge from (x,y) to (a,b),
     * extended by half that thickness at each end so neighbouring edges overlap at corners.
     */
    private static List<BeelzebubPanelGeometry.Point> strip(float x, float y,
            float a, float b, float blocks, float w, float h) {
        float dx = a - x, dy = b - y;
        float len = (float) Math.hypot(dx, dy);
        // Degenerate edges shorter than 1e-4 yield no strip.
        if (len < 1.0e-4F) return List.of();
        float nx = -dy / len, ny = dx / len;
        // The unit normal is rescaled by the plate size to block units, so the strip width stays
        // `blocks` whatever w and h are. Example: w=2, h=1, horizontal edge, normal (0,1): half =
        // 0.0085/1/2 = 0.00425.
        float half = blocks / (float) Math.hypot(nx * w, ny * h) / 2F;
        // Same correction along the edge: for that edge of length 1 and w=2, reach = 0.0085/2/2 =
        // 0.002125 local, i.e. 0.00425 blocks.
        float reach = blocks / 2F / (float) Math.hypot(dx * w, dy * h);
        nx *= half;
        ny *= half;
        dx *= reach;
        dy *= reach;
        x -= dx;
        y -= dy;
        a += dx;
        b += dy;
        return List.of(
                pt(x + nx, y + ny), pt(x - nx, y - ny),
                pt(a - nx, b - ny), pt(a + nx, b + ny));
    }

    private static List<BeelzebubPanelGeometry.Point> side(
            List<BeelzebubPanelGeometry.Point> poly, Hover h, boolean bee) {
        // Themes 1 and 2 put the whole strip on one side; other themes split it along the panel
        // boundary.
        if (h.theme() == 1) return bee ? poly : List.of();
        if (h.theme() == 2) return bee ? List.of() : poly;
        return BeelzebubPanelGeometry.clip(
                poly, h.cx(), h.cy(), h.w(), h.h(), bee);
    }

    /* Two nested outline rings, each split into bee and rose halves. */
    private static void frame(Hover h, Matrix4f pose, class_4588 out) {
        final float[] inset = {0.007F, 0.031F};
        final float[] blocks = {0.0085F, 0.0052F};
        final int[] alpha = {0xFF, 0xE1};
        for (int ring = 0; ring < 2; ring++) {
            ArrayList<BeelzebubPanelGeometry.Point> loop = new ArrayList<>();
            // Insets are in block units, so dividing by the plate size gives the local scale.
            // Example: w=2 and inset 0.007 give sx = 0.993, pulling each edge in by 0.0035 local,
            // i.e. 0.007 blocks.
            float sx = 1F - 2F * inset[ring] / h.w();
            float sy = 1F - 2F * inset[ring] / h.h();
            if (h.bat()) {
                for (var p : BeelzebubPanelGeometry.outline(true))
                    loop.add(pt(0.5F + (p.x() - 0.5F) * sx,
                            0.5F + (p.y() - 0.5F) * sy));
            } else {
                float l = 0.5F - .5F * sx, r = 0.5F + .5F * sx;
                float u = 0.5F - .5F * sy, d = 0.5F + .5F * sy;
                loop.addAll(List.of(pt(l, u), pt(r, u), pt(r, d), pt(l, d)));
            }
            for (int i = 0; i < loop.size(); i++) {
                var a = loop.get(i);
                var b = loop.get((i + 1) % loop.size());
                var q = strip(a.x(), a.y(), b.x(), b.y(), blocks[ring], h.w(), h.h());
                for (boolean bee : new boolean[] {true, false}) {
                    var part = side(q, h, bee);
                    // Clipped pieces with fewer than three points have no area and are skipped.
                    if (part.size() >= 3)
                        fan(out, pose, FRAME_Z, bee ? GOLD : ROSE, alpha[ring], part);
                }
            }
        }
    }

    private static void shine(Hover h, Matrix4f pose, class_4588 out, long now) {
        // Example: now mod 4300 = 1700 gives phase 0.5; anything past 3400 gives phase ≥ 1, the
        // rest period.
        float phase = now % (long) (SWEEP_MS + HOVER_ANIM_REST_MS) / SWEEP_MS;
        if (phase >= 1) return;
        float w = h.w(), hh = h.h();
        double cs = Math.cos(SWEEP), sn = Math.sin(SWEEP), band = .15;
        // Half the plate's extent along the sweep direction plus the band width, so the band
        // starts and ends fully off the plate.
        double reach = Math.abs(w / 2 * cs) + Math.abs(hh / 2 * sn) + band;
        double centre = -reach + 2 * reach * phase;
        // Cards keep the sheen 0.03 blocks inside each edge; bat plates use a fixed inner box.
        float ix = .03F / w, iy = .03F / hh;
        List<float[]> region = h.bat() ? List.of(new float[] {.1F, .22F},
                new float[] {.9F, .22F}, new float[] {.9F, .78F}, new float[] {.1F, .78F})
                : List.of(new float[] {ix, iy}, new float[] {1 - ix, iy},
                        new float[] {1 - ix, 1 - iy}, new float[] {ix, 1 - iy});
        for (int side = 0; side < 2; side++) {
            // The band is cut into two halves split at its centre line, so a vertex lies on the
            // peak and the alpha ramps linearly from 0 at each band edge up to 72 at the centre.
            var part = cut(region, cs, sn, w, hh,
                    side == 0 ? centre - band : centre, true);
            part = cut(part, cs, sn, w, hh,
                    side == 0 ? centre : centre + band, false);
            for (int i = 1; i + 1 < part.size(); i++) {
                for (float[] v : new float[][] {
                        part.get(0), part.get(i), part.get(i + 1), part.get(i + 1)}) {
                    double d = Math.abs(along(v, cs, sn, w, hh) - centre);
                    vertex(out, pose, v[0], v[1], SHINE_Z, SHEEN,
                            (int) Math.round(72 * Math.max(0, 1 - d / band)));
                }
            }
        }
    }

    private static double along(float[] p, double cs, double sn, float w, float h) {
        /* Position along the sweep direction, measured in plate units. */
        return (p[0] - .5) * w * cs + (p[1] - .5) * h * sn;
    }

    /**
     * Clips a convex polygon to the half-plane where `along` is at least `bound` (`above`) or at
     * most it, adding a crossing point for each edge whose ends fall on opposite sides.
     */
    private static List<float[]> cut(List<float[]> poly, double cs, double sn,
            float w, float h, double bound, boolean above) {
        var out = new ArrayList<float[]>();
        if (poly.isEmpty()) return out;
        var a = poly.get(poly.size() - 1);
        double da = (along(a, cs, sn, w, h) - bound) * (above ? 1 : -1);
        for (var b : poly) {
            double db = (along(b, cs, sn, w, h) - bound) * (above ? 1 : -1);
            if ((da >= 0) != (db >= 0)) {
                // Linear interpolation factor where the signed distance reaches zero; the signs
                // differ, so the denominator is non-zero.
                double t = da / (da - db);
                out.add(new float[] {(float) (a[0] + (b[0] - a[0]) * t),
                        (float) (a[1] + (b[1] - a[1]) * t)});
            }
            if (db >= 0) out.add(b);
            a = b;
            da = db;
        }
        return out;
    }

    private static void ring(Hover h, Matrix4f pose, class_4588 out, float t) {
        int hue = h.bee() ? GOLD : ROSE, seg = 28;
        // Brightness factor between 0.82 and 1.0, oscillating at 4.2 radians per second.
        float shimmer = .82F + .18F * (float) Math.sin(t * 4.2);
        // Each band holds inner radius, outer radius, inner alpha and outer alpha: a solid thin
        // ring at alpha 235, then a glow fading from 150 to 0 out to radius 0.74.
        for (float[] band : new float[][] {{.452F, .492F, 235F, 235F}, {.492F, .74F, 150F, 0F}})
            for (int i = 0; i < seg; i++) {
                // 28 segments, each drawn as one quad between the two radii.
                double a0 = Math.PI * 2 * i / seg, a1 = Math.PI * 2 * (i + 1) / seg;
                float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
                float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
                int wi = Math.round(band[2] * shimmer), wo = Math.round(band[3] * shimmer);
                vertex(out, pose, .5F + c0 * band[0], .5F + s0 * band[0], FRAME_Z, hue, wi);
                vertex(out, pose, .5F + c0 * band[1], .5F + s0 * band[1], FRAME_Z, hue, wo);
                vertex(out, pose, .5F + c1 * band[1], .5F + s1 * band[1], FRAME_Z, hue, wo);
                vertex(out, pose, .5F + c1 * band[0], .5F + s1 * band[0], FRAME_Z, hue, wi);
            }
    }
}
