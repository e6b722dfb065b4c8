/*
 * Draws one seeded tropical fish on the client, a textured body-and-pattern model with additive
 * shells and glow billboards around it. The seed is hashed by mix into shape, pattern index,
 * palette colors and a pulse phase, so a given seed always looks the same. Colors pass through an
 * optional 18% lean toward a tint and then neonOf before the model passes. After the pose is
 * restored, glow discs and halos are drawn in the caller's space. Static scratch arrays and the
 * diagnostic counters are shared by every draw call, so any array returned from a pass is only
 * valid until the next draw.
 */
package dev.prince.grimwake.cthulhu.charm.client;

import dev.prince.grimwake.cthulhu.charm.CharmConfig;
import dev.prince.grimwake.cthulhu.client.CthGlow;
import dev.prince.grimwake.cthulhu.client.DomainFx;
import dev.prince.grimwake.cthulhu.client.GhostLayer;
import dev.prince.grimwake.geo.client.GeoLod;

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5605;
import net.minecraft.class_612;
import net.minecraft.class_615;
import net.minecraft.class_630;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side renderer for seeded tropical fish: the vanilla small/large fish models, colored per
 * seed from a neon-lifted palette, with additive shells and glow billboards on top.
 */
public final class TropicalFishFx {
    private TropicalFishFx() {
    }

    // Diagnostic aggregates: tail swing range, peak alpha and model up-vector readouts.
    public static float tailMin = 9.0F;
    /**
     * Starts below any possible wag and tailMin above it, so the first draw replaces both.
     */
    public static float tailMax = -9.0F;
    public static float alphaMax;
    public static float minWorldUpY = 1.0F;
    public static float lastWorldUpY = 1.0F;
    public static final double SHIMMER_HZ = 0.6;
    public static final double SHIMMER_AMP = 0.12;
    public static final float SCALE_FACTOR = 0.7F;
    /**
     * These size and halo readouts are overwritten by each draw that gets past the alpha cutoff.
     */
    public static float lastRequestedSize;
    public static float lastEffectiveSize;
    public static float lastHaloBase;
    public static float lastHaloRadius;
    public static final float GHOST_ALPHA_FACTOR = 1.0F;
    /**
     * draw divides alpha by this same value when sizing shells, so a fish at this alpha gets the
     * base shell alpha of 0.34 before the glow setting.
     */
    public static final float GHOST_ALPHA = 0.65882355F;
    public static final float GHOST_BLEND = 0.5F;
    /**
     * Output arrays for GhostLayer.ghostBlend, reused by every draw.
     */
    private static final float[] BODY_C = new float[3];
    private static final float[] PAT_C = new float[3];
    public static float maxHaloAlpha;

    // Lowest saturation/value seen among neon-lifted body colors.
    public static float minNeonSat = 9f, minNeonVal = 9f;

    /**
     * HSV saturation: (max - min) / max, with black returning 0 to avoid dividing by zero.
     */
    public static float saturationOf(float[] c) {
        float mx = Math.max(c[0], Math.max(c[1], c[2]));
        float mn = Math.min(c[0], Math.min(c[1], c[2]));
        return (mx <= 1e-5f) ? 0f : (mx - mn) / mx;
    }

    public static float valueOf(float[] c) {
        return Math.max(c[0], Math.max(c[1], c[2]));
    }

    /** Counters for shell passes, fin sparks and fish drawn. */
    public static long shells, fins, draws;

    public static final float NEON_LEAN = 0.1f;
    /**
     * Scratch outputs: NEON_B and NEON_P hold the neon body and pattern colors for the current
     * draw, and HOT is rewritten by each hot call.
     */
    private static final float[] NEON_B = new float[3], NEON_P = new float[3];
    private static final float[] HOT = new float[3];

    /**
     * Example: {1, 0.22, 0.18} has hue 0.0081 and saturation 0.82, which lifts to 0.96, giving
     * about {1, 0.087, 0.040}. Grays and black have hue 0 and saturation 0, so they come out as
     * {1, 0.22, 0.22}.
     */
    public static float[] neonOf(float[] c, float[] out) {
        // Keeps the hue, raises value to 1 and saturation to at least 0.78.
        float r = c[0], g = c[1], b = c[2];
        float mx = Math.max(r, Math.max(g, b)), mn = Math.min(r, Math.min(g, b)), d = mx - mn;
        float h = 0f;
        if (d > 1e-5f) {
            // Java's % keeps the sign, so g < b gives a negative value here, which the += 1 below
            // wraps into 0..1.
            if (mx == r) h = ((g - b) / d) % 6f;
            else if (mx == g) h = (b - r) / d + 2f;
            else h = (r - g) / d + 4f;
            h /= 6f;
            if (h < 0f) h += 1f;
        }
        // Saturation 0 maps to 0.78 and saturation 1 maps to 1, so even gray inputs get strong
        // color.
        float s0 = (mx <= 1e-5f) ? 0f : (d / mx);
        float s = Math.max(0.78f, Math.min(1f, 0.78f + 0.22f * s0));
        // Hue is kept in 0..1 and converted back to RGB at value 1.
        float c1 = s, x = c1 * (1f - Math.abs((h * 6f) % 2f - 1f)), m = 1f - c1;
        float r1, g1, b1;
        // The final % 6 folds a hue that rounds to exactly 6 back into sector 0.
        switch ((int) (h * 6f) % 6) {
            case 0 -> {
                r1 = c1;
                g1 = x;
                b1 = 0f;
            }
            case 1 -> {
                r1 = x;
                g1 = c1;
                b1 = 0f;
            }
            case 2 -> {
                r1 = 0f;
                g1 = c1;
                b1 = x;
            }
            case 3 -> {
                r1 = 0f;
                g1 = x;
                b1 = c1;
            }
            case 4 -> {
                r1 = x;
                g1 = 0f;
                b1 = c1;
            }
            default -> {
                r1 = c1;
                g1 = 0f;
                b1 = x;
            }
        }
        out[0] = r1 + m;
        out[1] = g1 + m;
        out[2] = b1 + m;
        return out;
    }

    /**
     * Allocates a fresh array, unlike the two-argument form, which writes into the caller's array.
     */
    public static float[] neonOf(float[] c) {
        return neonOf(c, new float[3]);
    }

    /**
     * Moves each channel toward white by k; with k 0.6, a channel of 0.5 becomes 0.8.
     */
    private static float[] hot(float[] c, float k, float[] out) {
        out[0] = c[0] + (1f - c[0]) * k;
        out[1] = c[1] + (1f - c[1]) * k;
        out[2] = c[2] + (1f - c[2]) * k;
        return out;
    }

    // Packs 0..1 color components into one ARGB int.
    private static int argb(float r, float g, float b, float a) {
        // Each channel is rounded and clamped to 0..255, and alpha goes in the top byte. For
        // example, a = 0.5 gives 128 and r = 1.2 is clamped to 255.
        return (class_3532.method_15340((int) (a * 255f + 0.5f), 0, 255) << 24)
            | (class_3532.method_15340((int) (r * 255f + 0.5f), 0, 255) << 16)
            | (class_3532.method_15340((int) (g * 255f + 0.5f), 0, 255) << 8)
            | class_3532.method_15340((int) (b * 255f + 0.5f), 0, 255);
    }

    private static final class_2960 WHITE = new class_2960("minecraft", "textures/misc/white.png");
    private static final class_2960 BASE_A = new class_2960("textures/entity/fish/tropical_a.png");
    private static final class_2960 BASE_B = new class_2960("textures/entity/fish/tropical_b.png");
    private static final class_2960[] PAT_A = new class_2960[6];
    private static final class_2960[] PAT_B = new class_2960[6];

    static {
        // File names are numbered 1..6, stored at indices 0..5 to match patternOf.
        for (int i = 0; i < 6; i++) {
            PAT_A[i] = new class_2960("textures/entity/fish/tropical_a_pattern_" + (i + 1) + ".png");
            PAT_B[i] = new class_2960("textures/entity/fish/tropical_b_pattern_" + (i + 1) + ".png");
        }
    }

    /** Base-body colors (RGB, 0-1). */
    private static final float[][] BASE = {
            {0.2f, 1f, 0.3f}, {0.1f, 0.9f, 0.55f}, {1f, 0.22f, 0.18f}, {1f, 0.45f, 0.08f},
            {1f, 0.62f, 0.1f}, {1f, 0.92f, 0.2f},
            {0.98f, 0.98f, 0.8f}, {0.05f, 0.92f, 1f}, {0.2f, 0.75f, 1f}, {0.7f, 0.3f, 1f},
            {1f, 0.3f, 0.75f}, {0.6f, 1f, 0.15f}
    };
    /** Pattern colors (RGB, 0-1). */
    private static final float[][] PATTERN = {
            {0.95f, 1f, 0.35f}, {0.75f, 1f, 0.90f}, {1f, 0.8f, 0.25f}, {1f, 0.95f, 0.3f},
            {1f, 0.3f, 0.2f}, {1f, 1f, 0.85f},
            {1f, 0.75f, 0.15f}, {0.85f, 1f, 1f}, {1f, 1f, 0.55f}, {1f, 0.75f, 1f},
            {0.6f, 1f, 0.9f}, {1f, 0.55f, 0.15f}
    };

    private static final float WASH_BODY = 0.00f, WASH_PATTERN = 0.00f;
    /**
     * THEMED_BASE receives the tint-leaned base color, so the shared BASE rows are never written.
     */
    private static final float[] WB = new float[3], WP = new float[3], THEMED_BASE = new float[3];

    /**
     * The final mask clears the sign bit, so the shifts and % in the seed accessors always give
     * non-negative indices.
     */
    private static long mix(long s) {
        s = (s ^ (s >>> 33)) * -49064778989728563L;
        s ^= (s >>> 33);
        s *= -4265267296055464877L;
        s ^= (s >>> 33);
        return s & Long.MAX_VALUE;
    }

    // Small and large fish models plus slightly inflated pattern copies, built once.
    private static boolean built;
    private static class_630 smallRoot, largeRoot, smallPat, largePat, tailS, tailL, tailSP, tailLP;

    /**
     * Builds the models lazily on first draw. built is set last, so a build that throws is retried
     * on the next call.
     */
    private static void ensure() {
        if (built) return;
        smallRoot = class_612.method_32060(class_5605.field_27715).method_32109();
        largeRoot = class_615.method_32061(class_5605.field_27715).method_32109();
        smallPat = class_612.method_32060(new class_5605(0.008f)).method_32109();
        largePat = class_615.method_32061(new class_5605(0.008f)).method_32109();
        // Tail parts are kept so draw can set their rotation each frame. Body and pattern tails
        // get the same value, so the layers stay aligned.
        tailS = smallRoot.method_32086("tail");
        tailL = largeRoot.method_32086("tail");
        tailSP = smallPat.method_32086("tail");
        tailLP = largePat.method_32086("tail");
        built = true;
    }

    /**
     * The lowest hash bit picks the shape; 1 selects the large model and textures.
     */
    public static int shapeOf(long seed) {
        return (int) (mix(seed) & 1L);
    }

    /**
     * Example: a hash of 0b1011 gives (0b101 = 5) % 6 = 5, the sixth pattern texture.
     */
    public static int patternOf(long seed) {
        return (int) ((mix(seed) >> 1) % 6L);
    }

    /**
     * Returns the palette row itself, not a copy, so callers must not write into it.
     */
    public static float[] baseOf(long seed) {
        return BASE[(int) ((mix(seed) >> 4) % BASE.length)];
    }

    /**
     * Uses the same bits and the same length (12) as baseOf, so base color i is always paired with
     * pattern color i.
     */
    public static float[] patternColorOf(long seed) {
        return PATTERN[(int) ((mix(seed) >> 4) % PATTERN.length)];
    }

    /**
     * Per-fish constant pulse phase offset from the low 16 seed bits, so fish don't pulse in
     * lockstep.
     */
    private static double pulseOffset(long seed) {
        // Maps 0..65535 onto 0..2π; for example, 32768 gives π.
        return (mix(seed) & 0xffffL) * (2 * Math.PI / 65536.0);
    }

    /**
     * Moves c toward {0.45, 0.78, 1.0} by k; with k 0, out is just a copy of c.
     */
    private static void wash(float[] c, float k, float[] out) {
        out[0] = c[0] + (0.45f - c[0]) * k;
        out[1] = c[1] + (0.78f - c[1]) * k;
        out[2] = c[2] + (1.00f - c[2]) * k;
    }

    /**
     * Draw one fish. {@code phase} is an animation clock.
     */
    public static void draw(class_4587 m, class_4597 vcp, float yaw, float pitch, float size,
                            double phase, long seed, float alpha, float[] tint, boolean flash) {
        // Defaults rich to false: the smaller halo and no fin sparks.
        draw(m, vcp, yaw, pitch, size, phase, seed, alpha, tint, flash, false);
    }

    /**
     * {@code rich}: a larger halo plus two fin sparks.
     */
    public static void draw(class_4587 m, class_4597 vcp, float yaw, float pitch, float size,
                            double phase, long seed, float alpha, float[] tint, boolean flash, boolean rich) {
        // Nearly invisible fish return before any counter or readout is updated, so draws is not
        // incremented.
        if (alpha <= 0.02f) return;
        ensure();
        float requestedSize = size;
        // From here on, size is 70% of the request. The glow disc and halo radii below use this
        // reduced value.
        size *= 0.7f;
        lastRequestedSize = requestedSize;
        lastEffectiveSize = size;
        boolean large = shapeOf(seed) == 1;
        class_630 root = large ? largeRoot : smallRoot;
        class_630 pat = large ? largePat : smallPat;
        class_630 tail = large ? tailL : tailS;
        class_630 tailP = large ? tailLP : tailSP;
        float[] bc0 = baseOf(seed);
        float[] pc0 = patternColorOf(seed);

        // Lean the base color slightly toward the theme tint when one is given.
        if (tint != null) {
            // Example: a base channel of 1.0 with a tint of 0.0 becomes 0.82.
            for (int i = 0; i < 3; i++) {
                THEMED_BASE[i] = bc0[i] + (tint[i] - bc0[i]) * 0.18f;
            }
            bc0 = THEMED_BASE;
        }
        wash(bc0, 0f, WB);
        wash(pc0, 0f, WP);
        // bc aliases NEON_B, so the glow pass below reads the same neon color used for the shells.
        float[] bc = neonOf(bc0, NEON_B);
        neonOf(pc0, NEON_P);
        minNeonSat = Math.min(minNeonSat, saturationOf(bc));
        minNeonVal = Math.min(minNeonVal, valueOf(bc));

        // Example: size 1 (0.7 after scaling) on a small fish with flash gives 0.7 × 1.45 × 1.25 ≈
        // 1.27.
        float sz = size * (large ? 1.15f : 1.45f) * (flash ? 1.25f : 1.0f);
        // Tail beat.
        float wag = (float) (-0.45 * Math.sin(0.6 * phase));
        // The wag swings between -0.45 and 0.45 radians with the same period as the body sway
        // below.
        tail.field_3675 = wag;
        tailP.field_3675 = wag;
        tailMin = Math.min(tailMin, wag);
        tailMax = Math.max(tailMax, wag);
        alphaMax = Math.max(alphaMax, alpha);

        class_310 mc = class_310.method_1551();

        // Forward direction from yaw/pitch, used to place the glow discs.
        double yr = Math.toRadians(yaw);
        double pr = Math.toRadians(pitch);
        // Unit heading vector; yaw 0 and pitch 0 give (0, 0, 1). It is used after the pose is
        // popped, so the glow offsets follow the heading without the model rotation.
        double fx = -Math.sin(yr) * Math.cos(pr), fy = -Math.sin(pr), fz = Math.cos(yr) * Math.cos(pr);

        // The try/finally always pops the pose, so an exception during a model pass cannot leave
        // the caller's stack unbalanced.
        m.method_22903();
        try {
            m.method_22907(class_7833.field_40716.rotationDegrees(180f - yaw));
            if (pitch != 0f) m.method_22907(class_7833.field_40714.rotationDegrees(-pitch));
            // Adds a ±4.3° yaw sway at the tail-beat frequency.
            m.method_22907(class_7833.field_40716.rotationDegrees((float) (4.3 * Math.sin(0.6 * phase))));
            m.method_22905(-sz, -sz, sz); // flip X and Y as vanilla entity models do
            // Applied after the scale, so this offset is multiplied by sz and its sign is flipped
            // along Y.
            m.method_22904(0.0, -1.375, 0.0);
            lastWorldUpY = GeoLod.worldUpY(m, 0f, -1f, 0f);
            minWorldUpY = Math.min(minWorldUpY, lastWorldUpY);

            // Read once so the emissive pass below can be skipped under a shader pack.
            boolean pack = RenderSafe.shaderPack();
            float bodyA = alpha;
            float[] bodyC = GhostLayer.ghostBlend(NEON_B, 0.1f, BODY_C);
            float[] patC = GhostLayer.ghostBlend(NEON_P, 0.060000002f, PAT_C);
            class_4588 baseVc = GhostLayer.tinted(vcp.getBuffer(RenderSafe.body(large ? BASE_B : BASE_A)),
                    argb(bodyC[0], bodyC[1], bodyC[2], bodyA));
            // Every model pass uses packed light level 15/15, so fish brightness does not depend
            // on the surrounding light.
            root.method_22699(m, baseVc, net.minecraft.class_765.method_23687(15, 15), class_4608.field_21444, 1f, 1f, 1f, 1f);
            class_4588 patVc = GhostLayer.tinted(vcp.getBuffer(RenderSafe.body((large ? PAT_B : PAT_A)[patternOf(seed)])),
                    argb(patC[0], patC[1], patC[2], bodyA));
            pat.method_22699(m, patVc, net.minecraft.class_765.method_23687(15, 15), class_4608.field_21444, 1f, 1f, 1f, 1f);
            // Additive white-texture shell over body and pattern.
            float shellA = Math.min(0.7f, 0.34f * (alpha / 0.65882355f)
                    * (float) Math.max(0.5, Math.min(2.0, CharmConfig.fishGlow)));
            // shellA = min(0.7, 0.34 × alpha/0.6588 × fishGlow clamped to 0.5..2). For example,
            // alpha 0.6588 with fishGlow 2 gives 0.68, while alpha 1 with fishGlow 2 hits the 0.7
            // cap. Values of 0.02 or less skip both shells.
            if (shellA > 0.02f) {
                class_4588 shVc = GhostLayer.tinted(vcp.getBuffer(class_1921.method_42600(WHITE)),
                        argb(NEON_B[0], NEON_B[1], NEON_B[2], shellA));
                root.method_22699(m, shVc, net.minecraft.class_765.method_23687(15, 15), class_4608.field_21444, 1f, 1f, 1f, 1f);
                // Pattern shell at 0.8x the body's alpha.
                class_4588 shPv = GhostLayer.tinted(vcp.getBuffer(class_1921.method_42600(WHITE)),
                        argb(NEON_P[0], NEON_P[1], NEON_P[2], shellA * 0.80f));
                pat.method_22699(m, shPv, net.minecraft.class_765.method_23687(15, 15), class_4608.field_21444, 1f, 1f, 1f, 1f);
                // Counted only when the shells are actually drawn.
                shells++;
            }
            // Emissive pattern pass, skipped under shader packs.
            if (!pack && CthGlow.quality() >= 2) {
                // Pattern neon lifted 60% toward white, drawn at 20% of the fish alpha.
                float[] hc = hot(NEON_P, 0.6f, HOT);
                class_4588 hotVc = GhostLayer.tinted(vcp.getBuffer(class_1921.method_23026((large ? PAT_B : PAT_A)[patternOf(seed)])),
                        argb(hc[0], hc[1], hc[2], Math.min(1f, alpha * 0.2f)));
                pat.method_22699(m, hotVc, net.minecraft.class_765.method_23687(15, 15), class_4608.field_21444, 1f, 1f, 1f, 1f);
            }
        } finally {
            m.method_22909();
        }
        // q = 0 skips all billboards; otherwise the quality level is passed to every disc and
        // halo.
        int q = RenderSafe.customGlow() ? CthGlow.quality() : 0;
        if (q > 0) {
            class_4184 cam = mc.field_1773.method_19418();
            Vector3f u = cam.method_19335(), v = cam.method_19336();
            class_4588 gl = vcp.getBuffer(CharmLayers.GLOW);
            // Taken after the pop, so billboards are placed in the caller's space, unscaled and
            // unrotated.
            Matrix4f mat = m.method_23760().method_23761();
            double t = phase / 20.0;
            // Advances π × 0.06 per phase unit, a period of about 33.3 units. pulse and pulse2
            // both vary between 0.88 and 1.12, with pulse2 offset by 2.1 radians.
            double pulsePhase = phase * (Math.PI * 0.06) + pulseOffset(seed);
            float pulse = (float) (1.0 + 0.12 * Math.sin(pulsePhase));          // core flicker
            float pulse2 = (float) (1.0 + 0.12 * Math.sin(pulsePhase + 2.1));   // fin sparks, offset phase

            // Example: alpha 0.5, no flash and fishGlow 1 give k = 0.7. The glow clamp tops out at
            // 1.6, lower than the shells' 2.
            float k = Math.min(1f, alpha * 1.4f) * (flash ? 1.5f : 1f)
                    * (float) Math.min(1.6, Math.max(0.5, CharmConfig.fishGlow));
            // HOT now holds the core disc color; the rich branch rewrites HOT, so this disc must
            // be drawn before that happens.
            float[] hc = hot(bc, 0.75f, HOT);
            // Core glow disc slightly ahead of the body.
            CthGlow.disc(gl, mat, fx * 0.22 * size, 0.04 * size + fy * 0.22 * size,
                    fz * 0.22 * size, u, v, 0.1f * size, hc[0], hc[1], hc[2], 0.7f * k * pulse, t, seed, q);
            // Core disc: 0.22·size ahead and 0.04·size up, radius 0.1·size, alpha 0.7·k·pulse.
            float inner = (rich ? 0.22f : 0.12f) * k * pulse;
            float outer = (rich ? 0.1f : 0.05f) * k * pulse;
            maxHaloAlpha = Math.max(maxHaloAlpha, inner);
            // lastHaloBase uses the unscaled request, while the radius actually drawn uses the
            // 0.7-scaled size.
            lastHaloBase = (rich ? 0.30f : 0.20f) * requestedSize;
            lastHaloRadius = (rich ? 0.30f : 0.20f) * size;
            // Two concentric halos in the neon body color: inner radius 0.2 or 0.3 and outer 0.38
            // or 0.62 times size, each passed a distinct seed offset.
            DomainFx.ghostHalo(gl, mat, 0.0, 0.0, 0.0, u, v, (rich ? 0.3f : 0.2f) * size, bc,
                inner, t, seed + 1L, q);
            DomainFx.ghostHalo(gl, mat, 0.0, 0.0, 0.0, u, v, (rich ? 0.62f : 0.38f) * size, bc,
                outer, t, seed + 4L, q);
            if (rich) {
                float[] fc = hot(bc, 0.5f, HOT);
                // Fin sparks scale with sz, which includes the shape and flash factors. One sits
                // 0.26·sz behind along the heading, and one sits near the center, raised 0.15·sz.
                CthGlow.disc(gl, mat, -fx * 0.26 * sz, -fy * 0.26 * sz, -fz * 0.26 * sz,
                        u, v, 0.12f * sz, fc[0], fc[1], fc[2], 0.16f * k * pulse2, t, seed + 2L, q);
                CthGlow.disc(gl, mat, -fx * 0.04 * sz, 0.15 * sz - fy * 0.04 * sz, -fz * 0.04 * sz,
                        u, v, 0.1f * sz, fc[0], fc[1], fc[2], 0.14f * k * pulse2, t, seed + 3L, q);
                // Counted only when rich is set and q is above 0.
                fins += 2;
            }
        }
        // Counts every fish that passed the alpha cutoff, whether or not any glow was drawn.
        draws++;
    }
}
