package dev.prince.grimwake.lichmenu.client;
import dev.prince.grimwake.lichmenu.LichMenuLayout;
import dev.prince.grimwake.lichmenu.LichMenuText;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_1799;
import net.minecraft.class_2390;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4597;
import net.minecraft.class_703;
import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class LichMenuClient implements ClientModInitializer {

    /** Soft round light; also used as a plain texture for flat shapes. */
    static final class_2960 GLOW = tex("glow.png");
    static final class_2960 GLASS_BODY = tex("glass/body.png");
    static final class_2960 GLASS_LIGHT = tex("glass/light.png");

    private static int modeI = 1;
    private static float z;
    static float[] PAGE_POSE;
    private static final Matrix4f FLAT;
    private static float t;
    // seconds, advanced once per frame
    private static float sec;
    private static int[] pal;
    private static boolean ink;

    private static final Matrix4f VINV;
    private static final Vector4f PW;

    static long particleCount;

    static final class Txt {
        String t; float x; float y; float s; int c; int a; boolean bk;
    }

    static final class Node {
        float x, y, r, tx, ty, ts, us;
        int k, s, al, pip, h;
        class_1799 i;
        String t, u;
        boolean tick, big, ho;
    }

    /** True when the point lies within {@code pad} of a printed line or a labelled node. */
    private static boolean inWords(L l, float x, float y, float pad) {
        for (Txt t : l.texts) {
            float w = LichMenuText.width(t.t, t.s), h = LichMenuText.height(t.s);
            // The alignment code a is 0 for centred, 1 for starting at x and anything else for
            // ending at x. The box is vertically centred on t.y.
            float x0 = t.a == 0 ? t.x - w / 2f : t.a == 1 ? t.x : t.x - w;
            if (x >= x0 - pad && x <= x0 + w + pad && y >= t.y - h / 2f - pad && y <= t.y + h / 2f + pad) return true;
        }
        for (Node n : l.nodes) {
            // A node with an empty title is skipped entirely, so even its circle never blocks
            // anything.
            if (n.t.isEmpty()) continue;
            float w = Math.max(LichMenuText.width(n.t, n.ts), n.u.isEmpty() ? 0f : LichMenuText.width(n.u, n.us));
            // Node labels hang down from ty. An optional second line adds a 2 px gap plus its own
            // height.
            float h = LichMenuText.height(n.ts) + (n.u.isEmpty() ? 0f : 2f + LichMenuText.height(n.us));
            float x0 = n.al == 0 ? n.tx - w / 2f : n.al == 1 ? n.tx : n.tx - w;
            if (x >= x0 - pad && x <= x0 + w + pad && y >= n.ty - pad && y <= n.ty + h + pad) return true;
            if (Math.hypot(x - n.x, y - n.y) < n.r + pad) return true;
        }
        return false;
    }

    /** Maps a canvas coordinate into the world around the camera position. */
    private static double[] toWorld(class_243 cp, float x, float y) {
        // Unproject at a fixed depth through the flat projection and the inverse view.
        PW.set(x, y, 0.71f, 1f);
        FLAT.transform(PW);
        VINV.transform(PW);
        // A degenerate unprojection gives non-finite values. Null tells spawn to drop the
        // particle.
        if (!Float.isFinite(PW.x)) return null;
        double k = 0.92;
        // The unprojected offset is shrunk to 0.92 before being added to the camera position.
        return new double[]{cp.field_1352 + PW.x * k, cp.field_1351 + PW.y * k, cp.field_1350 + PW.z * k};
    }

    /** Spawns one particle at a canvas point, scaled down for known types. */
    private static void spawn(class_310 client, class_243 cp, class_2394 type,
                               float x, float y, double vx, double vy, double vz) {
        double[] w = toWorld(cp, x, y);
        if (w == null) return;
        // Size factor per particle type. Any other type keeps factor 1 and is never rescaled.
        float k = type == class_2398.field_22246 ? 0.32f
                : type == class_2398.field_38002 ? 0.30f
                : type == class_2398.field_23114 ? 0.38f
                : type == class_2398.field_22247 ? 0.45f
                : type == class_2398.field_11207 ? 0.20f
                : type instanceof class_2390 ? 0.32f : 1f;
        class_703 pt = client.field_1713.method_3056(type, w[0], w[1], w[2], vx, vy, vz);
        if (pt != null) {
            if (k != 1f) pt.method_3087(k);
            // Only particles the manager actually created are counted.
            particleCount++;
        }
    }

    // A radial fan around the centre, revealed up to +-span degrees. Drawn with
    // white vertex colour so the texture keeps its own colours, first as a soft
    // pass and then as an additive light pass.
    static long fanDraws;
    private static void fanTex(class_4597 buffers, String name, float rot,
                               float span, float a, float lk) {
        // Spans of half a degree or less, or near-zero alpha, draw nothing and leave fanDraws
        // unchanged.
        if (span <= 0.5f || a <= 0.01f) return;
        // Pass 0 blends the base texture. Pass 1 adds the name + "_l" texture at alpha a * lk.
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 0) use(buffers, Layers.soft(X(name)));
            else use(buffers, Layers.add(X(name + "_l")));
            float al = pass == 0 ? a : a * lk;
            int n = 44;
            for (int i = 0; i < n; i++) {
                // There are 44 slices over -110..+110 degrees, 5 degrees each. Each slice is
                // clipped to +-span, so any span of 110 or more shows the whole fan.
                float a0 = -110f + 220f * i / n, a1 = -110f + 220f * (i + 1) / n;
                if (a1 < -span || a0 > span) continue; // outside the revealed wedge
                a0 = Math.max(a0, -span); a1 = Math.min(a1, span);
                float r0 = wedgeR(a0), r1 = wedgeR(a1);
                float ux0 = 640f + r0 * (float) Math.sin(Math.toRadians(a0)), uy0 = 424f - r0 * (float) Math.cos(Math.toRadians(a0));
                float ux1 = 640f + r1 * (float) Math.sin(Math.toRadians(a1)), uy1 = 424f - r1 * (float) Math.cos(Math.toRadians(a1));
                // Only the positions are rotated. The UVs below use the unrotated points, so the
                // texture turns with the fan.
                float[] q0 = rot(ux0, uy0, rot), q1 = rot(ux1, uy1, rot);
                float fw = 1200f, fh = 600f;
                // Each slice is a quad with the centre vertex repeated, making a triangle. The
                // texture is 1200x600 and canvas x is shifted by 40. The centre (640, 424) samples
                // (600/1200, 424/600) = (0.5, 0.707).
                v(640f, 424f, 0xFFFFFF, al, 600f / fw, 424f / fh);
                v(q0[0], q0[1], 0xFFFFFF, al, (ux0 - 40f) / fw, uy0 / fh);
                v(q1[0], q1[1], 0xFFFFFF, al, (ux1 - 40f) / fw, uy1 / fh);
                v(640f, 424f, 0xFFFFFF, al, 600f / fw, 424f / fh);
            }
        }
        fanDraws++;
    }

    /** Distance from the fan centre to the texture's boundary along angle a. */
    private static float wedgeR(float a) {
        // Angle 0 points up, hence c = -cos. The texture centre sits 599.5 from either side, 423.5
        // from the top and 175.5 from the bottom, each half a texel inside the edge.
        double s = Math.sin(Math.toRadians(a)), c = -Math.cos(Math.toRadians(a));
        float r = 900f;
        // Worked value: at a = 45, s = 0.707 gives 848, and c = -0.707 gives 598.9. The upper edge
        // wins, so r = 598.9. The cap of 900 applies only when no edge is hit.
        if (s > 1e-4) r = Math.min(r, (float) (599.5 / s));
        if (s < -1e-4) r = Math.min(r, (float) (-599.5 / s));
        if (c > 1e-4) r = Math.min(r, (float) (175.5 / c));
        if (c < -1e-4) r = Math.min(r, (float) (-423.5 / c));
        return Math.max(0f, r);
    }

    static long glassDraws;
    /** The glass pane behind the page: a tinted body and an additive rim light. */
    private static void glass(class_4597 buffers, float fanIn, float dim) {
        if (fanIn <= 0.01f) return;
        float gw = 824f, gh = 528f;
        float cy = 12f + gh / 2f;
        // Grows from a smaller size toward the centre as the fan opens.
        float k = 0.35f + 0.65f * fanIn;
        // The centre moves from 424 toward cy = 12 + 264 = 276 as k rises. At fanIn = 0 the scale
        // k is 0.35, giving ccy = 372.2.
        float ccy = 424f + (cy - 424f) * k;
        int tint = ink ? 0x07070A : mix(pal[5], pal[7], 0.20f);
        int rim = ink ? 0xE6E4E0 : mix(pal[0], 0xFFFFFF, 0.35f);
        use(buffers, Layers.soft(GLASS_BODY));
        z += 0.001f;
        // The body keeps 40% of its alpha when dim is 0, while the rim below fades out completely.
        sprite(640f, ccy, gw * k, gh * k, 0f, tint, (ink ? 0.80f : 0.78f) * fanIn * (0.4f + 0.6f * dim));
        use(buffers, Layers.add(GLASS_LIGHT));
        // The rim brightness swings between 0.70 and 1.00, with a period of about 7 s.
        float br = 0.85f + 0.15f * (float) Math.sin(sec * 0.9f);
        sprite(640f, ccy, gw * k, gh * k, 0f, rim, (ink ? 0.70f : 0.95f) * br * fanIn * dim);
        glassDraws++;
    }

    /** Soft motes rising inside the vignette. */
    private static void embers(class_4597 buffers, L l, float fanIn, float dim) {
        use(buffers, Layers.add(GLOW));
        int c = ink ? pal[1] : mix(pal[0], 0xFFFFFF, 0.25f);
        for (int i = 0; i < 30; i++) {
            // Each mote lives 5 to 10.4 s. The phase ph runs 0..1 over that life, and sin(pi*ph)
            // fades the mote in and out.
            float life = 5f + i % 7 * 0.9f, ph = ((sec + i * 1.37f) % life) / life;
            // Spread across the vignette, then dropped outside its radius.
            float fx = (float) ((i * 0.6180339f) % 1.0) - 0.5f;
            float x = 640f + fx * 720f + 14f * (float) Math.sin(sec * 0.7f + i);
            float y = 484f - ph * (260 + i % 5 * 40);
            float r = (float) Math.hypot(x - 640f, y - 424f);
            // Motes more than 422 from (640, 424) are skipped.
            if (r > 422f) continue;
            float a = (float) Math.sin(Math.PI * ph) * (0.55f + 0.45f * ((i % 3) / 2f)) * fanIn * dim;
            dot(x, y, 5f + i % 4 * 2.5f, c, a * (ink ? 0.70f : 0.95f));
        }
    }

    static long motifDraws;
    static int motifLast;

    /** Draws the signature layer of the current mode over the scene. */
    private static void motifs(class_4597 buffers, L l, float fanIn, float dim) {
        float a = fanIn * dim;
        // Below this alpha nothing is drawn, and motifDraws and motifLast stay unchanged.
        if (a <= 0.02f) return;
        int mc = ink ? pal[1] : pal[0];                 // ink colour
        // pal must hold at least nine entries. Index 10 is optional and falls back to mc.
        int sig = pal.length > 10 ? pal[10] : mc;       // signature / spark colour
        int fire = pal[8];
        float fp = 4.9f;
        float neck = 533f - 24f * fp;
        double ro = -0.49f;
        double pi = -0.35f;
        float ux = (float) Math.sin(ro), uy = -(float) Math.cos(ro);
        float topX = 640f + 8f * fp * ux, topY = neck + 8f * fp * uy * (float) Math.cos(pi);

        switch (modeI) {
            case 0: { // sparkles circling a tilted ellipse above the tip
                use(buffers, Layers.add(GLOW));
                z = 0.8f;
                float cx = topX + 7f * ux, cy = topY + 7f * uy;
                float rx = 25f, ry = 7f;
                float c = (float) Math.cos(ro), s = (float) Math.sin(ro);
                for (int k = 0; k < 6; k++) {
                    // Six sparkles sit 60 degrees apart and orbit at 0.55 rad/s.
                    double th = sec * 0.55 + k * Math.PI / 3;
                    float lx = rx * (float) Math.cos(th), ly = ry * (float) Math.sin(th);
                    float x = cx + lx * c - ly * s, y = cy + lx * s + ly * c;
                    // Sparkles on the far half of the ellipse (sin <= 0) are shortened and dimmed
                    // to 0.45.
                    float front = (float) Math.sin(th) > 0 ? 1f : 0.45f;
                    float tw = 0.55f + 0.45f * (float) Math.max(0, Math.sin(sec * 3.1 + k * 1.7));
                    float len = (7f + 9f * tw) * front;
                    glint(x, y, len, sig, a * front * (0.6f + 0.4f * tw));
                }
                // one brighter glint pulsing every three seconds
                float[] q = local(1184f, 212f, 14f, 0f, -96.5f);
                // The period is 3 s. The negative half is clamped away, so the glint rests at its
                // base size for half of each cycle.
                float pulse = (float) Math.max(0, Math.sin(sec * 2f * Math.PI / 3));
                glint(q[0], q[1], 8f + 16f * pulse, sig, a * (0.35f + 0.65f * pulse));
                break;
            }
            case 1: { // wings beat at fixed positions
                float[][] at = {{-86, 414}, {86, 414}, {-62, 432}, {62, 432}, {-38, 422}, {38, 422}};
                for (int k = 0; k < at.length; k++) {
                    float x = LichMenuLayout.nodeX(at[k][1], at[k][0]), y = LichMenuLayout.nodeY(at[k][1], at[k][0]);
                    // Wings that would cover text are not drawn.
                    if (inWords(l, x, y, 10f)) continue;
                    // mostly folded; a short beat every few seconds
                    float per = 5.5f + (k % 3) * 0.9f;
                    float q = (float) (((sec + k * 1.37) % per) / per);
                    // Each wing beats during the first 60% of its 5.5, 6.4 or 7.3 s period and
                    // stays folded for the rest.
                    float open = q < 0.6f ? clamp((float) Math.sin(Math.PI * q / 0.6) * 1.7f) : 0f;
                    use(buffers, Layers.soft(GLOW));
                    z = 0.52099997f;
                    // The dark shadow is drawn even while the wing is folded.
                    dot(x, y, 70f, ink ? 0x0A0A0A : 0x0C1A0A, 0.55f * a);
                    if (open <= 0.02f) continue;
                    use(buffers, Layers.add(GLOW));
                    z = 0.523f;
                    for (int e = -1; e <= 1; e += 2) {
                        float ex = x + e * 8;
                        sprite(ex, y, 14f, 6f * open, e * 6, mc, 0.95f * a * open, 0f, 0f, 0.5f, 1f);
                        dot(ex, y, 22f, mc, 0.35f * a * open);
                    }
                    use(buffers, Layers.tex(GLOW));
                    z = 0.524f;
                    for (int e = -1; e <= 1; e += 2) { // dark spine of each wing
                        float ex = x + e * 8;
                        quad(ex - 0.7f, y - 2.4f * open, ex + 0.7f, y + 2.4f * open, 0x050805, 0.95f * a * open);
                    }
                }
                break;
            }
            case 2: { // ash drifting down over the scene
                use(buffers, Layers.tex(GLOW));
                z = 0.52099997f;
                int ash = ink ? 0xC8C6C2 : 0xD8DEE6;
                for (int i = 0; i < 30; i++) {
                    float sp = 0.6f + 0.4f * ((i % 3) / 2f);
                    // The speed is 0.017 * sp per second, so with sp from 0.6 to 1.0 one fall
                    // takes about 59 to 98 s.
                    float q = (float) (((sec * 0.017 * sp + i * 0.137) % 1.0));
                    // kept inside the vignette and away from labels
                    float x = 640f + ((float) (((i * 0.6180339f)) % 1.0) - 0.5f) * 780f + 16f * (float) Math.sin(sec * 0.35 + i);
                    float y = 40f + q * 520f;
                    // Flakes more than 452 from the centre, or touching text, are skipped.
                    if (Math.hypot(x - 640f, y - 424f) > 452.0 || inWords(l, x, y, 3f)) continue;
                    float fa = (float) Math.sin(Math.PI * q);
                    float s = 2.2f + (i % 4) * 0.7f;
                    sprite(x, y, s, s * 0.7f, sec * 12f + i * 37, ash, 0.60f * a * fa,
                        0.75f, 0.25f, 0.75f, 0.25f);
                }
                break;
            }
            case 3: { // drips fall from the nodes; small flecks circle near the centre
                int ich = ink ? mc : mix(mc, 0x2A2A08, 0.30f);
                use(buffers, Layers.tex(GLOW));
                z = 0.53599995f;
                for (int i = 0; i < l.nodes.length; i++) {
                    Node n = l.nodes[i];
                    // Nodes with k == 3 or no radius get no drip.
                    if (n.k == 3 || n.r <= 0) continue;
                    float per = 3.2f + i % 3 * 0.7f;
                    float q = (float) (((sec + i * 0.53) % per) / per);
                    float x = n.x + (i % 2 == 0 ? -0.25f : 0.3f) * n.r, y0 = n.y + n.r + 2f, y = y0;
                    float r; // grow at the mouth, then fall; zero while the ripple shows
                    // Over q 0..0.55 the drop hangs and grows from radius 1 to 2.8. Over
                    // 0.55..0.80 it falls 24 px with easing. Over 0.80..1 only the ripple at y0 +
                    // 28 shows.
                    if (q < 0.55f) { r = 1f + 1.8f * (q / 0.55f); y = y0 + r; }
                    else if (q < 0.80f) { float f = ease((q - 0.55f) / 0.25f); r = 2.2f; y = y0 + 3f + 24f * f; }
                    else r = 0f;
                    if (inWords(l, x, y, 2f)) continue;
                    if (r > 0) {
                        disc(x, y, r, ich, 0.92f * a);
                        if (q >= 0.55f) line(x, y - r * 2.2f, x, y, r * 1.1f, ich, 0.7f * a);
                    } else { // tiny ripple spreading where it lands
                        float f = (q - 0.8f) / 0.2f;
                        ellipse(x, y0 + 28f, 4f + 4f * f, 1.6f, 0f, ich, 0.8f * a * (1f - f));
                    }
                }
                // The flecks are drawn dark here. The loop below repeats the same position
                // formulas for their additive highlights, so both must change together.
                for (int k = 0; k < 5; k++) {
                    float x = 640f + 62f * (float) Math.sin(sec * 2.3 + k * 1.9) + 14f * (float) Math.sin(sec * 7.1 + k);
                    float y = 396f + 34f * (float) Math.sin(sec * 3.1 + k * 2.4);
                    disc(x, y, 1.7f, 0x101008, 0.9f * a);
                }
                use(buffers, Layers.add(GLOW));
                for (int k = 0; k < 5; k++) {
                    float x = 640f + 62f * (float) Math.sin(sec * 2.3 + k * 1.9) + 14f * (float) Math.sin(sec * 7.1 + k);
                    float y = 396f + 34f * (float) Math.sin(sec * 3.1 + k * 2.4);
                    dot(x, y - 1.5f, 7f, 0xFFFFFF, 0.18f * a);
                }
                break;
            }
            case 4: { // embers rise from the hub and the page edges
                use(buffers, Layers.tex(GLOW));
                z = 0.8f;
                for (int i = 0; i < 30; i++) {
                    // Indices 0..17 rise from the page edge and 18..29 from the hub.
                    boolean hub = i >= 18;
                    // Each ember lives 1.4 to 2.4 s.
                    float life = 1.4f + i % 5 * 0.25f, q = (float) (((sec + i * 0.41) % life) / life);
                    float x, y;
                    if (hub) { x = 640f + ((i * 37) % 100 - 50) * 0.9f; y = 422f + (i * 13) % 40; }
                    else { if (PAGE_POSE == null || !l.emblem) continue; float[] e = edge(((i * 53) % 100) / 100f);
                        float[] w = pageToCanvas(e[0], e[1], PAGE_POSE[0], PAGE_POSE[1], PAGE_POSE[2], PAGE_POSE[3], PAGE_POSE[4]);
                        x = w[0]; y = w[1]; }
                    x += 8f * (float) Math.sin(sec * 2f + i) * q; y -= q * (50 + i % 4 * 14);
                    if (inWords(l, x, y, 3f)) continue;
                    float s = 2.2f + (i % 3) * 0.7f;
                    // The colour goes from pale to fire, reaching full fire at q = 0.71.
                    int col = mix(0xFFF0C8, fire, clamp(q * 1.4f));
                    sprite(x, y, s, s, sec * 90f + i * 30, col, a * (1f - q), 0.75f, 0.25f, 0.75f, 0.25f);
                }
                use(buffers, Layers.add(GLOW));
                // A glow is added to every second ember. Its position formulas must match the loop
                // above.
                for (int i = 0; i < 30; i += 2) {
                    boolean hub = i >= 18;
                    float life = 1.4f + i % 5 * 0.25f, q = (float) (((sec + i * 0.41) % life) / life);
                    float x, y;
                    if (hub) { x = 640f + ((i * 37) % 100 - 50) * 0.9f; y = 422f + (i * 13) % 40; }
                    else { if (PAGE_POSE == null || !l.emblem) continue; float[] e = edge(((i * 53) % 100) / 100f);
                        float[] w = pageToCanvas(e[0], e[1], PAGE_POSE[0], PAGE_POSE[1], PAGE_POSE[2], PAGE_POSE[3], PAGE_POSE[4]);
                        x = w[0]; y = w[1]; }
                    x += 8f * (float) Math.sin(sec * 2f + i) * q; y -= q * (50 + i % 4 * 14);
                    dot(x, y, 12f, fire, 0.5f * a * (1f - q));
                }
                break;
            }
            case 5: { // petals fall and tumble
                use(buffers, Layers.tex(GLOW));
                z = 0.52199996f;
                int rose = sig, deep = mix(sig, 0x3A0420, 0.45f);
                for (int i = 0; i < 18; i++) {
                    float q = (float) (((sec * 0.045 * (0.8 + 0.3 * (i % 3)) + i * 0.173) % 1.0));
                    float x = 640f + ((float) (((i * 0.6180339f)) % 1.0) - 0.5f) * 820f + 34f * (float) Math.sin(sec * 0.8 + i);
                    float y = 30f + q * 540f;
                    if (Math.hypot(x - 640f, y - 424f) > 462.0 || inWords(l, x, y, 4f)) continue;
                    float turn = (float) Math.abs(Math.cos(sec * 1.7 + i)); // tumbling
                    float fa = (float) Math.sin(Math.PI * q), rot = sec * 60f * (i % 2 == 0 ? 1 : -1) + i * 40;
                    // A darker, larger petal is drawn first, with the rose petal over it. The
                    // thickness follows abs(cos) to suggest tumbling.
                    sprite(x, y, 9f, 2f + 4.6f * turn, rot, deep, 0.85f * a * fa, 0f, 0f, 0.5f, 1f);
                    sprite(x, y, 6.5f, 1.4f + 3.4f * turn, rot, rose, 0.95f * a * fa, 0f, 0f, 0.5f, 1f);
                }
                break;
            }
            default:
                break;
        }
        motifDraws++;
        motifLast = modeI;
    }

    /** A small cross-shaped sparkle at (x, y). */
    private static void glint(float x, float y, float len, int rgb, float a) {
        // Two crossed thin beams, a soft halo and a small white core.
        beam(x, y, len, 2.4f, 0f, rgb, a); beam(x, y, 2.4f, len, 0f, rgb, a);
        dot(x, y, len * 0.9f, rgb, 0.45f * a); dot(x, y, 4f, 0xFFFFFF, a);
    }

    /** Filled ellipse with radii rx/ry rotated by rot degrees, as 16 wedges. */
    private static void ellipse(float cx, float cy, float rx, float ry, float rot, int rgb, float a) {
        int n = 16;
        double r = Math.toRadians(rot); float c = (float) Math.cos(r), s = (float) Math.sin(r);
        for (int i = 0; i < n; i++) {
            double t0 = i * 2 * Math.PI / n, t1 = (i + 1) * 2 * Math.PI / n;
            float x0 = rx * (float) Math.cos(t0), y0 = ry * (float) Math.sin(t0);
            float x1 = rx * (float) Math.cos(t1), y1 = ry * (float) Math.sin(t1);
            // Each wedge is a quad whose last vertex repeats the centre.
            quad4(cx, cy, cx + x0 * c - y0 * s, cy + x0 * s + y0 * c, cx + x1 * c - y1 * s, cy + x1 * s + y1 * c,
                cx, cy, rgb, a);
        }
    }

}
