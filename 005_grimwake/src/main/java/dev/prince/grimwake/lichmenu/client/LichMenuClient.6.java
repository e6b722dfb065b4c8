package dev.prince.grimwake.lichmenu.client;
import dev.prince.grimwake.lichmenu.LichMenuLayout;
import dev.prince.grimwake.lichmenu.LichMenuPalette;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_811;
import net.minecraft.class_898;
import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LichMenuClient implements ClientModInitializer {
    private static final Logger LOG = LoggerFactory.getLogger("LichMenu");

    /**
     * crossPose and hideArmor are true only while legacyBody renders the entity. Its finally block
     * resets both to false, so they never stay set after a draw, even a failed one.
     */
    public static volatile boolean crossPose;
    public static volatile boolean hideArmor;

    static final class_2960 GLOW = tex("glow.png");
    static final class_2960 BADGE = tex("dk/arrow_badge.png");

    /**
     * These are the tab colours, indexed by tab 0..2. They are used for the active glow, the
     * active ring and the equip sweep.
     */
    static final int[] DK_COL = {0x7CE840, 0xE8343A, 0x58C8FF};

    /** Key of the page the emblem draws. */
    private static String pk = "H_blood";
    private static int modeI = 1;
    static final class_2960[] DK_FALLBACK = new class_2960[3];
    static final class_2960[] DK;
    static final boolean[] DK_BADGE;

    private static Matrix4f mat;
    private static float z;
    private static final Matrix4f FLAT;
    private static float t;
    private static float sec;
    private static int[] pal;
    private static boolean ink;

    static float[] PAGE_POSE;
    static long pageDraws;
    /**
     * Once set, this flag stays set, and body() returns early on every later frame. A failing
     * entity render is therefore attempted and logged only once.
     */
    private static boolean bodyFailed;
    static long swordDraws;
    static String swordForTests;
    private static Object[] HOVER_NAME;

    // ===== fan-out hub =====

    private static void hub(class_310 client, L l, class_4587 m,
            class_4597 p, int overlay, int hover, String hid, float ui) {
        float mr = 36f * ui;
        float ph = LichMenuPalette.PHASE[modeI];
        int lit = ink ? pal[1] : pal[0];
        boolean hov = "moon".equals(hid);

        if (ink) {
            // === ink mode: a glowing core with a wide bloom and scattered motes ===
            float rr = 56f * ui;
            float cx = 640f, cy = 399f;
            use(p, Layers.add(GLOW));
            z = 0.52599996f;
            dot(cx, cy, rr * 3.2f, lit, 0.50f * l.fanDim);                 // wide outer bloom
            use(p, Layers.tex(GLOW));
            z = 0.530f;
            disc(cx, cy, rr, lit, 0.96f * l.fanDim);                       // the dense core ember
            // motes scattered in a loose ring around the core
            for (int i = 0; i < 10; i++) {
                float a = i * 36f + 11f * (float) Math.sin(i * 2.1f);
                float d = rr + 2f + (i * 7 % 4) * 3f;
                disc(cx + d * (float) Math.sin(Math.toRadians(a)),
                     cy - d * (float) Math.cos(Math.toRadians(a)),
                     2.2f + (i % 3), lit, 0.9f * l.fanDim);
            }
            if (hov) dashed(cx, cy, rr + 7f, 24, 0.5f, sec * 8f, 1.2f, 0x111111, 0.90f);
            if (l.armorOff) arc(cx, cy, rr + 3f, 0, 360, 1.4f, 0x111111, 0.80f);
        } else {
            // === light mode: a pale disc with a phase arc and a chalk outline ===
            use(p, Layers.tex(GLOW));
            z = 0.530f;
            disc(640, 391, mr, pal[5], 0.85f * l.fanDim);
            arc(640, 391, mr * 0.82f, 180 - ph * 180f, 180 + ph * 180f, mr * 0.36f, lit,
                    0.55f * l.fanDim);
            chalkArc(640, 391, mr, 0, 360, 1.4f, pal[6], 0.8f * l.fanDim, pal[0], 0.5f * l.fanDim);
            if (hov) chalkDashed(640, 391, mr + 6f, 20, 0.5f, sec * 8f, 1.2f, 0xFFFFFF, 0.90f,
                    0xFFFFFF, 0.4f);
            if (l.armorOff) chalkArc(640, 391, mr + 3f, 0, 360, 1.0f, pal[1], 0.70f, pal[1], 0.3f);
            chalkFlush(p);
            use(p, Layers.add(GLOW));
            z = 0.53199995f;
            dot(640, 391, mr * 3.4f, lit, (hov ? 0.55f : 0.35f) * l.fanDim);
        }

        if (l.body && ui > 0.3f) body(client, l, m, p, overlay, ui);
    }

    private static void body(class_310 client, L l, class_4587 m,
            class_4597 p, int overlay, float ui) {
        // The figure is drawn only when the entity from method_1560() is a class_742 whose
        // method_5667() equals l.owner. A null owner draws nothing.
        if (bodyFailed || !(client.method_1560() instanceof class_742 e)
                || l.owner == null || !e.method_5667().equals(l.owner)) return;
        // Draw the player's figure; fall back to the entity render if that fails.
        float feet = 533, zk = 0.083f;
        int glow = ink ? pal[1] : pal[0];
        // The alpha fades in with ui. hub calls this only above ui 0.3, so it goes from 0 at ui
        // 0.3 to the full 0.8 at ui 0.7. For example, ui 0.5 gives 0.8 * 0.5 = 0.4.
        boolean ok = LichMenuFigure.draw(client, e, m, p, 640, feet, 0.75f, 4.9f, zk,
                l.armorOff, glow, 0.8f * clamp((ui - 0.3f) / 0.4f), client.method_1488());
        if (!ok) legacyBody(client, l, m, p, e);

        // ===== the held weapon; a plain sword when the dark item is empty =====
        mat = FLAT;
        class_1799 sword = l.dark.method_7960()
                ? new class_1799(net.minecraft.class_1802.field_22022) : l.dark;
        float ex = 651, ey = feet - 117.600006f + 14;           // weapon hand
        // The sword is drawn flat onto the page at an angle, with a glow along the blade
        // and a blood drip at the hand.
        float th = (float) Math.toRadians(28);     // blade tip leans toward the fan
        // This is the unit blade direction on the y-down canvas. At 28 degrees it is about
        // (-0.469, 0.883).
        float dx = -(float) Math.sin(th), dy = (float) Math.cos(th);
        float vis = 34f, bur = 24f;                // visible past the hand  vs buried in it
        // The item's centre is shifted from the hand by (bur - vis) / 2 = -5 units along the
        // blade. The 34 visible units then lie past the hand and 24 lie in it.
        float cx = ex + dx * (bur - vis) / 2f, cy = ey + dy * (bur - vis) / 2f;
        // The item is scaled so the whole 58-unit length fits: 58 / 1.32 ≈ 43.9.
        float size = (vis + bur) / 1.32f;
        // glow along the blade, drawn before the sword itself
        use(p, Layers.add(GLOW));
        z = 0.765f;
        float hx = ex - dx * vis * 0.55f, hy = ey - dy * vis * 0.55f;
        beam(hx, hy, vis * 1.5f, 12f, (float) Math.toDegrees(Math.atan2(dy, dx)), glow,
                0.45f * ui);
        beam(hx, hy, vis * 1.2f, 4f, (float) Math.toDegrees(Math.atan2(dy, dx)), 0xFFFFFF,
                0.22f * ui);
        dot(hx, hy, 60f, glow, 0.25f * ui);
        m.method_22903();
        m.method_46416(cx, cy, 0.771f);
        // The rotation is the blade angle plus 45 degrees. With th = 28 that is atan2(0.883,
        // -0.469) ≈ 118 degrees, plus 45, giving about 163 degrees.
        m.method_22907(class_7833.field_40718.rotationDegrees(
                (float) Math.toDegrees(Math.atan2(dy, dx)) + 45f));
        // y is negated to match the y-down canvas. The depth scale of 0.04 keeps the item nearly
        // flat on the page.
        m.method_22905(size, -size, 0.04f);
        m.method_23760().method_23761().mul(new Matrix4f().m02(-0.75f).m12(-0.75f));
        // render the sword item through the item renderer
        client.method_1480().method_23178(sword, class_811.field_4317, 0xF000F0,
                overlay, m, p, client.field_1687, 0);
        m.method_22909();
        swordDraws++;
        // The tag is read only when method_7985() is true. The string is rebuilt on every draw.
        swordForTests = class_7923.field_41178.method_10221(sword.method_7909())
                + (sword.method_7985() && sword.method_7969().method_10577("HerDarkness")
                        ? "+HerDarkness" : "");
        // blood dripping from the hand
        use(p, Layers.tex(GLOW));
        z = 0.780f;
        int blood = 0x9E0F16;
        // drip repeats 0→1 every 1 / 0.35 ≈ 2.86 units of sec. It moves the second drip line and
        // its drop down by up to 5 units.
        float drip = (float) ((sec * 0.35) % 1.0);
        line(ex - 1f, ey + 1f, ex - 2f, ey + 13f, 1.6f, blood, 0.9f * ui);
        line(ex + 3f, ey + 2f, ex + 3.5f, ey + 9f + 5f * drip, 1.3f, blood, 0.85f * ui);
        disc(ex + 3.5f, ey + 10f + 5f * drip, 1.5f, blood, 0.9f * ui);
        disc(ex - 2f, ey + 14f, 1.7f, blood, 0.9f * ui);
        // red glow at the hand
        use(p, Layers.add(GLOW));
        dot(ex, ey + 4f, 18f, 0xFF2020, 0.35f * ui);
    }

    /** Fallback: the entity render with the body and head angles zeroed, used when
     *  the figure draw fails. */
    private static void legacyBody(class_310 client, L l, class_4587 m,
            class_4597 p, class_1657 e) {
        // The height is clamped to at least 0.5, so k is at most 150.528 / 0.5 ≈ 301. For example,
        // a height of 1.8 gives k ≈ 83.6.
        float h = Math.max(0.5f, e.method_17682());
        float k = 150.528f / h;
        float by = e.field_6283, pby = e.field_6220, hy = e.field_6241, phy = e.field_6259;
        float yw = e.method_36454(), pyw = e.field_5982, pi = e.method_36455(), ppi = e.field_6004;
        net.minecraft.class_898 d = client.method_1561();
        m.method_22903();
        // The body, head, yaw and pitch values are zeroed for this render only. Their previous
        // values were saved above and are written back in finally, so the entity keeps its real
        // angles.
        try {
            e.field_6220 = 0;
            e.field_6283 = 0;
            e.field_6259 = 0;
            e.field_6241 = 0;
            e.method_36456(0);
            e.field_5982 = 0;
            e.method_36457(0);
            e.field_6004 = 0;
            crossPose = true;
            hideArmor = l.armorOff;
            m.method_46416(640, 533, 0.75f);
            // The depth scale is divided by the width, clamped to at least 0.3. A width of 0.6
            // gives 0.05 / 0.6 ≈ 0.083.
            m.method_22905(k, -k, 0.05f / Math.max(0.3f, e.method_17681()));
            d.method_3948(false);
            d.method_3954(e, 0, 0, 0.0, 0, 1, m, p, 0xF000F0);
        } catch (Throwable x) {
            bodyFailed = true;
            LOG.warn("The Lich grimoire could not draw your body ({}); it is left out",
                    x.toString());
            // finally still runs after this return, so the angles, the flags, d.method_3948(true)
            // and the matrix pop are all restored on failure too.
            return;
        } finally {
            crossPose = false;
            hideArmor = false;
            e.field_6283 = by;
            e.field_6220 = pby;
            e.field_6241 = hy;
            e.field_6259 = phy;
            e.method_36456(yw);
            e.field_5982 = pyw;
            e.method_36457(pi);
            e.field_6004 = ppi;
            d.method_3948(true);
            m.method_22909();
        }
    }

    // ===== the emblem page with its tabs and controls, which tilt with the page =====

    private static void emblem(class_310 client, L l, class_4587 m,
            class_4597 p, int overlay, int hover, String hid, float u) {
        // The page is skipped entirely while closed. Below, lift (18 at u 0) and the extra -7
        // degree tilt both shrink to 0 as u reaches 1.
        if (u <= 0f) return;
        float bob = 2f * (float) Math.sin(sec * 1.15f);
        float tilt = 1.1f * (float) Math.sin(sec * 0.6f) - 7f * (1f - u);
        float lift = 18f * (1f - u);                                   // rises as it opens
        float cx = 114.12f;
        float cy = 231.88f + bob + lift;
        float w = 204.24f, h = 239.76001f;
        int wi = Math.max(0, l.mi);
        int fire = pal[8];
        int hot = ink ? mix(pal[1], 0xFFFFFF, 0.25f) : mix(pal[0], 0xFFFFFF, 0.45f);

        // === the page sprite, crossfading between its dark and light looks ===
        float lk = l.lookAt > 0 ? clamp((t - l.lookAt) / 16f) : 1f;   // look crossfade progress
        PAGE_POSE = new float[]{cx, cy, w, h, tilt};
        String pn = "page_" + pk + "_", cur = pn + (l.look == 0 ? "dark" : "light"),
               old = pn + (l.look == 0 ? "light" : "dark");
        double tr = Math.toRadians(tilt);
        // The sprite centre sits 15 units below the page centre along the page's own tilted axis,
        // not straight down.
        float pcx = cx - 15f * (float) Math.sin(tr), pcy = cy + 15f * (float) Math.cos(tr);
        float breath = 0.82f + 0.18f * (float) Math.sin(sec * 2.2f);
        float flick = 0.92f + 0.08f * (float) Math.sin(sec * 7.3f) * (float) Math.sin(sec * 3.1f + 1f);

        z = 0.551f;
        // The old look is drawn only during the swap, at a lower z (0.551) than the current look
        // (0.5515). Its alpha falls as the new one rises.
        if (lk < 1f) {                                 // look swap: fade out the old look
            use(p, Layers.soft(X(old)));
            sprite(pcx, pcy, 332.24f, 397.76f, tilt, 0xFFFFFF, u * (1f - lk));
            use(p, Layers.add(X(old + "_l")));
            sprite(pcx, pcy, 332.24f, 397.76f, tilt, 0xFFFFFF, u * (1f - lk));
        }
        use(p, Layers.soft(X(cur)));
        z = 0.5515f;
        sprite(pcx, pcy, 332.24f, 397.76f, tilt, 0xFFFFFF, u * lk);
        use(p, Layers.add(X(cur + "_l")));
        z = 0.552f;
        sprite(pcx, pcy, 332.24f, 397.76f, tilt, 0xFFFFFF, u * lk * breath * flick);
        sprite(pcx, pcy, 336.22687f, 401.7376f, tilt, fire,
                u * lk * 0.22f * (0.5f + 0.5f * (float) Math.sin(sec * 3.7f)));
        pageDraws++;

        // === fire along the page; the flat jets below stand in when the geo model is missing ===
        m.method_22903();
        m.method_46416(cx, cy, 0.556f);
        m.method_22907(class_7833.field_40718.rotationDegrees(tilt));
        m.method_46416(-w / 2f, -h / 2f, 0f);
        m.method_22905(11.84f, -11.84f, 1f);
        boolean geo = LichMenuGeo.fire(m, p, sec, fire, u, 0xF000F0);
        m.method_22909();
        mat = FLAT;
        // embers rising off the page edge
        use(p, Layers.add(GLOW));
        z = 0.55700004f;
        for (int i = 0; i < 34; i++) {                          // sparse embers drifting up, off the page
            // Each ember gets a life between 1 and 1.72 and a start offset of i * 0.37. For
            // example, i = 1 gives a life of 1.56 and sits at 0.53 of the way along the edge.
            float life = 1f + 0.8f * (i * 37 % 10) / 10f;
            float ph = ((sec + i * 0.37f) % life) / life;             // 0 bottom → 1 top
            float ex = (i * 53 % 100) / 100f;
            float[] e = edge(ex);
            float px = e[0], py = e[1] - ph * (10 + 16 * (i * 13 % 10) / 10f);
            float dx = 6f * (float) Math.sin(i + sec);
            float[] q = pageToCanvas(px + dx, py, cx, cy, w, h, tilt);
            dot(q[0], q[1], 5f, mix(fire, 0xFFFFFF, 0.55f), u * (1f - ph) * 0.9f);
        }
        // The jets are drawn only when LichMenuGeo.fire returned false.
        if (!geo) {                                 // fallback jet columns off the page edge
            for (int i = 0; i < 22; i++) {
                float[] e = edge(i / 22f);
                float fl = 0.6f + 0.4f * (float) Math.sin(sec * (2.2f + i * 0.06f) + i);
                float[] q = pageToCanvas(e[0], e[1] - 3f, cx, cy, w, h, tilt);
                beam(q[0], q[1] - 4f * fl, 5f, 10f * fl, 90f, fire, u * 0.6f);
            }
        }

        // === the mode moon and the three death knight tabs, placed on the page ===
        float[] mc = pageToCanvas(150f, 216f, cx, cy, w, h, tilt);
        use(p, Layers.tex(GLOW));
        z = 0.558f;
        float ph = LichMenuPalette.PHASE[modeI];
        float mr = 12.728001f;
        arc(mc[0], mc[1], mr * 0.55f, 180 - ph * 180f + tilt, 180 + ph * 180f + tilt,
                mr * 0.9f, l.look == 0 ? 0xD6D8DE : 0x2A1E16, u * 0.9f);
        if ("modemoon".equals(hid)) {
            dashed(mc[0], mc[1], 19.060001f, 18, 0.5f, sec * 10f, 1.3f, 0xFFFFFF, u);
            use(p, Layers.add(GLOW));
            dot(mc[0], mc[1], 70f, pal[0], 0.5f * u);
            HOVER_NAME = new Object[]{"NEXT MODE", mc[0], mc[1] + 22f};
            use(p, Layers.tex(GLOW));
        }
        for (int k = 0; k < 3; k++) {
            // The tabs sit on a circle of radius 62.3 around page point (150, 216), at the angles
            // in SEG_ANG. Angle 0 points up, because y is reduced by cos.
            float[] wc = pageToCanvas(150f + 62.3f * (float) Math.sin(Math.toRadians(LichMenuLayout.SEG_ANG[k])),
                    216f - 62.3f * (float) Math.cos(Math.toRadians(LichMenuLayout.SEG_ANG[k])), cx, cy, w, h, tilt);
            boolean act = l.dkOn && k == l.dk;
            boolean hov = ("dk:" + k).equals(hid);
            if (hov) {
                dashed(wc[0], wc[1], 20.54f, 16, 0.5f, sec * 10f, 1.3f, 0xFFFFFF, u);
                HOVER_NAME = new Object[]{l.dkOn ? LichMenuPalette.DK_NAME[k] + (act ? "  (ARMOUR)" : "") : "NEEDS DEATH KNIGHTS MOD",
                        wc[0], wc[1] + 20f};
            }
            // The ring grows over 9 units of t from radius 14.8 to 31.08, since (20 + 22q) * 0.74,
            // and fades out as it grows.
            if (l.dkTo == k && l.dkAt > 0 && t - l.dkAt < 9f) {   // equip sweep: a ring expands out
                float q = (t - l.dkAt) / 9f;
                arc(wc[0], wc[1], (20f + 22f * q) * 0.74f, 0, 360, 2f, DK_COL[k], u * (1f - q));
            }
            if (act) {
                use(p, Layers.add(GLOW));
                z = 0.5585f;
                dot(wc[0], wc[1], 80.808f, DK_COL[k], u * (0.6f + 0.15f * (float) Math.sin(sec * 2.6f)));
            }
            // A null entry in DK falls back to the matching DK_FALLBACK texture.
            use(p, Layers.tex(DK[k] == null ? DK_FALLBACK[k] : DK[k]));
            z = 0.559f;
            float s = 26.935999f * (act ? 1.12f : 1f);
            int col = act ? 0xFFFFFF : (l.dkOn ? 0x777777 : 0x4A4A4A);   // dim, desaturated when off
            sprite(wc[0], wc[1], s, s, 0f, col, u * (act ? 1f : (l.dkOn ? 0.7f : 0.5f)));
            if (DK_BADGE[k]) {                          // badge marker at the tab's corner
                use(p, Layers.tex(BADGE));
                sprite(wc[0] + s * 0.38f, wc[1] - s * 0.32f, 7f, 8f, 0f, act ? 0xFFFFFF : 0x808080, u);
            }
            use(p, Layers.tex(GLOW));
            if (act) arc(wc[0], wc[1], 17.54f, 0, 360, 1.5f, DK_COL[k], u);
            if (!l.dkOn) line(wc[0] - 7f, wc[1] + 7f, wc[0] + 7f, wc[1] - 7f, 1.4f, 0x8A8885, 0.8f * u);
        }
        // mode change: a trail of dots sweeps round to the selected tab
        if (l.modeAt > 0 && t - l.modeAt < 20f && l.modeTo >= 0) {
            // The sweep starts 4 units after modeAt and runs for 12. The outer check keeps the
            // whole effect within 20 units.
            float q = clamp((t - l.modeAt - 4f) / 12f);
            if (q > 0f && q < 1f) {
                // The head starts 0.9 turns (324 degrees) behind the tab's angle and lands on it
                // at q = 1. Math.max(0, l.dk) % 3 keeps the index in 0..2 when dk is negative.
                float a1 = LichMenuLayout.SEG_ANG[Math.max(0, l.dk) % 3] - 360f * (1f - q) * 0.9f;
                use(p, Layers.add(GLOW));
                z = 0.560f;
                // There are 12 dots, trailing 5 degrees apart. Each shrinks from 10 to about 3.4
                // and fades toward the tail.
                for (int s = 0; s < 12; s++) {
                    float a = a1 - s * 5f;
                    float[] pp = pageToCanvas(150f + 89f * (float) Math.sin(Math.toRadians(a)),
                            216f - 89f * (float) Math.cos(Math.toRadians(a)), cx, cy, w, h, tilt);
                    dot(pp[0], pp[1], 10f - s * 0.6f, pal[0],
                            u * (1f - s / 12f));
                }
            }
        }

        // ===== the page controls =====
        use(p, Layers.tex(GLOW));
        z = 0.67f;
        boolean hT = "theme".equals(hid), hL = "look".equals(hid);
        int chalk = ink ? 0xD8D6D2 : pal[6];
        int mcol = ink ? pal[1] : pal[0];
        {   // theme toggle: capsule track with a sliding knob
            float x = 244f;
            capsule(x, 150, 250, 13f, ink ? 0x080808 : pal[5], 0.88f * u, mcol, u, hT);
            line(x, 180, x, 220, 1.2f, mix(mcol, 0, 0.35f), 0.9f * u);
            // The knob eases from the opposite end to the selected one over 10 units of t. With
            // themeAt at 0 or below it rests on the selected end.
            float kt = l.themeAt > 0 ? ease((t - l.themeAt) / 10f) : 1f;
            float ky = (l.theme == 0 ? 166f : 234f), from = (l.theme == 0 ? 234f : 166f);
            float knob = from + (ky - from) * kt;
            capsule(x, knob - 13f, knob + 13f, 9f, mix(mcol, 0, 0.55f), 0.95f * u,
                    mix(mcol, 0xFFFFFF, 0.25f), u, false);
        }
        // look toggle: a dark and a light page swatch
        {
            float x = 244f;
            capsule(x, 274, 336, 13f, ink ? 0x080808 : pal[5], 0.88f * u, mcol, u, hL);
            for (int k = 0; k < 2; k++) {
                float py = (k == 0) ? 291f : 319f;
                boolean on = l.look == k;
                float lk2 = l.lookAt > 0 ? ease((t - l.lookAt) / 10f) : 1f;
                int fill = (k == 0) ? 0x141016 : 0xCEBA92;
                // Inside this loop, ink is the swatch's line colour and shadows the boolean field.
                // The field is not consulted here.
                int ink = (k == 0) ? 0xD6D8DE : 0x3A2A1E;
                float al = on ? u : 0.45f * u;
                if (on) {                                   // selected: framed
                    quad(x - 9, py - 11, x + 9, py + 11, mix(mcol, 0, 0.55f), 0.9f * u * lk2);
                    line(x - 9, py - 11, x + 9, py - 11, 1f, mcol, u);
                    line(x - 9, py + 11, x + 9, py + 11, 1f, mcol, u);
                    line(x - 9, py - 11, x - 9, py + 11, 1f, mcol, u);
                    line(x + 9, py - 11, x + 9, py + 11, 1f, mcol, u);
                }
                quad(x - 5, py - 7, x + 5, py + 7, fill, al);
                for (int j = 0; j < 3; j++)                    // text lines on the swatch
                    line(x - 3, py - 3 + j * 3, x + 3, py - 3 + j * 3, 0.8f, ink, al);
            }
        }
        // ===== mode bar =====
        boolean hM = "modebar".equals(hid);
        roundRect(14, 360, 262, 380, ink ? 0x060606 : pal[5], 0.86f * u,
                mcol, u * (hM ? 1f : 0.9f), hM);
        if (hM) { use(p, Layers.add(GLOW)); dot(74, 370, 180f, mcol, 0.3f * u);
                  HOVER_NAME = new Object[]{"NEXT MODE", 74f, 386f}; use(p, Layers.tex(GLOW)); }
        // item icons on the mode bar
        if (u > 0.4f) for (int i = 0; i < l.cap.length; i++) {
            if (!l.cap[i].method_7960()) icon(client, l.cap[i], m, p, 170 + i * 15, 370, 13, overlay, false);
        }
    }

}
