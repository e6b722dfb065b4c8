/*
 * Builds camera-relative coloured quads for small dome effects: a faceted glass shell with flecks,
 * a glow pass with satellite bubbles, aura discs, motes and a pop ripple, a roar shockwave of
 * ground rings and a spherical front, and a black-hole well of ground disc, rings, funnel bands,
 * streaks, motes and glints. Each emitter gets its buffer from the supplied source and, when that
 * source is the immediate kind, finishes the layer before returning. Shell and wave share the
 * point and colour arrays, and band shares the grid arrays. Nearly every colour passes through
 * iris, which writes the shared IRIS_RGB that callers read straight away, so emitter calls that
 * overlap would overwrite each other's data. The well also sets the static shaderSafe flag that
 * decides the vertex format of every quad it writes.
 */
package dev.prince.grimwake.cthulhu.abilities.client;

import dev.prince.grimwake.cthulhu.CthulhuMenu;
import dev.prince.grimwake.cthulhu.charm.client.RenderSafe;
import dev.prince.grimwake.cthulhu.client.CthGlow;
import dev.prince.grimwake.cthulhu.client.DomainVisuals;

import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Procedural emitters for the small Cthulhu domes: the stained-glass dome shell, its glow
 * and satellite bubbles, the roar shockwave and the black-hole well. Everything is written
 * as raw coloured quads into the given buffers; positions are camera-relative.
 */
public final class MiniDome {
    /**
     * Static-only holder; nothing creates instances.
     */
    private MiniDome() {}

    public static final int MAX = 6;
    public static final int MAX_DROWN = 4;
    public static final int MAX_WELL = 3;
    /**
     * The sphere grid has LAT latitude steps and LON longitude steps, giving (24+1)·(48+1) = 1225
     * points: both poles are included and the seam column is duplicated.
     */
    public static final int LAT = 24;
    public static final int LON = 48;
    /** Distance beyond which dome pieces are skipped. */
    public static final double CULL = 48.0;

    /** Alpha scale of the glass body. */
    static final float BODY = 0.66f;

    /**
     * Trig tables filled once by the static block below and shared by shell and wave, so neither
     * calls sin or cos per grid point.
     */
    private static final float[] sinLat = new float[LAT + 1], cosLat = new float[LAT + 1];
    private static final float[] sinLon = new float[LON + 1], cosLon = new float[LON + 1];
    /**
     * Scratch point positions, one entry per grid point, indexed as i·(LON+1)+j. Shell and wave
     * overwrite them on every call.
     */
    private static final float[] pointX = new float[(LAT + 1) * (LON + 1)];
    private static final float[] pointY = new float[pointX.length], pointZ = new float[pointX.length];
    /**
     * Four floats per grid point (red, green, blue, alpha) at offset idx·4.
     */
    private static final float[] pointColor = new float[pointX.length * 4];
    /** Stained-glass spectrum stops; the last equals the first so the hue wraps. */
    private static final float[][] IRIS = {
            {0.98f, 0.12f, 0.48f}, {1.0f, 0.28f, 0.1f}, {1.0f, 0.93f, 0.14f}, {0.25f, 1.0f, 0.3f},
            {0.08f, 1.0f, 0.92f}, {0.22f, 0.43f, 1.0f}, {0.7f, 0.25f, 1.0f}, {0.98f, 0.12f, 0.48f},
    };
    /**
     * Output of iris. Every caller copies or uses these three values before the next iris or hue
     * call replaces them.
     */
    private static final float[] IRIS_RGB = new float[3];
    /**
     * Horizontal axes along x and z, so a disc built on them lies flat, as the pop ripple in light
     * does.
     */
    private static final Vector3f FLAT_U = new Vector3f(1.0f, 0.0f, 0.0f);
    private static final Vector3f FLAT_V = new Vector3f(0.0f, 0.0f, 1.0f);

    /**
     * Running emission counters. {@link #shells} counts dome meshes, {@link #glows} central
     * glow discs, {@link #motes} inner motes, {@link #ripples} pop ripples, {@link #bands} flat
     * rings, {@link #waves} roar fronts, {@link #fieldMotes} roar motes,
     * {@link #wellRings}/{@link #wellEdges}/{@link #wellStreaks}/{@link #wellMotes}/
     * {@link #wellGlints}/{@link #wellDecals}/{@link #wellPulses} the black-hole well,
     * {@link #satelliteDraws} satellite bubbles, {@link #auraDiscs} the aura discs.
     */
    public static long shells, glows, motes, ripples, bands, waves, fieldMotes;
    public static long wellRings, wellEdges, wellStreaks, wellMotes, wellGlints, wellDecals, wellPulses;
    public static long satelliteDraws, auraDiscs;

    /** Whether the last well pass used the shader-pack-safe textured layer on {@link #WHITE}. */
    public static boolean lastWellSafe;

    /** Theme the last shell pass shaded with. */
    public static int lastShellTheme = -1;

    static {
        // Latitude runs from -π/2 at i = 0 (bottom pole) to +π/2 at i = LAT; for example i = 12
        // gives angle 0, the equator.
        for (int i = 0; i <= LAT; i++) {
            double a = Math.PI * (-0.5 + i / (double) LAT);
            sinLat[i] = (float) Math.sin(a);
            cosLat[i] = (float) Math.cos(a);
        }
        // Longitude runs from 0 to 2π inclusive. Entry LON repeats entry 0, so the last column of
        // panels closes the seam.
        for (int j = 0; j <= LON; j++) {
            double a = 2.0 * Math.PI * j / (double) LON;
            sinLon[j] = (float) Math.sin(a);
            cosLon[j] = (float) Math.cos(a);
        }
    }

    /**
     * Nested subclass whose static fields build the two custom layers from constants named through
     * Layers. The private constructor is not called anywhere in the shown code.
     */
    static final class Layers extends class_1921 {
        private Layers() {
            super("grimwake_cth2_unused", class_290.field_1592, class_293.class_5596.field_27382,
                    0, false, false, () -> {}, () -> {});
        }

        /** Dome shells: translucent coloured quads, no face culling. */
        static final class_1921 SHELL = class_1921.method_24049("grimwake_cth2_minidome",
                class_290.field_1576, class_293.class_5596.field_27382, 262144, false, true,
                class_1921.class_4688.method_23598()
                        .method_34578(Layers.field_29442)
                        .method_23615(Layers.field_21370)
                        .method_23603(Layers.field_21345)
                        .method_23616(Layers.field_21350)
                        .method_23617(false));

        /** Glow discs: additive blend. */
        static final class_1921 GLOW = class_1921.method_24049("grimwake_cth2_miniglow",
                class_290.field_1576, class_293.class_5596.field_27382, 32768, false, true,
                class_1921.class_4688.method_23598()
                        .method_34578(Layers.field_29442)
                        .method_23615(Layers.field_21366)
                        .method_23603(Layers.field_21345)
                        .method_23616(Layers.field_21350)
                        .method_23617(false));
    }

    /** White texture for the well's shader-pack-safe layer. */
    static final class_2960 WHITE = new class_2960("grimwake_reborn", "textures/fx/cth_white.png");

    /** Set by {@link #well}; when true, quads carry the textured entity vertex elements. */
    private static boolean shaderSafe;

    /**
     * One dome as a stained-glass bubble: a dark glass body with caustic shimmer and an
     * iridescent rim whose hue turns around the view axis. The outer shell also gets fixed
     * highlight flecks and faint facet variation on its camera-facing side.
     */
    public static void shell(class_4587 m, class_4597 vcp, class_243 c, double r, boolean inward, double t,
                             int theme, float globalAlpha, boolean drown,
                             Vector3f u, Vector3f v) {
        // A nearly invisible or degenerate dome writes nothing, does not count toward shells and
        // leaves lastShellTheme unchanged.
        if (globalAlpha <= 0.01f || r <= 0.05) return;
        // Clamps the theme into the BODY table range; with five entries, theme 9 becomes 4 and
        // theme -1 becomes 0.
        int th = Math.max(0, Math.min(CthulhuMenu.BODY.length - 1, theme));
        int body = CthulhuMenu.BODY[th];
        // The body colour adds at most 0.006 per channel to a tiny base, so the glass stays near
        // black. For example, an outward shell with body red 255 gets br = 0.006 + 0.006 = 0.012.
        float br = (inward ? 0.004f : 0.006f) + ((body >> 16) & 255) / 255.0f * 0.006f;
        float bg = (inward ? 0.005f : 0.007f) + ((body >> 8) & 255) / 255.0f * 0.006f;
        float bb = (inward ? 0.013f : 0.018f) + (body & 255) / 255.0f * 0.006f;
        // Base alpha is 0.96·0.66 ≈ 0.634 for an inward shell and 0.93·0.66 ≈ 0.614 for an outward
        // one.
        float ba = (inward ? 0.96f : 0.93f) * BODY;
        int idx = 0;
        double cx = c.field_1352, cy = c.field_1351, cz = c.field_1350;
        // Positions are camera-relative, so the centre's length is the camera distance. The 1e-6
        // floor avoids dividing by zero when the camera sits at the centre.
        double cd = Math.max(1.0e-6, c.method_1033());
        // Unit vector from the camera toward the dome centre. The front term and the fleck
        // placement both use it.
        float cux = (float) (cx / cd), cuy = (float) (cy / cd), cuz = (float) (cz / cd);
        for (int i = 0; i <= LAT; i++) {
            for (int j = 0; j <= LON; j++) {
                // Unit sphere normal read from the tables; the point is centre + normal·r.
                float nx = cosLat[i] * cosLon[j], ny = sinLat[i], nz = cosLat[i] * sinLon[j];
                double px = cx + nx * r, py = cy + ny * r, pz = cz + nz * r;
                pointX[idx] = (float) px;
                pointY[idx] = (float) py;
                pointZ[idx] = (float) pz;
                // ndv is the absolute cosine between the normal and the camera ray: 1 where the
                // surface faces the camera head-on, near 0 at the silhouette.
                double pl = Math.max(1.0e-6, Math.sqrt(px * px + py * py + pz * pz));
                double ndv = Math.abs((nx * px + ny * py + nz * pz) / pl);
                // Raising edge to the fourth power keeps the iridescence close to the silhouette;
                // edge 0.5 gives rim 0.0625, edge 0.9 gives about 0.656.
                float edge = (float) Math.max(0.0, 1.0 - ndv);
                float rim = edge * edge * edge * edge;
                // h maps ny from [-1, 1] to [0, 1]. Cubing it brightens mainly the upper cap: at
                // the equator top = 0.125, at the pole 1.
                float h = (ny + 1.0f) * 0.5f;
                float top = h * h * h;
                // caustic shimmer over the latitude/longitude grid
                float w1 = (float) (Math.sin(i * 0.62 + t * 0.8) * Math.sin(j * 0.41 - t * 0.6 + i * 0.22));
                float w2 = (float) (Math.sin(j * 0.57 + t * 0.5 - i * 0.3) * Math.sin(i * 0.35 + t * 0.7));
                float caus = (float) Math.pow(Math.max(0.0f, 0.5f * (w1 + w2)), 2.6) * 0.014f;
                // rim hue follows the angle around the view axis, snapped to 12 steps
                float su = nx * u.x + ny * u.y + nz * u.z;
                float sv = nx * v.x + ny * v.y + nz * v.z;
                double angle = Math.atan2(sv, su);
                // Hue drifts with time, more slowly in drown mode, and each theme shifts it by
                // 0.027.
                double hue = angle / (Math.PI * 2.0) + t * (drown ? 0.007 : 0.025) + th * 0.027;
                // Snapping to twelfths gives the rim discrete glass panes; for example hue 0.30
                // becomes floor(3.6)/12 = 0.25.
                iris(Math.floor(hue * 12.0) / 12.0, th);
                // Shimmer stays in [0.78, 1.0] in drown mode and [0.64, 1.0] otherwise. In normal
                // mode it moves around the rim with angle·3.
                float shimmer = drown
                        ? 0.89f + 0.11f * (float) Math.sin(t * 0.95 - edge * 5.0f)
                        : 0.82f + 0.18f * (float) Math.sin(angle * 3.0 - t * 2.1 + edge * 4.0f);
                float shine = rim * 1.08f * shimmer + edge * edge * (drown ? 0.012f : 0.016f);
                // front is positive only where the normal points back toward the camera, opposite
                // the camera-to-centre direction. It is forced to 0 for inward shells, which
                // removes their facet variation.
                float front = inward ? 0.0f : Math.max(0.0f, -(nx * cux + ny * cuy + nz * cuz));
                // (i·11 + j·7) % 5 - 2 runs from -2 to 2, giving a fixed offset of up to ±0.006
                // scaled by front. For i = 1, j = 1: 18 % 5 = 3, so the offset is 0.003·front.
                float facet = ((i * 11 + j * 7) % 5 - 2) * 0.003f * front;
                pointColor[idx * 4] = Math.min(1.0f, br + 0.006f * top + caus * 0.25f + IRIS_RGB[0] * shine + facet * 0.6f);
                pointColor[idx * 4 + 1] = Math.min(1.0f, bg + 0.008f * top + caus * 0.42f + IRIS_RGB[1] * shine + facet * 0.8f);
                pointColor[idx * 4 + 2] = Math.min(1.0f, bb + 0.013f * top + caus * 0.6f + IRIS_RGB[2] * shine + facet);
                // Alpha is capped at 0.86 before globalAlpha is applied. An outward point at full
                // rim reaches 0.614 + 0.22 ≈ 0.834.
                pointColor[idx * 4 + 3] = Math.min(0.86f, ba + 0.22f * rim) * globalAlpha;
                idx++;
            }
        }
        class_1921 layer = Layers.SHELL;
        class_4588 buf = vcp.getBuffer(layer);
        // Pose matrix of the current stack entry; every vertex below is transformed by it.
        Matrix4f mat = m.method_23760().method_23761();
        // flat-shaded panels spanning two grid cells each way
        for (int i = 0; i < LAT; i += 2) {
            for (int j = 0; j < LON; j += 2) {
                int a = i * (LON + 1) + j;
                int b = a + 2, cc = a + 2 * (LON + 1) + 2, d = a + 2 * (LON + 1);
                // Each channel is the mean of the four corner colours, so a panel is flat-shaded
                // and the per-point variation shows up as faceting.
                float r0 = face(a, b, cc, d, 0), g0 = face(a, b, cc, d, 1);
                float b0 = face(a, b, cc, d, 2), a0 = face(a, b, cc, d, 3);
                faceVert(buf, mat, a, r0, g0, b0, a0);
                faceVert(buf, mat, b, r0, g0, b0, a0);
                faceVert(buf, mat, cc, r0, g0, b0, a0);
                faceVert(buf, mat, d, r0, g0, b0, a0);
            }
        }
        // Only the outer shell gets the highlight flecks. They go into the same buffer and the
        // same layer batch as the panels.
        if (!inward) pixelGlints(buf, mat, c, r, th, globalAlpha, drown, u, v, cux, cuy, cuz);
        // With an immediate source, this layer's batch is finished here, so the dome's quads are
        // issued before the next emitter asks for a buffer.
        if (vcp instanceof class_4597.class_4598 imm) imm.method_22994(layer);
        shells++;
        lastShellTheme = th;
    }

    /**
     * Interpolates the stained-glass spectrum at a wrapped hue into {@link #IRIS_RGB}; for every
     * theme but 1 the result is blended toward the theme's body and rim colours.
     */
    private static void iris(double raw, int th) {
        // Wraps any hue into [0, 1); for example -0.25 becomes 0.75.
        double frac = raw - Math.floor(raw);
        // Since frac < 1, seg < 7 and s0 is at most 6, so IRIS[s0 + 1] always exists. For example,
        // frac 0.5 gives seg 3.5: halfway between stops 3 and 4.
        double seg = frac * (IRIS.length - 1);
        int s0 = (int) seg;
        float k = (float) (seg - s0);
        for (int i = 0; i < 3; i++) IRIS_RGB[i] = IRIS[s0][i] + (IRIS[s0 + 1][i] - IRIS[s0][i]) * k;
        // Theme 1 keeps the raw spectrum. Every other theme is pulled toward its own colours. This
        // method does not clamp th; every caller in this class passes an already clamped theme.
        if (th == 1) return;
        int body = CthulhuMenu.BODY[th], rim = CthulhuMenu.RIM[th];
        float tint = th == 4 ? 0.76f : 0.66f;
        for (int i = 0; i < 3; i++) {
            // Shifts 16, 8 and 0 pick the red, green and blue bytes of the packed colours.
            int sh = (2 - i) * 8;
            // The target colour is 42% body and 58% rim. The spectrum keeps 34% of its own colour,
            // or 24% for theme 4.
            float c = (((body >> sh) & 255) * 0.42f + ((rim >> sh) & 255) * 0.58f) / 255.0f;
            IRIS_RGB[i] = IRIS_RGB[i] * (1.0f - tint) + c * tint;
        }
    }

    /**
     * Writes one shared grid point with its own colour; wave uses it, so its shading is smooth
     * rather than faceted.
     */
    private static void vert(class_4588 buf, Matrix4f m, int k) {
        buf.method_22918(m, pointX[k], pointY[k], pointZ[k])
                .method_22915(pointColor[k * 4], pointColor[k * 4 + 1], pointColor[k * 4 + 2], pointColor[k * 4 + 3])
                .method_1344();
    }

    /**
     * Average of one colour channel over four grid points, used to flat-shade a shell panel.
     */
    private static float face(int a, int b, int c, int d, int channel) {
        return (pointColor[a * 4 + channel] + pointColor[b * 4 + channel]
                + pointColor[c * 4 + channel] + pointColor[d * 4 + channel]) * 0.25f;
    }

    private static void faceVert(class_4588 buf, Matrix4f m, int k, float r, float g, float b, float a) {
        buf.method_22918(m, pointX[k], pointY[k], pointZ[k]).method_22915(r, g, b, a).method_1344();
    }

    /** Small fixed highlight flecks on the camera-facing side of the dome, in the theme's rim colour. */
    private static void pixelGlints(class_4588 buf, Matrix4f m, class_243 c, double r, int theme, float globalAlpha,
                                    boolean drown, Vector3f u, Vector3f v, float cux, float cuy, float cuz) {
        // Fleck colour stays pale, lifted toward the theme rim colour: red lies in [0.5, 0.87],
        // green in [0.58, 0.92] and blue in [0.62, 0.94].
        int rim = CthulhuMenu.RIM[theme];
        float r0 = 0.5f + 0.37f * ((rim >> 16) & 255) / 255.0f;
        float g0 = 0.58f + 0.34f * ((rim >> 8) & 255) / 255.0f;
        float b0 = 0.62f + 0.32f * (rim & 255) / 255.0f;
        // Drown and normal modes use different fixed fleck layouts. Each call gives the fleck
        // centre in radius units on u/v, its width and height as fractions of r, and its alpha.
        if (drown) {
            pixel(buf, m, c, r, u, v, cux, cuy, cuz, -0.57f, 0.48f, 0.09f, 0.2f, r0, g0, b0, 0.42f * globalAlpha);
            pixel(buf, m, c, r, u, v, cux, cuy, cuz, -0.44f, 0.6f, 0.16f, 0.07f, r0, g0, b0, 0.47f * globalAlpha);
            pixel(buf, m, c, r, u, v, cux, cuy, cuz, -0.52f, 0.31f, 0.06f, 0.07f, r0, g0, b0, 0.28f * globalAlpha);
            pixel(buf, m, c, r, u, v, cux, cuy, cuz, 0.43f, -0.37f, 0.07f, 0.07f, r0, g0, b0, 0.22f * globalAlpha);
        } else {
            pixel(buf, m, c, r, u, v, cux, cuy, cuz, -0.46f, 0.47f, 0.25f, 0.08f, r0, g0, b0, 0.47f * globalAlpha);
            pixel(buf, m, c, r, u, v, cux, cuy, cuz, -0.56f, 0.36f, 0.07f, 0.13f, r0, g0, b0, 0.43f * globalAlpha);
            pixel(buf, m, c, r, u, v, cux, cuy, cuz, -0.39f, 0.29f, 0.07f, 0.07f, r0, g0, b0, 0.25f * globalAlpha);
            pixel(buf, m, c, r, u, v, cux, cuy, cuz, 0.46f, -0.39f, 0.1f, 0.06f, r0, g0, b0, 0.21f * globalAlpha);
        }
    }

    /** One fleck quad at local dome coordinates on the camera-facing side of the shell of radius {@code r}. */
    private static void pixel(class_4588 buf, Matrix4f m, class_243 c, double r,
                              Vector3f u, Vector3f v, float cux, float cuy, float cuz,
                              float lx, float ly, float hw, float hh,
                              float cr, float cg, float cb, float ca) {
        // d is the depth that puts the fleck on the sphere's front surface, sqrt(1 - lx² - ly²).
        // The 0.05 floor keeps the root defined and the extra 0.025 lifts the fleck just off the
        // panels. For (-0.46, 0.47): sqrt(0.5675) + 0.025 ≈ 0.778.
        float d = (float) Math.sqrt(Math.max(0.05f, 1.0f - lx * lx - ly * ly)) + 0.025f;
        // Subtracting cu·d moves the point toward the camera, because cu points from the camera to
        // the centre.
        float wx = (float) (c.field_1352 + r * (u.x * lx + v.x * ly - cux * d));
        float wy = (float) (c.field_1351 + r * (u.y * lx + v.y * ly - cuy * d));
        float wz = (float) (c.field_1350 + r * (u.z * lx + v.z * ly - cuz * d));
        // Half extents in blocks; for r = 4 and hw = 0.25, sx = 0.5, so the fleck is one block
        // wide.
        float sx = (float) r * hw * 0.5f, sy = (float) r * hh * 0.5f;
        satVert(buf, m, wx, wy, wz, u, v, -sx, -sy, cr, cg, cb, ca);
        satVert(buf, m, wx, wy, wz, u, v, sx, -sy, cr, cg, cb, ca);
        satVert(buf, m, wx, wy, wz, u, v, sx, sy, cr, cg, cb, ca);
        satVert(buf, m, wx, wy, wz, u, v, -sx, sy, cr, cg, cb, ca);
    }

    private static void satVert(class_4588 buf, Matrix4f m, float cx, float cy, float cz,
                                Vector3f u, Vector3f v, float lx, float ly,
                                float r, float g, float b, float a) {
        // Offsets the centre within the u/v plane, so the quad always faces the viewer.
        buf.method_22918(m, cx + u.x * lx + v.x * ly, cy + u.y * lx + v.y * ly, cz + u.z * lx + v.z * ly)
                .method_22915(r, g, b, a).method_1344();
    }

    /**
     * One small bubble billboarded on {@code u}/{@code v}: a dark centre, an iridescent band
     * fading to a transparent rim, and a square glint.
     */
    private static void satellite(class_4588 buf, Matrix4f m, float cx, float cy, float cz, float radius, double hue,
                                  int theme, float globalAlpha, Vector3f u, Vector3f v) {
        // Each of the 8 wedges writes three quads. The first is a triangle, because its first and
        // fourth vertices share the centre. The second runs from the dark core to the coloured
        // band, and the third fades from the band to alpha 0 at 1.12·radius.
        final int segs = 8;
        float inner = radius * 0.7f, mid = radius * 0.94f, outer = radius * 1.12f;
        float core = 0.006f, depth = 0.009f, vein = 0.018f;
        float ba = 0.66f * globalAlpha, ra = 0.8f * globalAlpha;
        for (int j = 0; j < segs; j++) {
            double a0 = 2.0 * Math.PI * j / segs, a1 = 2.0 * Math.PI * (j + 1) / segs;
            float ux0 = (float) Math.cos(a0), vy0 = (float) Math.sin(a0);
            float ux1 = (float) Math.cos(a1), vy1 = (float) Math.sin(a1);
            // dark centre
            satVert(buf, m, cx, cy, cz, u, v, 0.0f, 0.0f, core, depth, vein, ba);
            satVert(buf, m, cx, cy, cz, u, v, inner * ux0, inner * vy0, core, depth, vein, ba);
            satVert(buf, m, cx, cy, cz, u, v, inner * ux1, inner * vy1, core, depth, vein, ba);
            satVert(buf, m, cx, cy, cz, u, v, 0.0f, 0.0f, core, depth, vein, ba);
            // iridescent band + transparent rim
            iris(Math.floor((hue + j / (double) segs) * 8.0) / 8.0, theme);
            float ir = IRIS_RGB[0], ig = IRIS_RGB[1], ib = IRIS_RGB[2];
            satVert(buf, m, cx, cy, cz, u, v, inner * ux0, inner * vy0, core, depth, vein, ba);
            satVert(buf, m, cx, cy, cz, u, v, mid * ux0, mid * vy0, ir, ig, ib, ra);
            satVert(buf, m, cx, cy, cz, u, v, mid * ux1, mid * vy1, ir, ig, ib, ra);
            satVert(buf, m, cx, cy, cz, u, v, inner * ux1, inner * vy1, core, depth, vein, ba);
            satVert(buf, m, cx, cy, cz, u, v, mid * ux0, mid * vy0, ir, ig, ib, ra);
            satVert(buf, m, cx, cy, cz, u, v, outer * ux0, outer * vy0, ir, ig, ib, 0.0f);
            satVert(buf, m, cx, cy, cz, u, v, outer * ux1, outer * vy1, ir, ig, ib, 0.0f);
            satVert(buf, m, cx, cy, cz, u, v, mid * ux1, mid * vy1, ir, ig, ib, ra);
        }
        // glint highlight, upper left
        float gx = -radius * 0.28f, gy = radius * 0.3f, gr = radius * 0.1f, ga = 0.6f * globalAlpha;
        satVert(buf, m, cx, cy, cz, u, v, gx - gr, gy - gr, 0.82f, 0.98f, 1.0f, ga);
        satVert(buf, m, cx, cy, cz, u, v, gx + gr, gy - gr, 0.82f, 0.98f, 1.0f, ga);
        satVert(buf, m, cx, cy, cz, u, v, gx + gr, gy + gr, 0.82f, 0.98f, 1.0f, ga);
        satVert(buf, m, cx, cy, cz, u, v, gx - gr, gy + gr, 0.82f, 0.98f, 1.0f, ga);
    }

    /** Two or three small bubbles beside the dome: swaying in place, or rising and wrapping in drown mode. */
    private static void satellites(class_4587 m, class_4597 vcp, class_243 c, double r, double t, int theme,
                                   long seed, float globalAlpha, boolean drown, int quality,
                                   Vector3f u, Vector3f v) {
        class_1921 layer = Layers.SHELL;
        class_4588 buf = vcp.getBuffer(layer);
        Matrix4f mat = m.method_23760().method_23761();
        // High quality adds a third bubble.
        int count = quality >= 2 ? 3 : 2;
        float base = (float) r;
        // The low 8 bits of the seed times 0.0246 give a phase from 0 to about 6.27, close to one
        // sine period, so bubbles of different domes sway out of step.
        double popPhase = (seed & 255L) * 0.0246;
        for (int k = 0; k < count; k++) {
            double ox, oy;
            if (drown) {
                // rise from below the dome to above it, then wrap
                double rise = t * (0.18 + 0.025 * k) + k * 0.36 + ((seed & 31L) * 0.003);
                rise -= Math.floor(rise);
                ox = r * (1.1 + 0.06 * Math.sin(t * 0.7 + k * 1.9 + popPhase));
                oy = r * (-0.7 + 1.55 * rise);
            } else {
                // Fixed anchor points in the view plane: left, right and upper right of the dome,
                // in radius units.
                double bx = k == 0 ? -1.21 : k == 1 ? 1.20 : 0.72;
                double by = k == 0 ? 0.34 : k == 1 ? -0.29 : 1.06;
                ox = r * (bx + 0.05 * Math.sin(t * 0.57 + k * 1.7 + popPhase));
                oy = r * (by + 0.09 * Math.sin(t * 0.75 + k * 2.1 + popPhase));
            }
            float wx = (float) (c.field_1352 + u.x * ox + v.x * oy);
            float wy = (float) (c.field_1351 + u.y * ox + v.y * oy);
            float wz = (float) (c.field_1350 + u.z * ox + v.z * oy);
            // skip bubbles farther than 48 blocks from the camera
            if (wx * wx + wy * wy + wz * wz > 48.0 * 48.0) continue;
            // Bubble radii are fixed fractions of the dome radius; for r = 4 they are 0.42, 0.336
            // and 0.288 blocks.
            float sr = base * (k == 0 ? 0.105f : k == 1 ? 0.084f : 0.072f);
            // The hue starts from the seed's low 10 bits and drifts slowly. Each bubble is offset
            // by 0.21.
            satellite(buf, mat, wx, wy, wz, sr, ((seed & 1023L) / 1024.0) + t * 0.018 + k * 0.21,
                    theme, globalAlpha, u, v);
            satelliteDraws++;
        }
        // The bubbles share the shell layer and are finished here, before light fetches the glow
        // buffer.
        if (vcp instanceof class_4597.class_4598 imm) imm.method_22994(layer);
    }

    /**
     * Glow pass for one dome: satellite bubbles, aura discs orbiting the rim, a central glow,
     * inner motes at high quality, and a ground ripple while {@code popAge} is in [0, 1.05].
     * Discs face the viewer along {@code u}/{@code v}.
     */
    public static void light(class_4587 m, class_4597 vcp, class_243 c, double r, double t, int theme,
                             long seed, float globalAlpha, double popAge, boolean drown,
                             Vector3f u, Vector3f v) {
        // Quality 0 or below, or a nearly invisible dome, skips the whole glow pass, satellites
        // included.
        int q = CthGlow.quality();
        if (q <= 0 || globalAlpha <= 0.02f) return;
        int th = Math.max(0, Math.min(CthulhuMenu.BODY.length - 1, theme));
        // Satellites run first and may finish the shell layer before the additive glow buffer is
        // requested.
        satellites(m, vcp, c, r, t, th, seed, globalAlpha, drown, q, u, v);
        class_1921 layer = Layers.GLOW;
        class_4588 buf = vcp.getBuffer(layer);
        Matrix4f mat = m.method_23760().method_23761();
        // aura discs orbiting just inside the dome rim
        int n = q >= 2 ? 8 : 5;
        // Drown mode turns the ring of discs about five times more slowly.
        double acc = drown ? t * 0.025 : t * 0.12;
        for (int k = 0; k < n; k++) {
            double a = 2.0 * Math.PI * k / n + acc;
            // Disc centres sit on a circle of 0.98·r in the view plane, just inside the
            // silhouette.
            double ox = Math.cos(a) * r * 0.98, oy = Math.sin(a) * r * 0.98;
            double wx = c.field_1352 + u.x * ox + v.x * oy;
            double wy = c.field_1351 + u.y * ox + v.y * oy;
            double wz = c.field_1350 + u.z * ox + v.z * oy;
            // Discs farther than 48 blocks from the camera are skipped; the satellites use the
            // same test.
            if (wx * wx + wy * wy + wz * wz > 48.0 * 48.0) continue;
            // Uses the same hue formula as the shell rim at this angle, without snapping, so each
            // disc matches the rim colour behind it.
            iris(a / (Math.PI * 2.0) + t * (drown ? 0.007 : 0.025) + th * 0.027, th);
            float pulse = drown ? 0.88f + 0.12f * (float) Math.sin(t * 0.95)
                    : 0.84f + 0.16f * (float) Math.sin(a * 3.0 - t * 2.1);
            // Disc alpha is 0.09 at high quality and 0.065 otherwise, times the pulse of 0.68 to
            // 1.0.
            float a0 = (q >= 2 ? 0.09f : 0.065f) * globalAlpha * pulse;
            CthGlow.disc(buf, mat, wx, wy, wz, u, v, (float) (r * (q >= 2 ? 0.44 : 0.50)),
                    IRIS_RGB[0], IRIS_RGB[1], IRIS_RGB[2], a0, t, seed + k * 37L, q);
            auraDiscs++;
        }
        // central glow in a seed-dependent, slowly drifting hue
        iris((seed & 1023L) / 1024.0 + t * 0.018 + theme * 0.027, th);
        float cr = IRIS_RGB[0], cg = IRIS_RGB[1], cb = IRIS_RGB[2];
        // Breathing varies the alpha factor between 0.7 and 1.0. The seed joins the sine argument,
        // so domes do not breathe in step.
        float breathe = 0.85f + 0.15f * (float) Math.sin(t * 1.6 + seed);
        CthGlow.disc(buf, mat, c.field_1352, c.field_1351, c.field_1350, u, v, (float) (r * 0.78),
                cr, cg, cb, 0.12f * globalAlpha * breathe, t, seed, q);
        glows++;
        if (q >= 2) {
            // Five motes orbit at different speeds. Their orbit radius uses golden-ratio
            // fractions: k = 1 gives 0.618, so rr = (0.2 + 0.26)·r ≈ 0.46r.
            for (int k = 0; k < 5; k++) {
                double a = t * (0.22 + 0.05 * k) + k * 2.4 + seed * 0.001;
                double rr = r * (0.20 + 0.42 * ((k * 0.618034) % 1.0));
                double h = r * 0.45 * Math.sin(t * 0.45 + k * 1.7);
                // Mote size is 0.045r, 0.065r or 0.085r by k % 3, scaled by a flicker of 0.6 to
                // 1.0.
                float size = (float) (r * (0.045 + 0.02 * (k % 3))) * (0.8f + 0.2f * (float) Math.sin(t * 2.3 + k * 1.9));
                CthGlow.disc(buf, mat, c.field_1352 + Math.cos(a) * rr, c.field_1351 + h,
                        c.field_1350 + Math.sin(a) * rr, u, v, size, cr, cg, cb, 0.34f * globalAlpha, t, seed + k, q);
                motes++;
            }
        }
        // The ripple lies flat at 0.55r below the centre and grows from r to 2.9r as popAge goes
        // from 0 to 1. Between 1.0 and 1.05 its alpha is 0, because k is held at 1.
        if (popAge >= 0.0 && popAge <= 1.05) {
            float k = (float) Math.min(1.0, popAge);
            float fade = (1.0f - k) * (1.0f - k);
            CthGlow.disc(buf, mat, c.field_1352, c.field_1351 - r * 0.55, c.field_1350, FLAT_U, FLAT_V,
                    (float) (r * (1.0 + 1.9 * k)), cr, cg, cb, 0.32f * fade, t, seed + 9L, q);
            ripples++;
        }
        if (vcp instanceof class_4597.class_4598 imm) imm.method_22994(layer);
    }

    /**
     * Returns {scale, alpha, collapse progress}. While forming ({@code sinceCollapse < 0}) the
     * scale eases from 0.15 to 1 over {@code buildSeconds} and progress is -1; once collapsing
     * the scale swells by up to {@code washStrength} while alpha fades over {@code collapseSeconds}.
     */
    public static double[] state(double t, double sinceCollapse, double buildSeconds, double collapseSeconds,
                                 double washStrength) {
        // Collapse branch: k is clamped to 1, but pt is not. Scale settles at 1 + washStrength,
        // alpha reaches 0 once pt ≥ 1, and progress keeps rising. For collapseSeconds 2 and
        // sinceCollapse 1: scale is 1 + 0.75·wash, alpha 0.5 and progress 0.5.
        if (sinceCollapse >= 0.0) {
            double pt = sinceCollapse / collapseSeconds;
            double k = Math.min(1.0, pt);
            return new double[]{1.0 + washStrength * (1.0 - (1.0 - k) * (1.0 - k)), Math.max(0.0, 1.0 - pt), pt};
        }
        // Forming branch: scale eases out from 0.15 to 1, and alpha starts at 0.15 and reaches 1
        // after 0.595·buildSeconds. For buildSeconds 2 and t 1: scale is 0.15 + 0.85·0.75 = 0.7375
        // and alpha is about 0.864.
        double a = Math.min(1.0, t / buildSeconds);
        double ease = 1.0 - (1.0 - a) * (1.0 - a);
        return new double[]{0.15 + 0.85 * ease, Math.min(1.0, 0.15 + t / (buildSeconds * 0.7)), -1.0};
    }

    /** Theme accent tint with each channel capped at 0.8. */
    public static float[] tint(int theme) {
        // Theme is clamped to 0–4 before indexing ACCENT, and the roar pass colours its rings and
        // front with the capped result.
        float[] c = CthGlow.soul(DomainVisuals.ACCENT[Math.max(0, Math.min(4, theme))], 0.5f);
        return new float[]{Math.min(0.8f, c[0]), Math.min(0.8f, c[1]), Math.min(0.8f, c[2])};
    }

    /**
     * Dark blue base added to every band and wave colour, so a black tint still shows.
     */
    private static final float BASE_R = 0.020f, BASE_G = 0.060f, BASE_B = 0.110f;
    private static final float TOP = 0.80f;
    /**
     * Scratch grid for band. Its largest use is 65 columns × 3 rows = 195 entries.
     */
    private static final float[] gridX = new float[260], gridY = new float[gridX.length];
    private static final float[] gridZ = new float[gridX.length], gridColor = new float[gridX.length * 4];

    private static void gridVert(class_4588 buf, Matrix4f m, int k) {
        buf.method_22918(m, gridX[k], gridY[k], gridZ[k])
                .method_22915(gridColor[k * 4], gridColor[k * 4 + 1], gridColor[k * 4 + 2], gridColor[k * 4 + 3])
                .method_1344();
    }

    /**
     * Points are stored column by column (index j·rows + i). Each quad joins rows i and i+1 of
     * columns j and j+1, so segs columns need segs+1 stored columns.
     */
    private static void grid(class_4588 buf, Matrix4f m, int segs, int rows) {
        for (int j = 0; j < segs; j++) {
            for (int i = 0; i < rows - 1; i++) {
                int a = j * rows + i, b = a + 1;
                int cc = (j + 1) * rows + i + 1, d = (j + 1) * rows + i;
                gridVert(buf, m, a);
                gridVert(buf, m, b);
                gridVert(buf, m, cc);
                gridVert(buf, m, d);
            }
        }
    }

    /**
     * Flat horizontal ring around {@code innerRadius}, {@code width} wide, visible only along its
     * middle; {@code stairsCount > 0} modulates the alpha into that many lobes.
     */
    public static void band(class_4588 buf, Matrix4f m, class_243 c, double dy, double innerRadius, double width,
                            float[] col, float alpha, int stairsCount, double spinRad, float contrast) {
        if (alpha <= 0.004f || innerRadius <= 0.05) return;
        // Larger rings get more segments: 64 above radius 5, 48 above 2, otherwise 32.
        int segs = innerRadius > 5.0 ? 64 : innerRadius > 2.0 ? 48 : 32;
        double hw = width * 0.5;
        for (int j = 0; j <= segs; j++) {
            double th = 2.0 * Math.PI * j / segs;
            double cth = Math.cos(th), sth = Math.sin(th);
            // With stairsCount > 0 the alpha swings between 0.2 and 1.0 in that many lobes,
            // rotated by spinRad.
            float mul = stairsCount > 0 ? 0.6f + 0.4f * (float) Math.sin(stairsCount * th - spinRad) : 1.0f;
            for (int i = 0; i < 3; i++) {
                // Three rows at innerRadius - hw, innerRadius and innerRadius + hw. Only the
                // middle row has edge 1, so alpha and tint fall to zero at both sides and the ring
                // fades out from its centre line.
                double r = innerRadius + (i - 1) * hw;
                int k = j * 3 + i;
                float edge = i == 1 ? 1.0f : 0.0f;
                gridX[k] = (float) (c.field_1352 + cth * r);
                gridY[k] = (float) (c.field_1351 + dy);
                gridZ[k] = (float) (c.field_1350 + sth * r);
                gridColor[k * 4] = Math.min(TOP, BASE_R + col[0] * contrast * edge);
                gridColor[k * 4 + 1] = Math.min(TOP, BASE_G + col[1] * contrast * edge);
                gridColor[k * 4 + 2] = Math.min(TOP, BASE_B + col[2] * contrast * edge);
                // Alpha is capped at 0.25 whatever the caller passes.
                gridColor[k * 4 + 3] = Math.min(0.25f, alpha) * edge * mul;
            }
        }
        grid(buf, m, segs, 3);
        bands++;
    }

    /** Spherical roar front of radius {@code r}, visible mostly at its silhouette. */
    public static void wave(class_4588 buf, Matrix4f m, class_243 c, double r, float[] col, float alpha) {
        if (alpha <= 0.004f || r <= 0.05) return;
        int idx = 0;
        double cx = c.field_1352, cy = c.field_1351, cz = c.field_1350;
        for (int i = 0; i <= LAT; i++) {
            for (int j = 0; j <= LON; j++) {
                float nx = cosLat[i] * cosLon[j], ny = sinLat[i], nz = cosLat[i] * sinLon[j];
                double px = cx + nx * r, py = cy + ny * r, pz = cz + nz * r;
                pointX[idx] = (float) px;
                pointY[idx] = (float) py;
                pointZ[idx] = (float) pz;
                double pl = Math.max(1.0e-6, Math.sqrt(px * px + py * py + pz * pz));
                float ndv = (float) Math.abs((nx * px + ny * py + nz * pz) / pl);
                // Alpha follows (1 - ndv)^2.2, near zero where the front faces the camera and
                // strongest at the silhouette.
                float rim = (float) Math.pow(1.0f - ndv, 2.2);
                pointColor[idx * 4] = Math.min(TOP, BASE_R + col[0] * 0.6f);
                pointColor[idx * 4 + 1] = Math.min(TOP, BASE_G + col[1] * 0.6f);
                pointColor[idx * 4 + 2] = Math.min(TOP, BASE_B + col[2] * 0.6f);
                pointColor[idx * 4 + 3] = Math.min(0.25f, alpha) * rim;
                idx++;
            }
        }
        for (int i = 0; i < LAT; i++) {
            for (int j = 0; j < LON; j++) {
                int a = i * (LON + 1) + j;
                // Neighbouring grid points with a stride of LON+1: b is the next column, d the
                // next row and cc both. Every cell is drawn, not one per 2 × 2 block as in shell.
                int b = a + 1, cc = a + LON + 2, d = a + LON + 1;
                vert(buf, m, a);
                vert(buf, m, b);
                vert(buf, m, cc);
                vert(buf, m, d);
            }
        }
        waves++;
    }

    /**
     * Roar shockwave for {@code t} in [0, 1.9]: expanding ground rings, a spherical front at
     * {@code fx >= 2}, and rising motes when quality is also high.
     */
    public static void roar(class_4587 m, class_4597 vcp, class_243 c, double r, double t, int theme,
                            long seed, int fx, Vector3f u, Vector3f v) {
        int q = CthGlow.quality();
        // Only the window 0 ≤ t ≤ 1.9 draws anything; it also needs fx, quality and r above their
        // minimums.
        if (fx <= 0 || q <= 0 || r <= 0.2 || t < 0.0 || t > 1.9) return;
        float[] col = tint(theme);
        Matrix4f mat = m.method_23760().method_23761();
        class_1921 layer = Layers.SHELL;
        class_4588 buf = vcp.getBuffer(layer);
        // fx ≥ 2 adds two delayed rings.
        int rings = fx >= 2 ? 3 : 1;
        for (int i = 0; i < rings; i++) {
            // Each later ring starts 0.22 after the one before and is skipped until its local time
            // is positive.
            double ti = t - i * 0.22;
            if (ti <= 0.0) continue;
            double k = Math.min(1.0, ti / 1.15);
            double rad = r * (1.0 - (1.0 - k) * (1.0 - k));
            // Rings fade in over 0.18 and then out as (1 - k)^1.4, with peaks 0.22, 0.18 and 0.14.
            // For ring 0 at ti = 0.575: k = 0.5, radius 0.75r, alpha ≈ 0.22·0.379 ≈ 0.083.
            float a = (0.22f - 0.04f * i) * (float) Math.min(1.0, ti / 0.18) * (float) Math.pow(1.0 - k, 1.4);
            // Rings lie 0.5 below the centre, each later one 0.04 higher. Width grows with radius
            // but is never below 0.4.
            band(buf, mat, c, -0.5 + 0.04 * i, rad, Math.max(0.4, 0.07 * rad + 0.25), col, a, 0, 0.0, 0.75f);
        }
        // The spherical front reaches r at t = 1.2 and is no longer drawn from t = 1.4.
        if (fx >= 2 && t < 1.4) {
            double k = Math.min(1.0, t / 1.2);
            double rad = r * (1.0 - (1.0 - k) * (1.0 - k));
            wave(buf, mat, c, rad, col, 0.1f * (float) Math.min(1.0, t / 0.2) * (float) Math.pow(1.0 - k, 1.2));
        }
        // Rings and front share the shell layer, which is finished here before the glow layer is
        // used.
        if (vcp instanceof class_4597.class_4598 imm) imm.method_22994(layer);
        if (fx >= 2 && q >= 2 && t > 0.15) {
            class_1921 glow = Layers.GLOW;
            class_4588 glowBuf = vcp.getBuffer(glow);
            for (int k = 0; k < 8; k++) {
                // p runs from 0 to 1 over t in 0.15 to 1.65 and moves all eight motes outward and
                // upward together.
                double p = Math.min(1.0, (t - 0.15) / 1.5);
                if (p <= 0.0) break;
                // Golden-angle steps of 2.399963 radians spread the motes around the centre,
                // offset per dome by the seed's low 8 bits.
                double ang = k * 2.399963 + (seed & 255L) * 0.0246;
                double d = r * (0.35 + 0.5 * ((k * 0.618034) % 1.0)) * (0.4 + 0.6 * p);
                double y = -0.4 + 0.5 * p + 0.12 * Math.sin(k * 1.7);
                // The envelope sin(πp)^0.9 fades the motes in and out over the rise.
                float env = (float) Math.pow(Math.sin(Math.PI * p), 0.9);
                CthGlow.disc(glowBuf, mat, c.field_1352 + Math.cos(ang) * d, c.field_1351 + y,
                        c.field_1350 + Math.sin(ang) * d, u, v, 0.09f, col[0], col[1], col[2], 0.25f * env,
                        t * 0.35, seed + k, q);
                fieldMotes++;
            }
            if (vcp instanceof class_4597.class_4598 glowImm) glowImm.method_22994(glow);
        }
    }

    /**
     * Five alpha stops across a glowRing. Strip cidx uses stops cidx and cidx+1, so alpha goes 0,
     * 0.55, 1, 0.55, 0 from the inner to the outer edge.
     */
    private static final float[] alphaRamp = {0.0f, 0.55f, 1.0f, 0.55f, 0.0f};
    /**
     * Edge lines of one streak ribbon, three coordinates per point. A strand of 29 points fills 87
     * of the 120 slots.
     */
    private static final double[] streakNeg = new double[120], streakPos = new double[120];

    /** One quad vertex; under a shader pack it also carries texture, overlay, light and normal. */
    private static void quad(class_4588 buf, Matrix4f m, double x, double y, double z,
                             float r, float g, float b, float a) {
        // The format must match the layer well fetched: the textured layer also needs a texture
        // coordinate (the centre of the white texture), overlay, light and the upward normal (0,
        // 1, 0).
        if (shaderSafe) {
            buf.method_22918(m, (float) x, (float) y, (float) z).method_22915(r, g, b, a).method_22913(0.5f, 0.5f)
                    .method_22922(class_4608.field_21444).method_22916(0xF000F0).method_22914(0.0f, 1.0f, 0.0f)
                    .method_1344();
        } else {
            buf.method_22918(m, (float) x, (float) y, (float) z).method_22915(r, g, b, a).method_1344();
        }
    }

    /** Funnel radius at height fraction {@code f}: 0.6 at the bottom, {@code radius} at the top. */
    private static double funnel(double radius, double f) {
        // Example: R = 8 and f = 0.5 give 0.6 + 7.4·0.5^1.35 ≈ 0.6 + 7.4·0.392 ≈ 3.50.
        double rDome = 0.6;
        return rDome + (radius - rDome) * Math.pow(f, 1.35);
    }

    /**
     * Derivative of funnel with respect to f. The 0.02 floor keeps the slope nonzero at the foot,
     * where the exact value would be 0.
     */
    private static double funnelSlope(double radius, double f) {
        double rDome = 0.6;
        return (radius - rDome) * 1.35 * Math.pow(Math.max(f, 0.02), 0.35);
    }

    /** Near-black glass colour lightly tinted by the theme body. */
    private static float[] darkGlass(int th) {
        // Each channel lies in [0.012, 0.026], so the tint is barely visible.
        int body = CthulhuMenu.BODY[th];
        return new float[]{0.012f + ((body >> 16) & 255) / 255.0f * 0.014f, 0.012f + ((body >> 8) & 255) / 255.0f * 0.014f,
                0.012f + (body & 255) / 255.0f * 0.014f};
    }

    private static float[] rimColour(int th) {
        // Channels are mapped into [0.1, 1.0], so even a black rim colour glows faintly.
        int rim = CthulhuMenu.RIM[th];
        return new float[]{0.1f + 0.9f * ((rim >> 16) & 255) / 255.0f, 0.1f + 0.9f * ((rim >> 8) & 255) / 255.0f,
                0.1f + 0.9f * (rim & 255) / 255.0f};
    }

    /** Spectrum colour at hue {@code h}, snapped to 12 steps. */
    private static void hue(double h, int th) {
        // Wraps the hue first and then snaps it to twelfths; for example -0.1 becomes 0.9 and then
        // 10/12.
        iris(Math.floor((h - Math.floor(h)) * 12.0) / 12.0, th);
    }

    /**
     * Flat ring of four strips whose alpha ramps 0 → 1 → 0 across {@code width}; coloured per
     * segment from the spectrum unless {@code flat} is given.
     */
    private static void glowRing(class_4588 buf, Matrix4f m, class_243 c, double y, double r, double width,
                                 int segs, float alpha, double rot, int th, float[] flat) {
        // A ring that is almost transparent or has radius at most 0.05 is skipped.
        if (alpha <= 0.01f || r <= 0.05) return;
        for (int j = 0; j < segs; j++) {
            double a0 = 2.0 * Math.PI * j / segs, a1 = 2.0 * Math.PI * (j + 1) / segs;
            float r0, g0, b0;
            if (flat != null) {
                r0 = flat[0];
                g0 = flat[1];
                b0 = flat[2];
            } else {
                // Each segment takes the hue at its midpoint, offset by rot, so the ring shows
                // snapped coloured panes that turn as rot changes.
                hue(rot + (j + 0.5) / segs, th);
                r0 = IRIS_RGB[0];
                g0 = IRIS_RGB[1];
                b0 = IRIS_RGB[2];
            }
            for (int cidx = 0; cidx < 4; cidx++) {
                // For width 1 and r = 5, the strips span 4.5–4.75, 4.75–5, 5–5.25 and 5.25–5.5.
                double ri0 = r + (cidx - 2) * width * 0.25;
                double ri1 = r + (cidx - 1) * width * 0.25;
                quad(buf, m, c.field_1352 + Math.cos(a0) * ri0, c.field_1351 + y, c.field_1350 + Math.sin(a0) * ri0,
                        r0, g0, b0, alpha * alphaRamp[cidx]);
                quad(buf, m, c.field_1352 + Math.cos(a0) * ri1, c.field_1351 + y, c.field_1350 + Math.sin(a0) * ri1,
                        r0, g0, b0, alpha * alphaRamp[cidx + 1]);
                quad(buf, m, c.field_1352 + Math.cos(a1) * ri1, c.field_1351 + y, c.field_1350 + Math.sin(a1) * ri1,
                        r0, g0, b0, alpha * alphaRamp[cidx + 1]);
                quad(buf, m, c.field_1352 + Math.cos(a1) * ri0, c.field_1351 + y, c.field_1350 + Math.sin(a1) * ri0,
                        r0, g0, b0, alpha * alphaRamp[cidx]);
            }
        }
    }

    /**
     * Alpha of the dark ground disc at radial fraction {@code u}: flat near the centre, then
     * falling off toward the edge, with a rotating ripple.
     */
    private static float groundAlpha(double u, double a, double t, float alpha) {
        // Base alpha is 0.70 inside 22% of the radius, falls linearly to 0.42 at 60%, then to 0.30
        // at the edge. For example u = 0.41 gives 0.70 - 0.28·0.5 = 0.56.
        double ru = u < 0.22 ? 0.70
                : u < 0.60 ? 0.70 - 0.28 * ((u - 0.22) / 0.38)
                : 0.42 - 0.12 * ((u - 0.60) / 0.40);
        // The ripple factor ranges from 0.64 to 1.0, with three arms that rotate over time and
        // twist outward.
        double modulation = 0.82 + 0.18 * Math.sin(a * 3.0 - u * 9.0 + t * 0.9);
        return (float) (ru * modulation * alpha);
    }

    /** Soft round billboard in the {@code u}/{@code v} plane: full alpha at the centre, zero at the edge. */
    private static void soft(class_4588 buf, Matrix4f m, double wx, double wy, double wz, float size,
                             Vector3f u, Vector3f v, float r, float g, float b, float a) {
        // Eight wedges, each written as a quad whose first and fourth vertices are both the opaque
        // centre, so each is a triangle fading to alpha 0 at the edge.
        for (int j = 0; j < 8; j++) {
            double a0 = 2.0 * Math.PI * j / 8.0, a1 = 2.0 * Math.PI * (j + 1) / 8.0;
            float x0 = (float) Math.cos(a0) * size, y0 = (float) Math.sin(a0) * size;
            float x1 = (float) Math.cos(a1) * size, y1 = (float) Math.sin(a1) * size;
            quad(buf, m, wx, wy, wz, r, g, b, a);
            quad(buf, m, wx + u.x * x0 + v.x * y0, wy + u.y * x0 + v.y * y0, wz + u.z * x0 + v.z * y0, r, g, b, 0.0f);
            quad(buf, m, wx + u.x * x1 + v.x * y1, wy + u.y * x1 + v.y * y1, wz + u.z * x1 + v.z * y1, r, g, b, 0.0f);
            quad(buf, m, wx, wy, wz, r, g, b, a);
        }
    }

    /**
     * The black-hole well: a dark ground disc with glowing rings and an expanding pulse, stacked
     * funnel bands narrowing toward a 0.6 radius, spiral streaks down the funnel, and at
     * {@code fx >= 2} a dark central tube, motes and rising glints. Under a shader pack the quads
     * go to a textured layer on {@link #WHITE} instead of {@link Layers#SHELL}.
     */
    public static void well(class_4587 m, class_4597 vcp, class_243 c, double R, double t, int theme,
                            long seed, float globalAlpha, int fx,
                            Vector3f left, Vector3f up) {
        // The early return comes before shaderSafe is set, so a skipped well leaves the flag and
        // lastWellSafe as they were.
        if (fx <= 0 || R <= 0.5 || globalAlpha <= 0.01f) return;
        int th = Math.max(0, Math.min(CthulhuMenu.BODY.length - 1, theme));
        // The flag is set before any quad call, so every vertex in this pass uses the format of
        // the layer chosen below.
        boolean safe = RenderSafe.shaderPack();
        shaderSafe = safe;
        lastWellSafe = safe;
        Matrix4f mat = m.method_23760().method_23761();

        final double rDome = 0.6;
        // line widths grow with camera distance
        double dist = Math.max(1.0, c.method_1033());
        float wLocal = (float) (0.09 + dist * 0.0042);

        // Under a shader pack the quads go to a textured layer on WHITE; otherwise to the plain
        // coloured shell layer. The choice matches shaderSafe.
        class_1921 layer = safe ? class_1921.method_23580(WHITE) : Layers.SHELL;
        class_4588 buf = vcp.getBuffer(layer);
        // Funnel height is 0.6·R clamped to [3.5, 5]; for R = 8 it is 4.8, and for R = 5 it is
        // 3.5.
        double H = Math.max(3.5, Math.min(5.0, R * 0.6));
        // The funnel foot radius, where the tube stands and the pulse ring starts.
        double rc = rDome;

        float[] dk = darkGlass(th);
        int segs = R > 6.0 ? 64 : 48;
        // dark ground disc in eight radial rings
        for (int i = 0; i < 8; i++) {
            // Each of the eight rings spans radial fractions u0 to u1, 0.05 above the centre, with
            // groundAlpha computed at each corner.
            double u0 = i / 8.0, u1 = (i + 1) / 8.0;
            for (int j = 0; j < segs; j++) {
                double a0 = 2.0 * Math.PI * j / segs, a1 = 2.0 * Math.PI * (j + 1) / segs;
                quad(buf, mat, c.field_1352 + Math.cos(a0) * R * u0, c.field_1351 + 0.05, c.field_1350 + Math.sin(a0) * R * u0,
                        dk[0], dk[1], dk[2], groundAlpha(u0, a0, t, globalAlpha));
                quad(buf, mat, c.field_1352 + Math.cos(a0) * R * u1, c.field_1351 + 0.05, c.field_1350 + Math.sin(a0) * R * u1,
                        dk[0], dk[1], dk[2], groundAlpha(u1, a0, t, globalAlpha));
                quad(buf, mat, c.field_1352 + Math.cos(a1) * R * u1, c.field_1351 + 0.05, c.field_1350 + Math.sin(a1) * R * u1,
                        dk[0], dk[1], dk[2], groundAlpha(u1, a1, t, globalAlpha));
                quad(buf, mat, c.field_1352 + Math.cos(a1) * R * u0, c.field_1351 + 0.05, c.field_1350 + Math.sin(a1) * R * u0,
                        dk[0], dk[1], dk[2], groundAlpha(u0, a1, t, globalAlpha));
            }
        }
        // outer rim ring
        glowRing(buf, mat, c, 0.07, R, Math.max(0.4, R * 0.05) + wLocal, segs, 0.92f * globalAlpha, t * 0.02, th, null);
        // inner ring at half radius, hue turning the other way
        glowRing(buf, mat, c, 0.07, R * 0.5, 0.25 + wLocal, segs, 0.55f * globalAlpha, -t * 0.02 + 0.3, th, null);

        // pulse ring in the rim colour, expanding from the funnel foot to the rim once per second
        {
            // ph is a sawtooth from 0 to 1 each second. The radius eases out from rc to R, alpha
            // rises over the first 0.1 and then decays. At ph = 0.5, pr = 0.6 + (R - 0.6)·0.75.
            double ph = t % 1.0;
            double pr = rc + (R - rc) * (1.0 - (1.0 - ph) * (1.0 - ph));
            glowRing(buf, mat, c, 0.09, pr, 0.45 + 0.05 * pr + wLocal, segs,
                    (float) (0.70 * Math.pow(1.0 - ph, 1.2) * Math.min(1.0, ph / 0.1)) * globalAlpha, 0.0, th, rimColour(th));
        }
        // These counters rise once per well call, even when the pulse alpha is zero.
        wellPulses++;
        wellDecals++;

        // dark tube above the centre, fading with height
        if (fx >= 2) {
            // A 16-sided tube of radius 0.54 (0.9·rc), 1.08·H tall in three rows. Alpha falls from
            // 0.67 at the base to 0.12 at the top, times globalAlpha.
            for (int j = 0; j < 16; j++) {
                double a0 = 2.0 * Math.PI * j / 16.0, a1 = 2.0 * Math.PI * (j + 1) / 16.0;
                for (int k = 0; k < 3; k++) {
                    double h0 = k / 3.0, h1 = (k + 1) / 3.0;
                    float al0 = (float) (0.55 * Math.pow(1.0 - h0, 0.8) + 0.12) * globalAlpha;
                    float al1 = (float) (0.55 * Math.pow(1.0 - h1, 0.8) + 0.12) * globalAlpha;
                    double rr = rc * 0.90;
                    quad(buf, mat, c.field_1352 + Math.cos(a0) * rr, c.field_1351 + 0.05 + H * 1.08 * h0, c.field_1350 + Math.sin(a0) * rr, dk[0], dk[1], dk[2], al0);
                    quad(buf, mat, c.field_1352 + Math.cos(a1) * rr, c.field_1351 + 0.05 + H * 1.08 * h0, c.field_1350 + Math.sin(a1) * rr, dk[0], dk[1], dk[2], al0);
                    quad(buf, mat, c.field_1352 + Math.cos(a1) * rr, c.field_1351 + 0.05 + H * 1.08 * h1, c.field_1350 + Math.sin(a1) * rr, dk[0], dk[1], dk[2], al1);
                    quad(buf, mat, c.field_1352 + Math.cos(a0) * rr, c.field_1351 + 0.05 + H * 1.08 * h1, c.field_1350 + Math.sin(a0) * rr, dk[0], dk[1], dk[2], al1);
                }
            }
        }

        // stacked funnel bands with alternating spin: dark glass fill, occasional gleaming
        // panels, and bright spectrum edges at the bottom and top of each band
        int n = fx >= 2 ? 8 : 4;
        int seg = R > 6.0 ? 32 : 24;
        // Each band covers 0.78 of a step and leaves a 0.22 gap, so the last band ends at f = 1.
        // For n = 4: step ≈ 0.2646, each band is about 0.206 tall and the last spans 0.794–1.0.
        double step = 1.0 / (n - 1 + 0.78);
        for (int k = 0; k < n; k++) {
            double flo = k * step;
            double fhi = flo + 0.78 * step;
            // Converts the line width into a height fraction. rlo2 and rhi2 are clamped inside the
            // band, so in a thin band the two edge strips stop at the opposite side instead of
            // crossing it.
            double dfl = wLocal / H;
            double rlo = funnel(R, flo);
            double rhi = funnel(R, fhi);
            double rlo2 = funnel(R, Math.min(fhi, flo + dfl));
            double rhi2 = funnel(R, Math.max(flo, fhi - dfl));
            double ylo = 0.05 + H * flo;
            double yhi = 0.05 + H * fhi;
            // Even bands spin one way and odd bands the other, at 0.3 to 0.52 radians per second,
            // each starting 0.9 radians further on.
            double rot = (k % 2 == 0 ? 1 : -1) * (0.3 + 0.22 * ((k * 0.618034) % 1.0)) * t + k * 0.9;
            // Fill alpha falls from 0.52 on the lowest band to 0.40 on the top one.
            float ba = (0.52f - 0.12f * k / (n - 1)) * globalAlpha;
            for (int j = 0; j < seg; j++) {
                double a0 = rot + 2.0 * Math.PI * j / seg;
                double a1 = rot + 2.0 * Math.PI * (j + 1) / seg;
                // Every seventh panel gleams, and the pattern shifts by three panels per band so
                // gleams do not line up vertically.
                boolean gleam = (j + k * 3) % 7 == 0;
                hue((double) j / seg + rot / (2.0 * Math.PI) + k * 0.07, th);
                float er = IRIS_RGB[0], eg = IRIS_RGB[1], eb = IRIS_RGB[2];
                // A fixed per-panel brightness offset of -0.008 to 0.008 gives the dark glass a
                // faint facet pattern.
                float fv = ((j * 11 + k * 5) % 5 - 2) * 0.004f;
                float gl = gleam ? 0.2f : 0.0f;
                float fa = ba + (gleam ? 0.08f * globalAlpha : 0.0f);
                float fr = Math.min(1.0f, dk[0] + fv + er * gl);
                float fg = Math.min(1.0f, dk[1] + fv + eg * gl);
                float fb = Math.min(1.0f, dk[2] + fv + eb * gl);
                // Dark fill panel from the band's bottom to its top. The bright bottom and top
                // edge strips follow, each fading to 0.55 of edge alpha toward the band's inside.
                quad(buf, mat, c.field_1352 + Math.cos(a0) * rlo, c.field_1351 + ylo, c.field_1350 + Math.sin(a0) * rlo, fr, fg, fb, fa);
                quad(buf, mat, c.field_1352 + Math.cos(a1) * rlo, c.field_1351 + ylo, c.field_1350 + Math.sin(a1) * rlo, fr, fg, fb, fa);
                quad(buf, mat, c.field_1352 + Math.cos(a1) * rhi, c.field_1351 + yhi, c.field_1350 + Math.sin(a1) * rhi, fr, fg, fb, fa);
                quad(buf, mat, c.field_1352 + Math.cos(a0) * rhi, c.field_1351 + yhi, c.field_1350 + Math.sin(a0) * rhi, fr, fg, fb, fa);
                float ea = 0.92f * globalAlpha;
                quad(buf, mat, c.field_1352 + Math.cos(a0) * rlo, c.field_1351 + ylo, c.field_1350 + Math.sin(a0) * rlo, er, eg, eb, ea);
                quad(buf, mat, c.field_1352 + Math.cos(a1) * rlo, c.field_1351 + ylo, c.field_1350 + Math.sin(a1) * rlo, er, eg, eb, ea);
                quad(buf, mat, c.field_1352 + Math.cos(a1) * rlo2, c.field_1351 + ylo + wLocal, c.field_1350 + Math.sin(a1) * rlo2, er, eg, eb, ea * 0.55f);
                quad(buf, mat, c.field_1352 + Math.cos(a0) * rlo2, c.field_1351 + ylo + wLocal, c.field_1350 + Math.sin(a0) * rlo2, er, eg, eb, ea * 0.55f);
                quad(buf, mat, c.field_1352 + Math.cos(a0) * rhi2, c.field_1351 + yhi - wLocal, c.field_1350 + Math.sin(a0) * rhi2, er, eg, eb, ea * 0.55f);
                quad(buf, mat, c.field_1352 + Math.cos(a1) * rhi2, c.field_1351 + yhi - wLocal, c.field_1350 + Math.sin(a1) * rhi2, er, eg, eb, ea * 0.55f);
                quad(buf, mat, c.field_1352 + Math.cos(a1) * rhi, c.field_1351 + yhi, c.field_1350 + Math.sin(a1) * rhi, er, eg, eb, ea);
                quad(buf, mat, c.field_1352 + Math.cos(a0) * rhi, c.field_1351 + yhi, c.field_1350 + Math.sin(a0) * rhi, er, eg, eb, ea);
                // Two edge strips are counted per panel.
                wellEdges += 2;
            }
            wellRings++;
        }

        // spiral streaks down the funnel surface: both edge lines of a strand are built first,
        // then joined into a ribbon
        int streaks = fx >= 2 ? 4 : 2;
        int ST = 28;
        // Half-width of a streak ribbon, growing with camera distance.
        float sw = (float) (0.07 + dist * 0.0022);
        for (int i = 0; i < streaks; i++) {
            // Strands start evenly spaced around the funnel and the whole set turns at 0.45
            // radians per second.
            double th0 = 2 * i * Math.PI / streaks + t * 0.45;
            for (int s = 0; s <= ST; s++) {
                // u = 0 is the top of the funnel (f = 1) and u = 1 the foot.
                double u = (double) s / ST, f = 1.0 - u;
                // 1.6 turns over the length of the strand
                double ang = th0 + 10.053096491487338 * u;
                // The 0.06 offset moves the ribbon just outside the funnel surface.
                double rr = funnel(R, f) + 0.06;
                double slope = funnelSlope(R, f);
                // Vector (radial slope, H) normalised: an approximate direction up the funnel wall
                // at this point. The two edge lines sit ±sw along it, so the ribbon lies along the
                // wall.
                double mx = Math.cos(ang) * slope, my = H, mz = Math.sin(ang) * slope;
                double ml = Math.sqrt(mx * mx + my * my + mz * mz);
                mx /= ml;
                my /= ml;
                mz /= ml;
                double cx = c.field_1352 + Math.cos(ang) * rr, cy = c.field_1351 + 0.05 + H * f + 0.03, cz = c.field_1350 + Math.sin(ang) * rr;
                streakNeg[s * 3] = cx - mx * sw;
                streakNeg[s * 3 + 1] = cy - my * sw;
                streakNeg[s * 3 + 2] = cz - mz * sw;
                streakPos[s * 3] = cx + mx * sw;
                streakPos[s * 3 + 1] = cy + my * sw;
                streakPos[s * 3 + 2] = cz + mz * sw;
            }
            for (int s = 0; s < ST; s++) {
                double u0 = (double) s / ST, u1 = (double) (s + 1) / ST;
                // sin(πu)^0.7 makes each strand fade to zero at both ends. The moving sine adds
                // bright pulses that travel along it.
                float a0 = (float) (Math.pow(Math.sin(Math.PI * u0), 0.7)
                        * (0.62 + 0.38 * Math.sin(u0 * 26.0 - t * 3.2 + i))) * 0.88f * globalAlpha;
                float a1 = (float) (Math.pow(Math.sin(Math.PI * u1), 0.7)
                        * (0.62 + 0.38 * Math.sin(u1 * 26.0 - t * 3.2 + i))) * 0.88f * globalAlpha;
                hue(u0 * 0.6 + i * 0.25 + t * 0.03, th);
                float r = IRIS_RGB[0], g = IRIS_RGB[1], b = IRIS_RGB[2];
                // Each ribbon quad joins points s and s+1 of both edge lines; the largest index
                // read is point ST, the last one filled.
                quad(buf, mat, streakNeg[s * 3], streakNeg[s * 3 + 1], streakNeg[s * 3 + 2], r, g, b, a0);
                quad(buf, mat, streakPos[s * 3], streakPos[s * 3 + 1], streakPos[s * 3 + 2], r, g, b, a0);
                quad(buf, mat, streakPos[s * 3 + 3], streakPos[s * 3 + 4], streakPos[s * 3 + 5], r, g, b, a1);
                quad(buf, mat, streakNeg[s * 3 + 3], streakNeg[s * 3 + 4], streakNeg[s * 3 + 5], r, g, b, a1);
            }
            wellStreaks++;
        }

        // motes spiralling up along the funnel wall
        if (fx >= 2) {
            int soulN = 14;
            double soulSpeed = t * 0.26;
            for (int k = 0; k < soulN; k++) {
                // Each mote's fraction u advances with time and wraps at 1. Motes are spaced by
                // 1/14, offset by the seed, and their height follows f = 1 - u.
                double u = (soulSpeed + (double) k / soulN + (seed & 255L) * 0.004) % 1.0, f = 1.0 - u;
                // At 0.88 of the funnel radius the motes sit just inside the wall.
                double rho = funnel(R, f) * 0.88;
                double ang = k * 2.399963 + u * 4.5 + t * 0.35;
                // The envelope fades each mote in and out at the ends of its cycle.
                float env = (float) Math.pow(Math.sin(Math.PI * u), 0.7);
                hue(u * 0.5 + (double) k / soulN, th);
                // Mote size grows toward the top (larger f) and with camera distance.
                soft(buf, mat, c.field_1352 + Math.cos(ang) * rho, c.field_1351 + 0.05 + H * f, c.field_1350 + Math.sin(ang) * rho,
                        (float) (0.11 + 0.05 * f + dist * 0.0035), left, up, IRIS_RGB[0], IRIS_RGB[1], IRIS_RGB[2], 0.85f * env * globalAlpha);
                wellMotes++;
            }
        }

        // vertical glints near the centre, fading at both ends
        if (fx >= 2) {
            int glintN = 8;
            float gw = (float) (0.04 + dist * 0.0013);
            for (int k = 0; k < glintN; k++) {
                // y = 0.1 + 1.04·H·(1 - u²), so over each cycle a glint moves from near the top
                // down to 0.1. Its half-length hl grows from 0.28 to 0.78.
                double u = (t * 0.55 + (double) k / glintN + (seed & 127L) * 0.007) % 1.0, y = 0.1 + H * 1.04 * (1.0 - u * u);
                // Glints orbit close to the axis at radius 0.1, 0.24 or 0.38.
                double ang = k * 2.4 + t * 0.6, rr = 0.1 + 0.14 * (k % 3), hl = 0.28 + 0.5 * u;
                float a = (float) Math.pow(Math.sin(Math.PI * u), 0.6) * 0.85f * globalAlpha;
                hue((double) k / glintN + t * 0.02, th);
                float r = IRIS_RGB[0], g = IRIS_RGB[1], b = IRIS_RGB[2];
                double cx = c.field_1352 + Math.cos(ang) * rr, cy = c.field_1351 + 0.05 + y, cz = c.field_1350 + Math.sin(ang) * rr;
                // two stacked quads: transparent below → bright middle → transparent above
                quad(buf, mat, cx - left.x * gw, cy - hl, cz - left.z * gw, r, g, b, 0.0f);
                quad(buf, mat, cx + left.x * gw, cy - hl, cz + left.z * gw, r, g, b, 0.0f);
                quad(buf, mat, cx + left.x * gw, cy, cz + left.z * gw, r, g, b, a);
                quad(buf, mat, cx - left.x * gw, cy, cz - left.z * gw, r, g, b, a);
                quad(buf, mat, cx - left.x * gw, cy, cz - left.z * gw, r, g, b, a);
                quad(buf, mat, cx + left.x * gw, cy, cz + left.z * gw, r, g, b, a);
                quad(buf, mat, cx + left.x * gw, cy + hl, cz + left.z * gw, r, g, b, 0.0f);
                quad(buf, mat, cx - left.x * gw, cy + hl, cz - left.z * gw, r, g, b, 0.0f);
                wellGlints++;
            }
        }
        // The well's layer is finished here when the source is immediate, so this pass is issued
        // before the next emitter adds to a batch.
        if (vcp instanceof class_4597.class_4598 imm) imm.method_22994(layer);
    }
}
