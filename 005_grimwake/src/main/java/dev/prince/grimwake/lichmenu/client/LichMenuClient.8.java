package dev.prince.grimwake.lichmenu.client;

import dev.prince.grimwake.lichmenu.LichMenuLayout;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import org.joml.Matrix4f;

public final class LichMenuClient implements ClientModInitializer {

    static final class_2960 GLOW = tex("glow.png");
    static final class_2960 RUNES = tex("runes.png");
    static final class_2960 WEL = tex("slab/welcome.png");
    static final class_2960 WEL_RIM = tex("slab/welcome_rim.png");
    static final class_2960 PANEL_RING_TEX = tex("sigil/panel_ring.png");

    private static String pk = "H_blood";
    private static int modeI = 1;
    private static Matrix4f mat;
    private static float z;
    private static final Matrix4f FLAT;
    private static float t;
    private static float sec;
    private static int[] pal;
    private static boolean ink;
    static long panelDraws;
    // eased hover amount per sigil
    private static final float[] SIG_HOV;
    // last drawn position and colour per sigil: x, y, colour
    static final float[][] SIG_POS;
    // chip button geometry and state
    static final class Chip { float x0, y0, x1, y1, k; String t; int s, h; }

    // hovered sigil name with its label position: name, x, y
    private static Object[] HOVER_NAME;
    // extra labels: label, x, y
    private static final List<Object[]> EXTRA_WORDS;

    private static void sigils(class_310 client, L l, class_4587 matrices, class_4597 buffers, int hover, float o) {
        final int n = LichMenuLayout.SIGIL.length;
        float[] X = new float[n];
        float[] Y = new float[n];
        float[] T = new float[n];
        float[] S = new float[n];
        float[] A = new float[n];
        float[] G = new float[n];
        float[] B = new float[n];
        // ignition flare: rises and falls as each sigil arrives
        float[] F = new float[n];
        int[] TOP = new int[n];
        boolean[] HOV = new boolean[n];
        boolean[] ON = new boolean[n];
        boolean[] ACT = new boolean[n];
        String[] NM = new String[n];
        String[] OLD = new String[n];
        // paperMix is the cross-fade weight of the new look: 0 at lookAt and 1 sixteen ticks later
        // (8 ticks in gives 0.5). A lookAt of 0 means the new look is shown at full weight.
        float paperMix = l.lookAt > 0L ? clamp((t - l.lookAt) / 16F) : 1F;
        float kx = tiltScale();
        for (int i = 0; i < n; i++) {
            // Ignition is staggered by 2 ticks per sigil. Sigil 3 starts at o = 30 and is fully
            // eased in at o = 40.
            float ign = ease((o - 24F - i * 2) / 10F);
            // A sigil that has not ignited keeps ON false, so every later pass skips it.
            if (ign <= 0F) continue;
            ON[i] = true;
            // The flare follows a sine arch over 12 ticks. It peaks 6 ticks after ignition starts
            // and is back at 0 at 12.
            F[i] = (float) Math.sin(Math.PI * clamp((o - 24F - i * 2) / 12F));
            // A sigil counts as hovered only when the hovered hit index points at a hit whose sg
            // is this sigil.
            boolean hov = false; for (int h = 0; h < l.hits.length; h++) if (l.hits[h].sg == i && h == hover) hov = true;
            HOV[i] = hov;
            float zd = LichMenuLayout.SIGIL_Z[i];
            LichMenuGeo.sigilPose(matrices, buffers, i + 1, sec + i * 0.71, 0xF000F0);
            X[i] = LichMenuLayout.SIGIL_X[i] + LichMenuGeo.sigilX;
            // While igniting, the sigil sits up to 26 units lower and is turned back by up to 40
            // degrees, then settles as ign reaches 1.
            Y[i] = LichMenuLayout.SIGIL_Y[i] + LichMenuGeo.sigilY + (1F - ign) * 26F;
            T[i] = LichMenuLayout.SIGIL_TILT[i] + LichMenuGeo.sigilRot - (1F - ign) * 40F;
            // eased hover amount
            SIG_HOV[i] += ((hov ? 1F : 0F) - SIG_HOV[i]) * 0.25F;
            float hk = SIG_HOV[i];
            S[i] = LichMenuLayout.SIGIL_S[i] * (1F + 0.08F * hk) * (0.7F + 0.3F * ign); // gentle surface zoom
            ACT[i] = l.activeSigil == i;
            float alpha = ign * (0.86F + 0.1F * Math.max(hk, ACT[i] ? 1F : 0F));
            // A value of 2 lies outside [0, 1) and means no burst is running. A burst lasts 10
            // ticks.
            float bt = l.burst == i && l.burstAt > 0 ? (t - l.burstAt) / 10F : 2F;
            B[i] = bt;
            if (bt >= 0 && bt < 1) {
                S[i] *= 1F + 0.7F * ease(bt); // expands, spins and fades during the burst
                T[i] += 220F * ease(bt);
                alpha *= 1F - bt;
            }
            A[i] = alpha;
            TOP[i] = modeI == 2 ? 0xD8E2ED : mix(pal[0], pal[1], 0.25F);
            // current and previous look, cross-faded by paperMix
            NM[i] = "sigils/" + pk + "_" + (l.look == 0 ? "dark" : "light") + "/" + LichMenuLayout.SIGIL[i];
            OLD[i] = "sigils/" + pk + "_" + (l.look == 0 ? "light" : "dark") + "/" + LichMenuLayout.SIGIL[i];
            float breath = LichMenuGeo.sigilBreath;
            // During a burst the whole glow term is raised by 35%.
            G[i] = ((ink ? 0.62F : 1F) * (0.75F + 0.25F * zd) * breath + 0.38F * hk + (ACT[i] ? 0.18F : 0F) + 0.65F * F[i]) * (bt >= 0 && bt < 1 ? 1.35F : 1F);
        }
        // 1 ring under-print
        use(buffers, Layers.soft(PANEL_RING_TEX));
        // Each pass below uses a slightly higher z than the one before (0.640 up to 0.6415). The
        // order of passes and their z values together set the stacking.
        z = 0.640F;
        // The ring is drawn at 98% of the panel size so it stays under the panel edge.
        for (int i = 0; i < n; i++) if (ON[i]) { float d = S[i] * 0.97999996F; sprite(X[i], Y[i], d * kx, d, T[i], 0, 0); }
        // 2 per-sigil panel face
        for (int i = 0; i < n; i++) {
            if (!ON[i]) continue;
            use(buffers, Layers.soft(X("sigils/pan_" + LichMenuLayout.SIGIL[i])));
            z = 0.6404F;
            sprite(X[i], Y[i], S[i] * kx, S[i], T[i], 0, 0);
            panelDraws++;
        }
        // 3 a slow diagonal sheen through the glass
        int mc = ink ? pal[1] : pal[0];
        for (int i = 0; i < n; i++) {
            if (!ON[i]) continue;
            use(buffers, Layers.add(X("sigils/pan_" + LichMenuLayout.SIGIL[i] + "_s")));
            z = 0.64059997F;
            sheen(X[i], Y[i], S[i] * 1.06f * kx, S[i] * 1.06f, T[i], TOP[i], 0, sec * 0.32f + i * 0.37f);
        }
        // 4 additive glow layer, cross-faded between the old and new look
        for (int i = 0; i < n; i++) {
            if (!ON[i]) continue;
            // Glow strength is capped at 1.6, and alpha boosted by 1.2 is capped at 1.
            float a = 0.35F * Math.min(1.6F, G[i]) * Math.min(1F, A[i] * 1.2f);
            z = 0.6408F;
            // The old look is drawn only while fading. Its weight and the new look's weight always
            // add up to a.
            if (paperMix < 1F) {
                use(buffers, Layers.add(X(OLD[i] + "_l")));
                sprite(X[i], Y[i], 2F * S[i] * kx, 2F * S[i], T[i], 0xFFFFFF, a * (1F - paperMix));
            }
            use(buffers, Layers.add(X(NM[i] + "_l")));
            sprite(X[i], Y[i], 2F * S[i] * kx, 2F * S[i], T[i], 0xFFFFFF, a * paperMix);
        }
        // glyph, with the lit variant when hovered or active
        for (int i = 0; i < n; i++) {
            if (!ON[i]) continue;
            // The lit variant switches on once eased hover passes the halfway point, or at any
            // time while the sigil is active.
            boolean lit = SIG_HOV[i] > 0.5F || ACT[i];
            z = 0.6410F;
            if (paperMix < 1F) {
                use(buffers, Layers.soft(X(OLD[i] + (lit ? "_h" : ""))));
                sprite(X[i], Y[i], S[i] * kx, S[i], T[i], 0xFFFFFF, A[i] * (1F - paperMix));
            }
            use(buffers, Layers.soft(X(NM[i] + (lit ? "_h" : ""))));
            sprite(X[i], Y[i], S[i] * kx, S[i], T[i], 0xFFFFFF, A[i] * paperMix);
        }
        // hover glow
        for (int i = 0; i < n; i++) {
            if (!ON[i]) continue;
            float hk = SIG_HOV[i];
            // Near-zero hover amounts are skipped so a fading hover issues no draws.
            if (hk > 0.05F) {
                use(buffers, Layers.add(X(NM[i] + "_l")));
                z = 0.6415F;
                sprite(X[i], Y[i], 2F * S[i] * kx, 2F * S[i], T[i], 0xFFFFFF, 0.25F * hk * A[i]);
                use(buffers, Layers.add(GLOW));
                dot(X[i], Y[i], S[i] * 2.4F, TOP[i], 0.3F * hk);
            }
            if (HOV[i] || ACT[i]) {
                // dashed chalk ring around a hovered or active sigil
                chalkDashed(X[i], Y[i], S[i] * 0.62F, 26, 0.5F, sec * 8F, 1.2F, ink ? 0xECEAE6 : pal[6], HOV[i] ? 0.95F : 0.5F, TOP[i], HOV[i] ? 0.6F : 0.3F);
            }
            // The label sits 10 units below the chalk ring radius used above.
            if (HOV[i]) HOVER_NAME = new Object[] { LichMenuLayout.SIGIL_NAME[i], X[i], Y[i] + S[i] * 0.62F + 10F };
        }
        z = 0.644F;
        chalkFlush(buffers);
        for (int i = 0; i < n; i++) {
            float bt = B[i];
            if (!ON[i] || bt < 0 || bt >= 1) continue;
            // Every push is paired with the pop below. The scale flips y and maps 40 layout units
            // to 16.
            matrices.method_22903();
            matrices.method_46416(X[i], Y[i], 0.64599997F);
            matrices.method_22905(16F * S[i] / 40F, -16F * S[i] / 40F, 1F);
            // The burst receives elapsed ticks (bt times 10). A false return means nothing was
            // drawn, so a ring grows from 0.5 to 1.6 times S while fading out.
            if (!LichMenuGeo.burst(matrices, buffers, i, bt * 10F, TOP[i], 0xF000F0)) {
                mat = FLAT; // fallback: expanding ring pulse
                use(buffers, Layers.tex(GLOW));
                arc(X[i], Y[i], S[i] * (0.5F + 1.1F * bt), 0, 360, 2F, TOP[i], 1F - bt);
            }
            matrices.method_22909();
            // mat is reset after every burst so later flat draws do not pick up the burst pose.
            mat = FLAT;
        }
        // export final positions and colour
        for (int i = 0; i < n; i++) if (ON[i]) { SIG_POS[i][0] = X[i]; SIG_POS[i][1] = Y[i]; SIG_POS[i][2] = TOP[i]; }
    }

    private static boolean BOTTOM(int i) { return LichMenuLayout.SIGIL_Y[i] >= 600f; }

    // a slow diagonal sheen band over a quad (UV-space, rotated with the panel)
    private static void sheen(float cx, float cy, float w, float h, float rot, int rgb, float a, float phase) {
        double r = Math.toRadians(rot); float c = (float) Math.cos(r), s = (float) Math.sin(r);
        final int N = 6;
        // The band runs from -0.4 to 1.4, while d's base value 0.7u + 0.3v only spans 0 to 1. The
        // band therefore enters and leaves the quad fully off-edge.
        float band = (float) (phase % 1.8) - 0.4f;
        // The 6 by 6 grid gives 36 cells of 4 vertices each, so the falloff is sampled per vertex.
        for (int i = 0; i < N; i++) for (int j = 0; j < N; j++) {
            float[] us = {i / (float) N, i / (float) N, (i + 1) / (float) N, (i + 1) / (float) N};
            float[] vs = {j / (float) N, (j + 1) / (float) N, (j + 1) / (float) N, j / (float) N};
            for (int k = 0; k < 4; k++) {
                float u = us[k], vv = vs[k];
                float d = u * 0.7f + vv * 0.3f - band;
                // This is a Gaussian falloff with a floor of 0.22. At a distance of 0.1 from the
                // band, kk is about 0.69.
                float kk = 0.22f + 0.78f * (float) Math.exp(-d * d / 0.02f);
                float lx = (u - 0.5f) * w, ly = (vv - 0.5f) * h;
                v(cx + lx * c - ly * s, cy + lx * s + ly * c, rgb, a * kk, u, vv);
            }
        }
    }

    static int frameOf(int i) {
        // Any scheme other than 1 or 2 maps to frame 0.
        return LichMenuLayout.SIGIL_SCHEME[i] == 1 ? 1 : LichMenuLayout.SIGIL_SCHEME[i] == 2 ? 2 : 0;
    }

    private static void grad(float cx, float cy, float w, float h, float rot, int top, int bot, float a) {
        double r = Math.toRadians(rot); float c = (float) Math.cos(r), s = (float) Math.sin(r);
        float hw = w / 2, hh = h / 2;
        // Vertices on the v = 0 edge take top, and those on the v = 1 edge take bot.
        v(cx + (-hw * c + hh * s), cy + (-hw * s - hh * c), top, a, 0, 0);
        v(cx + (-hw * c - hh * s), cy + (-hw * s + hh * c), bot, a, 0, 1);
        v(cx + (hw * c - hh * s), cy + (hw * s + hh * c), bot, a, 1, 1);
        v(cx + (hw * c + hh * s), cy + (hw * s - hh * c), top, a, 1, 0);
    }

    private static void header(class_4597 buffers, L l, float ui) {
        use(buffers, Layers.tex(GLOW));
        z = 0.670F;
        line(30, 52, 226, 52, 2, pal[0], 0.9F);
        line(30, 56, 176, 56, 1, pal[0], 0.6F);
        for (int i = 0; i < 5; i++) { // life heart diamonds
            // At most 5 diamonds are drawn. Lives above 5 still show 5, and lost lives show as
            // outlines.
            float x = 36 + i * 16, y = 96; boolean on = i < l.lives;
            quad4(x, y - 5, x + 4, y, x, y + 5, x - 4, y, on ? pal[0] : 0, on ? 1F : 0);
            if (!on) { line(x, y - 5, x + 4, y, 1, pal[0], 0.8F); line(x + 4, y, x, y + 5, 1, pal[0], 0.8F); line(x, y + 5, x - 4, y, 1, pal[0], 0.8F); line(x - 4, y, x, y - 5, 1, pal[0], 0.8F); }
        }
        if (l.legend) {
            int c = ink ? 0x8E8C88 : pal[6];
            line(430, 84, 630, 84, 1, c, 0.45F * ui);
            line(650, 84, 850, 84, 1, c, 0.45F * ui);
            // compass sigil
            arc(640, 30, 10, 0, 360, 1.2F, c, 0.6F * ui);
            arc(640, 30, 7, 200, 340, 4F, c, 0.4F * ui);
        }
    }

    private static void chips(class_310 client, L l, class_4587 matrices, class_4597 buffers, int hover, float ui) {
        use(buffers, Layers.tex(GLOW));
        z = 0.670F;
        int chalk = ink ? 0xD8D6D2 : pal[6];
        for (Chip c : l.chips) {
            // A negative h marks a chip that can never be hovered, even when hover is also
            // negative.
            boolean hov = c.h >= 0 && c.h == hover;
            float sk = 6; // slanted chalk plate
            // Chip state 1 gets the selected fill. State 2 is drawn dimmed at 0.45 alpha.
            int fill = c.s == 1 ? (ink ? pal[1] : mix(pal[0], 0x000000, 0.25F)) : (ink ? 0x080808 : pal[5]);
            float a = (c.s == 2 ? 0.45F : 0.9F) * ui;
            // The plate is a parallelogram slanted by sk on the top and bottom edges.
            quad4(c.x0 + sk, c.y0, c.x0, c.y1, c.x1 - sk, c.y1, c.x1, c.y0, fill, a);
            int ol = hov ? 0xFFFFFF : (c.s == 1 ? mix(pal[0], 0xFFFFFF, 0.3F) : chalk);
            line(c.x0 + sk, c.y0, c.x1, c.y0, 1.2F, ol, a);
            line(c.x1, c.y0, c.x1 - sk, c.y1, 1.2F, ol, a);
            line(c.x1 - sk, c.y1, c.x0, c.y1, 1.2F, ol, a);
            line(c.x0, c.y1, c.x0 + sk, c.y0, 1.2F, ol, a);
            // The textured layer is restored so the next chip's plate and outline use it.
            if (hov) { use(buffers, Layers.add(GLOW)); dot((c.x0 + c.x1) / 2, (c.y0 + c.y1) / 2, (c.x1 - c.x0) * 1.4F, pal[0], 0.2F); use(buffers, Layers.tex(GLOW)); }
        }
        // The ring grows over 16 ticks from radius 40 to 180, flattened to 35% height.
        if (l.walkAt > 0 && t - l.walkAt < 16) { // walk confirmation: an expanding, fading ellipse
            float q = (t - l.walkAt) / 16F;
            arcEll(640, 566, 40 + 140 * q, 0.35F, pal[0], 1F - q);
        }
    }

    private static void arcEll(float cx, float cy, float r, float k, int rgb, float a) {
        int n = 48; for (int i = 0; i < n; i++) {
            double t0 = i * 2 * Math.PI / n, t1 = (i + 1) * 2 * Math.PI / n;
            line(cx + r * (float) Math.cos(t0), cy + r * k * (float) Math.sin(t0), cx + r * (float) Math.cos(t1), cy + r * k * (float) Math.sin(t1), 2, rgb, a);
        }
    }

    private static void extras(class_310 client, L l, class_4587 matrices, class_4597 buffers, int hover, float ui) {
        for (int i = 0; i < l.extra.size(); i++) {
            class_2487 e = l.extra.method_10602(i);
            String type = e.method_10558("type");
            if (type.equals("arrows")) {
                use(buffers, Layers.tex(GLOW)); z = 0.670F;
                for (int k = 0; k < 2; k++) {
                    boolean on = e.method_10577(k == 0 ? "prev" : "next");
                    int h = e.method_10550(k == 0 ? "hp" : "hn");
                    float x = k == 0 ? 520 : 760, y = 562;
                    // A disabled arrow never shows a hover, even when its hit index matches.
                    boolean hov = h == hover && on;
                    float a = (on ? 0.95F : 0.30F) * ui;
                    int c = hov ? 0xFFFFFF : 0xC84B45;
                    arc(x, y, 17, 0, 360, 1.6F, c, a);
                    dashed(x, y, 21, 12, 0.4F, sec * (k == 0 ? -8 : 8), 1F, c, a * 0.7F);
                    // d mirrors the chevron so the previous arrow points left.
                    float d = k == 0 ? -1 : 1;
                    line(x - 4 * d, y - 7, x + 4 * d, y, 2.2F, c, a);
                    line(x + 4 * d, y, x - 4 * d, y + 7, 2.2F, c, a);
                    if (hov) { use(buffers, Layers.add(GLOW)); dot(x, y, 70, 0xC84B45, 0.3F); use(buffers, Layers.tex(GLOW)); }
                }
                EXTRA_WORDS.add(new Object[] { e.method_10558("label"), 520f, 589f });
            }
            if (type.equals("row")) {
                int sg = e.method_10550("sigil");
                float y = e.method_10583("y"), x = 465, s = 40;
                // The armor sigil takes its texture from the current palette key.
                String nm = LichMenuLayout.SIGIL[sg].equals("armor") ? "sig_armor_" + pk : "sig_" + LichMenuLayout.SIGIL[sg];
                use(buffers, Layers.soft(X("pan_" + LichMenuLayout.SIGIL[sg]))); z = 0.640F; sprite(x, y, s, s, 0, 0, 0.9F * ui);
                use(buffers, Layers.add(X(nm + "_l"))); sprite(x, y, 2 * s, 2 * s, 0, 0xFFFFFF, 0.9F * ui);
                use(buffers, Layers.soft(X(nm))); sprite(x, y, s, s, 0, 0xFFFFFF, ui);
            }
        }
    }

    private static void welcome(class_310 client, L l, class_4587 matrices, class_4597 buffers, int overlay, int hover, float ui) {
        // the slab fades in while rising into place
        float u = ease((open(l) - 4f) / 20f);
        float cx = 640, cy = 338 + 18 * (1 - u);
        float w = 470, h = 520;
        // The bloom is skipped in ink mode.
        if (!ink) { use(buffers, Layers.add(GLOW)); z = 0.500F; // bloom stays subtle behind PNGs
            dot(cx, cy, 1100, scale(pal[7], 0.6F), 0.5F * u);
        }
        use(buffers, Layers.tex(WEL)); z = 0.550F; sprite(cx, cy, w, h, 0, 0xFFFFFF, u);
        // rim: the frame edge, breathing gently
        use(buffers, Layers.addD(WEL_RIM)); sprite(cx, cy, w, h, 0, pal[8], u * (0.85f + 0.15f * (float) Math.sin(sec * 3)));
        // glow along the bottom edge
        use(buffers, Layers.add(GLOW)); dot(cx, 578, w * 1.1f, pal[8], u * 0.2f);
        // logomark: halo, glow and mark
        int top = 0xC84B45;
        use(buffers, Layers.add(GLOW)); z = 0.640F; dot(640, 138, 140, top, 0.25F * u);
        // The halo glow is drawn at twice the mark's size.
        use(buffers, Layers.add(X("sig_arts_l"))); sprite(640, 138, 148, 148, 0, 0xFFFFFF, u);
        use(buffers, Layers.soft(X("sig_arts"))); sprite(640, 138, 74, 74, 0, 0xFFFFFF, u); // clean mark, no circle ring
        use(buffers, Layers.tex(GLOW)); z = 0.670F;
        line(490, 298, 630, 298, 1, 0xCED2E0, 0.7F * u); line(650, 298, 790, 298, 1, 0xCED2E0, 0.7F * u);
        use(buffers, Layers.tex(RUNES)); runeQuad(640, 298, 10, 0, 9, 0xC84B45, u);
    }

  }
