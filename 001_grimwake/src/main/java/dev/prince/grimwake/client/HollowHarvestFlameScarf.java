/*
 * Builds a ring-shaped flame collar out of coloured quads on every call. Each ring sector gets a
 * band segment with four faces, a flame dart hanging from the band and a brighter core, and then
 * three sparks are added. The quality level picks 8 or 12 sectors together with the matching
 * precomputed unit-circle tables. quad() and triangle() send every corner through vertex(), which
 * counts vertices, while render() counts finished collars.
 */
package dev.prince.grimwake.client;

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;

/**
 * Flame collar for the Hollow Harvest follower.
 *
 * An annular band with downward flame tips and a few sparks, all coloured
 * through vertex colours while sampling one fixed texel of the given atlas.
 * One draw is emitted per call when effects are enabled.
 */
public final class HollowHarvestFlameScarf {
    private static final int OUTER = 0x54B91F;
    private static final int MID = 0x9BEE35;
    private static final int HOT = 0xE1FFAF;
    private static final float BASE = 0.13F;
    private static final float BAND_TOP = 0.055F;
    private static final float OUTER_RADIUS = 0.305F;

    private static final float INNER_RADIUS = 0.205F;
    /**
     * Each table holds segments+1 entries and the last one repeats angle 2π, so sector+1 never
     * runs past the end and the last sector closes the ring on the first point.
     */
    private static final float[] HIGH_X = angles(12, true);
    private static final float[] HIGH_Z = angles(12, false);
    private static final float[] LOW_X = angles(8, true);
    private static final float[] LOW_Z = angles(8, false);

    private static float[] angles(int segments, boolean x) {
        float[] values = new float[segments + 1];
        for (int i = 0; i <= segments; i++) {
            double angle = Math.PI * 2.0 * i / segments;
            values[i] = (float) (x ? Math.cos(angle) : Math.sin(angle));
        }
        return values;
    }
    private static long draws;
    private static long vertices;

    public static long drawCount() { return draws; }
    /**
     * Each sector emits 10 shapes of 4 vertices, so 40 vertices; at 12 sectors that is 480, plus 3
     * spark quads of 4 gives 492 = 41×12. At 8 sectors the count is 332.
     */
    public static int maxVerts() { return 41 * 12; }
    public static long drawCountForTests() { return draws; }
    public static long vertexCountForTests() { return vertices; }
    public static int maxVerticesPerCollarForTests() {
        return maxVerts();
    }

    public static void render(class_4587 matrices, class_4597 consumers, class_2960 atlas, float age) {
        int quality = Performance.effects();
        // A quality of 0 or less, or a NaN or infinite age, returns before any buffer is fetched,
        // so nothing is drawn and draws does not change.
        if (quality <= 0 || !Float.isFinite(age)) return;

        // The sector count and the tables must change together; 12 sectors over the 9-entry tables
        // would index past their end.
        int sheaths = quality == 1 ? 8 : 12;
        float[] unitX = quality == 1 ? LOW_X : HIGH_X;
        float[] unitZ = quality == 1 ? LOW_Z : HIGH_Z;
        class_4588 out = consumers.getBuffer(class_1921.method_23580(atlas));
        class_4587.class_4665 entry = matrices.method_23760();

        for (int sector = 0; sector < sheaths; sector++) {
            float ax = unitX[sector], az = unitZ[sector];
            float bx = unitX[sector + 1], bz = unitZ[sector + 1];
            // The chord midpoint serves as both the outward normal and the tip direction. Its
            // length is cos(π/sectors), about 0.966 for 12, so a tip radius of 0.330 lands near
            // 0.319.
            float mx = (ax + bx) * 0.5F, mz = (az + bz) * 0.5F;

            /* Outer wall, inner wall, underside and top of the band segment. */
            quad(out, entry, ax * OUTER_RADIUS, BASE, az * OUTER_RADIUS,
                    bx * OUTER_RADIUS, BASE, bz * OUTER_RADIUS,
                    bx * OUTER_RADIUS, BAND_TOP, bz * OUTER_RADIUS,
                    ax * OUTER_RADIUS, BAND_TOP, az * OUTER_RADIUS, OUTER, 242, mx, 0, mz);
            // The inner wall lists b before a and negates the normal, so it faces the centre of
            // the ring.
            quad(out, entry, bx * INNER_RADIUS, BASE, bz * INNER_RADIUS,
                    ax * INNER_RADIUS, BASE, az * INNER_RADIUS,
                    ax * INNER_RADIUS, BAND_TOP, az * INNER_RADIUS,
                    bx * INNER_RADIUS, BAND_TOP, bz * INNER_RADIUS, OUTER, 235, -mx, 0, -mz);
            // The band spans y from 0.055 to 0.13 and radius 0.205 to 0.305. This face at BAND_TOP
            // uses normal -y, and the face at BASE uses +y.
            quad(out, entry, ax * INNER_RADIUS, BAND_TOP, az * INNER_RADIUS,
                    ax * OUTER_RADIUS, BAND_TOP, az * OUTER_RADIUS,
                    bx * OUTER_RADIUS, BAND_TOP, bz * OUTER_RADIUS,
                    bx * INNER_RADIUS, BAND_TOP, bz * INNER_RADIUS, MID, 246, 0, -1.0F, 0);
            quad(out, entry, bx * INNER_RADIUS, BASE, bz * INNER_RADIUS,
                    bx * OUTER_RADIUS, BASE, bz * OUTER_RADIUS,
                    ax * OUTER_RADIUS, BASE, az * OUTER_RADIUS,
                    ax * INNER_RADIUS, BASE, az * INNER_RADIUS, OUTER, 238, 0, 1.0F, 0);

            /* Each tip gets its own phase; tips facing the front are shortened. */
            double center = (sector + 0.5) * Math.PI * 2.0 / sheaths;
            // Only sectors whose centre angle has a negative sine lose length, up to 0.055. With
            // 12 sectors, sector 9 is centred at 285°, where sin ≈ -0.966, so it loses about
            // 0.053; sector 0, at 15°, loses nothing.
            float airMovement = (float) Math.max(0.0, -Math.sin(center));
            // Base length 0.18, plus a fixed per-sector wobble of up to ±0.042 and a slow sway of
            // ±0.014 driven by age.
            float height = 0.18F
                    + 0.042F * (float) Math.sin(sector * 2.13)
                    + 0.014F * (float) Math.sin(age * 0.095 + sector * 1.73);
            height -= airMovement * 0.055F;
            float tipY = BAND_TOP - height;
            float tipRadius = 0.330F + 0.008F * (float) Math.sin(age * 0.070 + sector);
            float tx = mx * tipRadius, tz = mz * tipRadius;

            /* Each flame tip is a closed dart: outer and inner faces plus two side walls. */
            float aOuterX = (ax * 0.78F + bx * 0.22F) * OUTER_RADIUS;
            float aOuterZ = (az * 0.78F + bz * 0.22F) * OUTER_RADIUS;
            float bOuterX = (ax * 0.22F + bx * 0.78F) * OUTER_RADIUS;
            float bOuterZ = (az * 0.22F + bz * 0.78F) * OUTER_RADIUS;
            float aInnerX = aOuterX * 0.87F, aInnerZ = aOuterZ * 0.87F;
            float bInnerX = bOuterX * 0.87F, bInnerZ = bOuterZ * 0.87F;
            float tipInnerX = tx * 0.90F, tipInnerZ = tz * 0.90F;
            triangle(out, entry, aOuterX, BAND_TOP, aOuterZ, bOuterX, BAND_TOP, bOuterZ,
                    tx, tipY, tz, MID, 249, mx, 0, mz);
            triangle(out, entry, bInnerX, BAND_TOP, bInnerZ, aInnerX, BAND_TOP, aInnerZ,
                    tipInnerX, tipY, tipInnerZ, OUTER, 240, -mx, 0, -mz);
            // The side walls take horizontal normals perpendicular to the a and b radial
            // directions.
            quad(out, entry, aInnerX, BAND_TOP, aInnerZ, aOuterX, BAND_TOP, aOuterZ,
                    tx, tipY, tz, tipInnerX, tipY, tipInnerZ, OUTER, 246,
                    az, 0, -ax);
            quad(out, entry, bOuterX, BAND_TOP, bOuterZ, bInnerX, BAND_TOP, bInnerZ,
                    tipInnerX, tipY, tipInnerZ, tx, tipY, tz, OUTER, 246,
                    -bz, 0, bx);

            /* A brighter, shorter core sits just inside the outer shell. */
            float coreBase = 0.049F;
            // The core tip reaches 59% of the dart length, and its base starts at y 0.049, just
            // beyond BAND_TOP.
            float coreTipY = BAND_TOP - height * 0.59F;
            float coreRadius = 0.308F;
            triangle(out, entry, (ax * 0.64F + bx * 0.36F) * coreRadius, coreBase, (az * 0.64F + bz * 0.36F) * coreRadius,
                    (ax * 0.36F + bx * 0.64F) * coreRadius, coreBase, (az * 0.36F + bz * 0.64F) * coreRadius,
                    mx * 0.328F, coreTipY, mz * 0.328F, HOT, 252, mx, 0, mz);
            triangle(out, entry, bInnerX * 0.93F, coreBase, bInnerZ * 0.93F,
                    aInnerX * 0.93F, coreBase, aInnerZ * 0.93F,
                    tipInnerX * 0.97F, coreTipY, tipInnerZ * 0.97F, HOT, 244, -mx, 0, -mz);
        }

        /* Three small spark diamonds below the collar, bobbing with age. */
        for (int spark = 0; spark < 3; spark++) {
            // The sparks sit at 0, 2.399 and 4.798 radians on a 0.32 radius. Each is a diamond
            // 0.016 wide and about 0.029 tall that bobs up to 0.025 with its own phase.
            double a = spark * 2.399;
            float radius = 0.320F;
            float x = (float) Math.cos(a) * radius;
            float z = (float) Math.sin(a) * radius;
            float y = -0.11F - 0.025F * (float) Math.sin(age * 0.055 + spark);
            float w = 0.0080F;
            quad(out, entry, x - w, y, z, x, y - w * 1.8F, z,
                    x + w, y, z, x, y + w * 1.8F, z, HOT, 205, 0, 0, -1);
        }
        draws++;
    }

    private static void triangle(class_4588 out, class_4587.class_4665 e, float ax, float ay, float az,
                                 float bx, float by, float bz, float cx, float cy, float cz,
                                 int rgb, int alpha, float nx, float ny, float nz) {
        // Emitted as a quad whose fourth corner repeats c, so a quad-mode buffer accepts it; it
        // still costs four vertices.
        quad(out, e, ax, ay, az, bx, by, bz, cx, cy, cz, cx, cy, cz, rgb, alpha, nx, ny, nz);
    }

    private static void quad(class_4588 out, class_4587.class_4665 e, float ax, float ay, float az,
                             float bx, float by, float bz, float cx, float cy, float cz,
                             float dx, float dy, float dz, int rgb, int baseAlpha, float nx, float ny, float nz) {
        vertex(out, e, ax, ay, az, rgb, baseAlpha, nx, ny, nz);
        vertex(out, e, bx, by, bz, rgb, baseAlpha, nx, ny, nz);
        vertex(out, e, cx, cy, cz, rgb, baseAlpha, nx, ny, nz);
        vertex(out, e, dx, dy, dz, rgb, baseAlpha, nx, ny, nz);
    }

    private static void vertex(class_4588 out, class_4587.class_4665 e, float x, float y, float z,
                               int rgb, int alpha, float nx, float ny, float nz) {
        // Colour is unpacked from 0xRRGGBB, with alpha passed separately. Every vertex samples the
        // same UV point, so shading varies only through the vertex colour.
        out.method_22918(e.method_23761(), x, y, z)
                .method_1336((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, alpha)
                .method_22913(0.9375f, 0.5f)
                .method_22922(class_4608.field_21444)
                .method_22916(15728880)
                .method_23763(e.method_23762(), nx, ny, nz)
                .method_1344();
        vertices++;
    }

    private HollowHarvestFlameScarf() {
    }
}
