package dev.prince.grimwake.cthulhu.charm.client;

/**
 * Silhouette of the tidebound spirit. Coordinates are fish-local, x forward
 * (+) / aft (-), y up, in model units; {@code swish} turns the tail about its
 * pivot and bends the rear of the body, growing toward the tail.
 */
public final class FishShape {

    private FishShape() {
    }

    // ---- the silhouette --------------------------------------------------

    /** Side-profile body outline, counter-clockwise from the nose. */
    static final float[][] BODY = {
            {0.50f, 0.00f}, {0.35f, 0.10f}, {0.14f, 0.17f}, {-0.08f, 0.16f},
            {-0.26f, 0.09f}, {-0.38f, 0.035f}, {-0.38f, -0.035f},
            {-0.26f, -0.08f}, {-0.06f, -0.13f}, {0.15f, -0.12f}, {0.35f, -0.08f},
    };
    /** Per-vertex weight passed to the sink for each body outline point. */
    static final float[] BODY_W = {
            0.80f, 0.55f, 0.45f, 0.45f, 0.40f, 0.35f, 0.35f, 0.30f, 0.30f, 0.35f, 0.50f,
    };
    /** Forked tail, pivoting at {@link #TAIL_X}: upper fluke and lower fluke. */
    static final float TAIL_X = -0.37f;
    static final float[][] TAIL = {
            {-0.37f, 0.03f}, {-0.60f, 0.21f}, {-0.50f, 0.00f}, {-0.60f, -0.21f}, {-0.37f, -0.03f},
    };
    static final float[] TAIL_W = {0.45f, 0.10f, 0.25f, 0.10f, 0.45f};
    /** Dorsal fin in the body plane, standing on the back. */
    static final float[][] DORSAL = {{0.14f, 0.16f}, {-0.04f, 0.32f}, {-0.20f, 0.12f}};
    static final float[] DORSAL_W = {0.40f, 0.08f, 0.35f};
    /** Belly fin, drooping under the belly. */
    static final float[][] FIN = {{0.06f, -0.12f}, {-0.07f, -0.26f}, {-0.15f, -0.09f}};
    static final float[] FIN_W = {0.35f, 0.06f, 0.30f};
    /** Eye: centre of a small diamond on the head. */
    static final float EYE_X = 0.33f;
    static final float EYE_Y = 0.04f;

    /** Bends {@code y} by {@code swish}, growing with distance aft of x = -0.05. */
    private static float bendY(float x, float y, float swish) {
        // Bend grows linearly aft of x = -0.05 and is zero forward of it; e.g. x = -0.37, swish =
        // 0.5 lifts y by 0.5 * 0.45 * 0.32 = 0.072.
        return y + swish * 0.45f * Math.max(0f, -x - 0.05f);
    }

    /** Triangle sink the fish emits into; {@code glow} marks the glow triangles. */
    public interface Sink {
        void tri(float ax, float ay, float aw, float bx, float by, float bw,
                 float cx, float cy, float cw, boolean glow);
    }

    /**
     * Must match emit: 11 body-fan triangles, 4 tail-fan triangles (5 tail points), plus dorsal
     * and belly fins, 17 in all.
     */
    public static final int BODY_TRIS = BODY.length + TAIL.length - 1 + 2;
    /**
     * The 8-gon glow fan plus the two eye triangles.
     */
    public static final int GLOW_TRIS = 8 + 2;

    /**
     * Shared scratch for the rotated tail, so emit calls must not overlap across threads.
     */
    private static final float[] TX = new float[TAIL.length];
    private static final float[] TY = new float[TAIL.length];

    /**
     * Emits the silhouette as triangles into {@code s}: body fan, tail fan,
     * dorsal and belly fins, then the glow band and the eye.
     */
    public static void emit(Sink s, float swish) {
        // swish is also the tail rotation angle in radians.
        float cs = (float) Math.cos(swish);
        float sn = (float) Math.sin(swish);
        // Fan centre sits just forward of mid-body at near-full weight; it is not bent.
        float cx = 0.02f, cy = 0.0f, cw = 0.95f;
        int n = BODY.length;
        for (int i = 0; i < n; i++) {
            // Wraps the last point back to the nose so the fan closes the outline.
            int j = (i + 1) % n;
            s.tri(cx, cy, cw,
                    BODY[i][0], bendY(BODY[i][0], BODY[i][1], swish), BODY_W[i],
                    BODY[j][0], bendY(BODY[j][0], BODY[j][1], swish), BODY_W[j], false);
        }
        float[] tx = TX;
        float[] ty = TY;
        for (int i = 0; i < TAIL.length; i++) {
            // Rotates each tail point about the pivot (TAIL_X, 0).
            float rx = TAIL[i][0] - TAIL_X;
            float ry = TAIL[i][1];
            tx[i] = TAIL_X + rx * cs - ry * sn;
            // Bends using the unrotated x, so the tail follows the body bend as well as turning.
            ty[i] = bendY(TAIL[i][0], rx * sn + ry * cs, swish);
        }
        // The apex is bent like the pivot so the tail fan stays attached to the bent body end.
        float trx = TAIL_X + 0.01f, try_ = bendY(TAIL_X, 0, swish);
        for (int i = 0; i < TAIL.length - 1; i++) {
            s.tri(trx, try_, 0.55f, tx[i], ty[i], TAIL_W[i], tx[i + 1], ty[i + 1], TAIL_W[i + 1], false);
        }
        // Both fins ignore swish and are drawn unbent.
        s.tri(DORSAL[0][0], DORSAL[0][1], DORSAL_W[0], DORSAL[1][0], DORSAL[1][1], DORSAL_W[1], DORSAL[2][0], DORSAL[2][1], DORSAL_W[2], false);
        s.tri(FIN[0][0], FIN[0][1], FIN_W[0], FIN[1][0], FIN[1][1], FIN_W[1], FIN[2][0], FIN[2][1], FIN_W[2], false);
        // Glow: an elliptical fan about the mid-body, weighted at the centre
        // and fading to nothing at the rim, on an 8-gon.
        int seg = 8;
        float lcx = -0.04f, rx = 0.78f, ry = 0.36f;
        for (int i = 0; i < seg; i++) {
            double a0 = 2.0 * Math.PI * i / seg, a1 = 2.0 * Math.PI * (i + 1) / seg;
            // Rim weight 0 makes the glow fade to nothing at the edge.
            s.tri(lcx, 0f, 0.26f,
                    lcx + (float) Math.cos(a0) * rx, (float) Math.sin(a0) * ry, 0f,
                    lcx + (float) Math.cos(a1) * rx, (float) Math.sin(a1) * ry, 0f, true);
        }
        // Eye: a small diamond near the nose, at full weight.
        float e = 0.045f;
        // Upper and lower halves of the eye diamond.
        s.tri(EYE_X - e, EYE_Y, 1f, EYE_X, EYE_Y + e, 1f, EYE_X + e, EYE_Y, 1f, true);
        s.tri(EYE_X - e, EYE_Y, 1f, EYE_X + e, EYE_Y, 1f, EYE_X, EYE_Y - e, 1f, true);
    }

}
