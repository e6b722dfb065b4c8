package dev.prince.grimwake.lichmenu.client;
import dev.prince.grimwake.lichmenu.LichMenuText;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_1799;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3966;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_765;
import net.minecraft.class_7833;
import net.minecraft.class_811;
import net.minecraft.class_8150;
import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class LichMenuClient implements ClientModInitializer {

    static final class_2960 GLOW = tex("glow.png");
    static final class_2960 OSS = tex("slab/ossuary.png");
    static final class_2960 OSS_RIM = tex("slab/ossuary_rim.png");

    public static volatile int splashOption = -1;

    public static long hudHeldFrames;

    static final class_2960[] DK_FALLBACK = new class_2960[3];
    static final class_2960[] DK;

    static long draws;

    static long opens;
    static String hoverId;

    // Depth used by the next quads drawn on the panel.
    private static float z;
    private static final Matrix4f FLAT;
    private static final Matrix4f VIEW;
    private static final Matrix4f INV;
    private static final Vector4f P;
    private static final Vector4f Q;

    private static float t, sec;
    private static int[] pal;
    private static boolean ink;

    static long blotDraws;
    static long nodePanelDraws;
    static long glassDraws;

    private static final List<float[]> LABELS; // per-node label offsets {dx, dy}
    private static float LABEL_ALPHA;
    // The layout LABELS belong to; labels are only drawn for that layout.
    private static L LABEL_L;

    static long swordDraws;
    static String swordForTests;

    private static float swap;

    private static final List<Object[]> CARD_WORDS; // {title, title xy, angle, scale, subtitle, subtitle xy, z, extra, extra xy}

    private static float tiltK;

    static long panelDraws;

    private static Object[] HOVER_NAME; // deferred pill {text, x, y} drawn LAST
    private static final List<Object[]> EXTRA_WORDS;
    private static final List<Object[]> COUNTS;
    private static String OSS_HOVER;
    private static float HOVER_X, HOVER_Y; // last reticle point on the panel plane
    static long msgDraws;

    static final class Node {
        float x;
        float y;
        float r;
        float tx;
        float ty;
        float ts;
        float us;
        int k;
        int s;
        int al;
        int pip;
        int h;
        class_1799 i;
        String t;
        String u;
        boolean tick;
        boolean big;
        boolean ho;
    }

    static final class Txt {
        String t;
        float x;
        float y;
        float s;
        int c;
        int a;
        boolean bk;
    }

    static final class Chip {
        float x0;
        float y0;
        float x1;
        float y1;
        float k;
        String t;
        int s;
        int h;
    }

    static final class Hit {
        String id;
        int k;
        int sg;
        float a;
        float b;
        float c;
        float d;
        float rot;
        boolean on;
    }

    private static void ossuary(class_310 mc, L l, class_4587 m,
            class_4597 p, int overlay, int hover, float ui) {
        float cx = 640, cy = 203, w = 420, h = 290;
        use(p, Layers.tex(OSS));
        z = 0.58f; sprite(cx, cy, w, h, 0, 0xFFFFFF, ui);
        use(p, Layers.addD(OSS_RIM));
        sprite(cx, cy, w, h, 0, pal[8],
                ui * (0.85f + 0.15f * (float) Math.sin(sec * 3.0f)));

        // Cell grid, and an X mark at each corner.
        use(p, Layers.tex(GLOW));
        z = 0.582f;
        int silver = 0xCED2E0;
        // Ten vertical and six horizontal lines bound the 9 x 5 cells, spanning 469..811 by
        // 122..312.
        for (int c = 0; c <= 9; c++)
            line(469 + c * 38, 122, 469 + c * 38, 312, 1f, silver, 0.35f * ui);
        for (int r = 0; r <= 5; r++)
            line(469, 122 + r * 38, 811, 122 + r * 38, 1f, silver, 0.35f * ui);
        for (int k = 0; k < 4; k++) {
            // The marks sit at (446, 74), (834, 74), (446, 332) and (834, 332).
            float x = k % 2 == 0 ? 446 : 834, y = k < 2 ? 74 : 332;
            line(x - 8, y - 8, x + 8, y + 8, 2f, silver, 0.7f * ui);
            line(x - 8, y + 8, x + 8, y - 8, 2f, silver, 0.7f * ui);
        }

        String hovName = null;
        for (int i = 0; i < l.slotItem.length; i++) {
            // The slots form a grid of 9 columns with 38-pixel cells, and x, y is the cell centre.
            // For example, slot 10 sits at (526, 179).
            float x = 469 + (i % 9) * 38 + 19, y = 122 + (i / 9) * 38 + 19;
            boolean hov = false;
            for (int hh = 0; hh < l.hits.length; hh++)
                if (hh == hover && l.hits[hh].id.equals("o:" + i)) hov = true;
            if (hov) {
                // Highlight the hovered slot.
                quad(x - 19 + 1, y - 19 + 1, x + 19 - 1, y + 19 - 1, pal[0], 0.28f);
                hovName = l.slotName[i];
            }
        }
        // A second pass draws the icons after every highlight, so the icons sit on top of the
        // highlights.
        for (int i = 0; i < l.slotItem.length; i++) {
            float x = 469 + (i % 9) * 38 + 19, y = 122 + (i / 9) * 38 + 19;
            // Icons stay hidden until ui exceeds 0.4. Written as !(ui > 0.4f), this also hides
            // them when ui is NaN.
            if (l.slotItem[i].method_7960() || !(ui > 0.4f)) continue;
            icon(mc, l.slotItem[i], m, p, x, y, 26f, overlay, false);
            if (l.slotN[i] > 1)
                COUNTS.add(new Object[] { l.slotN[i], x + 15f, y + 15f });
        }
        // Deferred: drawn at the end of texts() so no icon covers the name.
        OSS_HOVER = hovName;
    }

    private static int role(int c) {
        return switch (c) {
            case 0 -> pal[2];
            // In ink mode some roles are lightened toward white. Role 7 and any unknown role fall
            // through to the default off-white.
            case 1 -> ink ? mix(pal[3], 0xFFFFFF, 0.4f) : pal[3];
            case 2 -> pal[4];
            case 3 -> pal[6];
            case 4 -> ink ? mix(pal[1], 0xFFFFFF, 0.3f) : pal[0];
            case 5 -> pal[1];
            case 6 -> ink ? 0x8A8885 : mix(pal[6], 0x000000, 0.4f);
            case 8 -> 0xC84B45;
            case 9 -> 0xCED2E0;
            default -> 0xF2F0EC;
        };
    }

    private static void texts(class_310 mc, L l, class_4587 m,
            class_4597 p, float ui, int hover) {
        class_327 tr = mc.field_1772;
        float a = ui;
        // All backplates are drawn in a first pass, so no plate covers a word drawn in the second
        // pass.
        for (Txt k : l.texts)
            if (k.bk) {
                use(p, Layers.soft(GLOW));
                z = 0.69f;
                float w = LichMenuText.width(k.t, k.s) + 8, h2 = LichMenuText.height(k.s) + 4;
                // a is the alignment: 0 centres, 1 aligns left and anything else aligns right. The
                // ±4 takes up the 8 pixels of padding added to w.
                float x0 = k.a == 0 ? k.x - w / 2 : k.a == 1 ? k.x - 4 : k.x - w + 4;
                beam(x0 + w / 2, k.y, w + 16, h2 + 8, 0, ink ? 0x050505 : pal[5], (ink ? 0.8f : 0.5f) * a);
            }
        for (Txt k : l.texts) word(tr, m, p, k.t, k.x, k.y - LichMenuText.height(k.s) / 2f, k.s, role(k.c), a, k.a);
        // Node labels, only for the layout their offsets were computed for.
        if (LABEL_L == l)
            for (int i = 0; i < l.nodes.length && i < LABELS.size(); i++) {
                Node n = l.nodes[i];
                float dx = LABELS.get(i)[0], dy = LABELS.get(i)[1];
                boolean hov = hover >= 0 && n.h == hover;
                // Nodes with ho set show their label only while hovered.
                if (n.ho && !hov) continue;
                int tc = hov ? 0xFFFFFF : n.s == 0 ? role(6)
                        : n.s == 4 ? mix(pal[2], 0, 0.25f) : n.s == 3 ? (ink ? 0xFFFFFF : pal[2])
                        : pal[2];
                int uc = n.s == 0 ? role(6) : n.s == 4 ? mix(pal[3], 0, 0.2f)
                        : (ink ? mix(pal[1], 0xFFFFFF, 0.62f) : pal[3]);
                word(tr, m, p, n.t, n.tx + dx, n.ty + dy, n.ts, tc, LABEL_ALPHA, n.al);
                if (!n.u.isEmpty())
                    word(tr, m, p, n.u, n.tx + dx,
                            n.ty + dy + LichMenuText.height(n.ts) + 2f,
                            n.us, uc, LABEL_ALPHA, n.al);
            }
        // The labels are consumed here, so they must be set again for each frame that should show
        // them.
        LABEL_L = null;
        for (Chip c : l.chips) {
            int col = c.s == 1 ? (ink ? 0x0A0A0A : 0xFFFFFF) : c.s == 2 ? 0x8A8885
                    : ink ? 0xECEAE6 : pal[2];
            word(tr, m, p, c.t, (c.x0 + c.x1) / 2, (c.y0 + c.y1) / 2 - LichMenuText.height(c.k) / 2, c.k, col, ui, 0);
        }
        // Rotated card text: title, subtitle and an optional extra line.
        for (Object[] w : CARD_WORDS) {
            float[] q = (float[]) w[1];
            float ang = (Float) w[2], s = (Float) w[3];
            float zc = (Float) w[6];
            int sub = ink ? 0xE8E4DE
                    : mix(pal[3], 0xFFFFFF, 0.3f);
            wordRot(tr, m, p, (String) w[0], q[0], q[1], ang, s * 1.04f,
                    ink ? 0xFFFFFF : pal[2], ui, zc + 0.008f);
            float[] q2 = (float[]) w[5];
            wordRot(tr, m, p, (String) w[4], q2[0], q2[1], ang, s * 0.86f, sub, ui, zc + 0.008f);
            String e = (String) w[7];
            if (!e.isEmpty()) {
                float[] q3 = (float[]) w[8];
                wordRot(tr, m, p, e, q3[0], q3[1], ang, s * 0.86f, sub, ui, zc + 0.008f);
            }
        }
        // CARD_WORDS, EXTRA_WORDS and COUNTS are per-frame queues, cleared once they have been
        // drawn.
        CARD_WORDS.clear();
        for (Object[] w : EXTRA_WORDS)
            word(tr, m, p, (String) w[0], (Float) w[1], (Float) w[2], 0.85f, role(1), ui, 0);
        EXTRA_WORDS.clear();
        // The hovered name on a dark pill, drawn after the card text so nothing covers it.
        if (HOVER_NAME != null) {
            // Cleared as it is read, so the pill shows only on frames that set it again.
            Object[] h = HOVER_NAME; HOVER_NAME = null;
            String s = (String) h[0]; float x = (Float) h[1], y = (Float) h[2];
            float w = LichMenuText.width(s, 0.95f) + 8;
            use(p, Layers.tex(GLOW));
            z = 0.69f;
            quad(x - w / 2, y - 2, x + w / 2, y + 10, 0x050505, 0.7f);
            word(tr, m, p, s, x, y, 0.95f, ink ? 0xECEAE6 : pal[6], 1f, 0);
        }
        for (Object[] c : COUNTS)
            word(tr, m, p, String.valueOf(c[0]), (Float) c[1], (Float) c[2] - 7, 0.8f, 0xFFFFFF, 1f, 2);
        COUNTS.clear();
        // Status message, fading out over 90 ticks.
        if (l.msg != null && !l.msg.isEmpty() && l.msgAt > 0) {
            float age = t - l.msgAt;
            if (age < 90) {
                // The message fades in over about 2 ticks (0.3 + age/3 reaches 1 at age 2.1) and
                // fades out over the last 20. For example, age 80 gives 10/20 = 0.5.
                float ma = clamp((90 - age) / 20f) * clamp(0.3f + age / 3f);
                String s = LichMenuText.cut(l.msg.toUpperCase(Locale.ROOT),
                        560, 0.95f);
                float w = LichMenuText.width(s, 0.95f) + 14;
                use(p, Layers.soft(GLOW));
                z = 0.69f;
                beam(640, 609, w + 30, 20, 0, 0x050505, 0.85f * ma);
                word(tr, m, p, s, 640, 604, 0.95f,
                        l.msgRgb == 0 ? 0xC9CFC6 : l.msgRgb, ma, 0);
                msgDraws++;
            }
        }
        // Drawn last so that neither the counts nor any other text covers the slot name.
        if (OSS_HOVER != null) { word(tr, m, p, OSS_HOVER, 640, 304, 0.9f, pal[2], 1f, 0);
            OSS_HOVER = null; }
    }

    private static void word(class_327 tr, class_4587 m,
            class_4597 p, String s, float x, float y,
            float scale, int rgb, float a, int align) {
        // Text with alpha below 0.04 is skipped. Otherwise alpha is clamped to 5..255 below.
        if (s == null || s.isEmpty() || a < 0.04f) return;
        int w = tr.method_1727(s);
        float x0 = align == 0 ? -w / 2f : align == 1 ? 0 : -w;
        int al = Math.max(5, Math.min(255, (int) (a * 255)));
        m.method_22903();
        m.method_46416(x, y, 0.71f);
        m.method_22905(scale, scale, -0.01f);
        Matrix4f mt2 = m.method_23760().method_23761();
        // The shadow is near-black, with its alpha scaled to at most 200.
        int sh = (Math.max(5, (int) (a * 200)) << 24) | 0x050505;
        tr.method_27521(s, x0 + 0.5f, 0.5f, sh, false, mt2, p, class_327.class_6415.field_33993, 0, 0xF000F0);
        // In ink mode the shadow is also drawn as a dark outline around the text.
        if (ink) {
            tr.method_27521(s, x0 - 0.6f, 0, sh, false, mt2, p, class_327.class_6415.field_33993, 0, 0xF000F0);
            tr.method_27521(s, x0 + 0.6f, 0, sh, false, mt2, p, class_327.class_6415.field_33993, 0, 0xF000F0);
            tr.method_27521(s, x0, -0.6f, sh, false, mt2, p, class_327.class_6415.field_33993, 0, 0xF000F0);
            tr.method_27521(s, x0, 0.6f, sh, false, mt2, p, class_327.class_6415.field_33993, 0, 0xF000F0);
        }
        m.method_46416(0, 0, -1);
        tr.method_27521(s, x0, 0, (al << 24) | (rgb & 0xFFFFFF), false, mt2, p, class_327.class_6415.field_33993, 0, 0xF000F0);
        m.method_22909();
    }

    /** Text centred on (cx, cy), rotated by deg degrees. Four offset shadow passes
        give it an engraved weight. */
    private static void wordRot(class_327 tr, class_4587 m,
            class_4597 p, String s,
            float cx, float cy, float deg, float scale, int rgb, float a, float zz) {
        if (s == null || s.isEmpty()) return;
        int w = tr.method_1727(s);
        m.method_22903();
        m.method_46416(cx, cy, zz);
        m.method_22907(class_7833.field_40718.rotationDegrees(deg));
        m.method_22905(scale, scale, -0.01f);
        int sh = (Math.max(5, (int) (a * 220)) << 24) | 0x040404;
        Matrix4f mt2 = m.method_23760().method_23761();
        int fl0 = 0;
        // k = 0 and 1 shift the shadow by ±0.7 in x, and k = 2 and 3 shift it by ±0.7 in y.
        for (int k = 0; k < 4; k++)
            tr.method_27521(s, -w / 2f + (k == 0 ? -0.7f : k == 1 ? 0.7f : 0),
                    -4 + (k == 2 ? -0.7f : k == 3 ? 0.7f : 0), sh, false, mt2, p,
                    class_327.class_6415.field_33993, fl0, 0xF000F0);
        m.method_46416(0, 0, -1);
        tr.method_27521(s, -w / 2f, -4, (Math.max(5, Math.min(255, (int) (a * 255))) << 24) | (rgb & 0xFFFFFF),
                false, m.method_23760().method_23761(), p, class_327.class_6415.field_33993, 0, 0xF000F0);
        m.method_22909();
    }

    /** An item stack drawn on the slab at (x, y), just in front of the panel plane. */
    private static void icon(class_310 mc, class_1799 stack,
            class_4587 m, class_4597 p,
            float x, float y, float size, int overlay, boolean dim) {
        if (stack.method_7960()) return;
        m.method_22903();
        m.method_46416(x, y, 0.75f);
        // Y is negated so the item stands upright on a panel whose y grows downward.
        m.method_22905(size, -size, 0.06f);
        mc.method_1480().method_23178(stack,
                class_811.field_4317,
                dim ? class_765.method_23687(4, 4) : 0xF000F0, overlay, m, p, mc.field_1687, 0);
        m.method_22909();
    }

    /** Updates tiltK from the viewing angle, then projects the ray from the eye through the
        targeted interaction entity onto the panel plane. Stores the point in HOVER_X/Y and
        returns the index of the nearest hit box there, or -1 if none. */
    private static int hovered(class_310 mc, L l) {
        // Reset every call, so tiltK stays 1 when there is no player or the angle cannot be
        // computed.
        tiltK = 1f;
        if (mc.field_1724 == null) return -1;
        class_4184 camera = mc.field_1773.method_19418();
        VIEW.rotationX((float) Math.toRadians(camera.method_19329()))
                .rotateY((float) Math.toRadians(camera.method_19330() + 180f));
        INV.set(FLAT).invert();
        Q.set(0, 0, 0, 1); VIEW.transform(Q); INV.transform(Q);
        // dz is the camera's depth from the plane z = 0.5, scaled by 0.02 * 208 = 4.16. dx is its
        // offset from x = 640.
        float dz = (Q.z - 0.5f) * 0.02f * 208f, dx = Q.x - 640f;
        // The result is NaN when dx and dz are both 0, and the isFinite check below then leaves
        // tiltK at 1.
        float cos = (float) (Math.abs(dz) / Math.hypot(dx, dz));
        if (java.lang.Float.isFinite(cos) && cos > 0.01f)
            tiltK = Math.min(1.25f, 1f / Math.max(0.8f, cos));
        if (mc.field_1765 instanceof class_3966 er
                && er.method_17782() instanceof class_8150 st)
        {
            class_243 pos = camera.method_19326();
            class_238 b = st.method_5829();
            class_243 eye = mc.field_1724.method_33571();
            P.set((float) ((b.field_1323 + b.field_1320) / 2 - pos.field_1352),
                  (float) ((b.field_1322 + b.field_1325) / 2 - pos.field_1351),
                  (float) ((b.field_1321 + b.field_1324) / 2 - pos.field_1350), 1f); VIEW.transform(P); INV.transform(P);
            Q.set((float) (eye.field_1352 - pos.field_1352), (float) (eye.field_1351 - pos.field_1351),
                  (float) (eye.field_1350 - pos.field_1350), 1f); VIEW.transform(Q); INV.transform(Q);
            float dz2 = P.z - Q.z;
            // A near-zero depth difference means the ray runs parallel to the plane and tt would
            // blow up, so this counts as no hover.
            if (!java.lang.Float.isFinite(dz2) || java.lang.Math.abs(dz2) < 1e-5) return -1;
            // tt is where the ray from the eye (Q) through the entity centre (P) meets the plane z
            // = 0.5, with tt = 1 at the entity centre. Only 0.9 to 6 is accepted, so a crossing
            // well before the entity or far behind it counts as no hover.
            float tt = (0.5f - Q.z) / dz2, x, y;
            if (tt < 0.9f || tt > 6f) return -1;
            x = Q.x + (P.x - Q.x) * tt;
            y = Q.y + (P.y - Q.y) * tt;
            // The point is stored before the bounds check, so hoverPointForTests reports it even
            // when it falls off the panel.
            HOVER_X = x; HOVER_Y = y;
            if (!java.lang.Float.isFinite(x) || x < 0 || x > 1280 || y < 0 || y > 720) return -1;
            int best = -1; float bestD = Float.MAX_VALUE;
            for (int i = 0; i < l.hits.length; i++) {
                Hit h = l.hits[i]; if (!h.on) continue;
                // Circles score by distance, rectangles by half the distance to their centre,
                // rotated cards 0 on the visible face and 50 on the hidden one.
                float d;
                switch (h.k) {
                    // A circle is hit within its radius plus 6. For example, with radius 10 a
                    // point 14 away scores 14, and one 17 away misses.
                    case 0: d = (float) Math.hypot(x - h.a, y - h.b) <= h.c + 6 ? (float) Math.hypot(x - h.a, y - h.b) : -1f; break;
                    case 1:
                        d = x >= h.a - 3 && x <= h.c + 3 && y >= h.b - 3 && y <= h.d + 3
                                ? (float) Math.hypot(x - (h.a + h.c) / 2, y - (h.b + h.d) / 2) * 0.5f : -1f;
                        break;
                    // The point is rotated by -rot into the card's own frame, where c and d are
                    // the full width and height.
                    default: double ga = Math.toRadians(-h.rot);
                        float lx = (float) ((x - h.a) * Math.cos(ga) - (y - h.b) * Math.sin(ga)),
                              ly = (float) ((x - h.a) * Math.sin(ga) + (y - h.b) * Math.cos(ga));
                        boolean in = Math.abs(lx) <= h.c / 2f + 3 && Math.abs(ly) <= h.d / 2f + 3;
                        // When swap < 0.5, "card:dark" is the front card. Otherwise every other
                        // card is, so the visible face always outranks the hidden one (0 against
                        // 50).
                        boolean front = h.id.equals("card:dark") == (swap < 0.5f);
                        d = !in ? -1f : front ? 0f : 50f; break;
                }
                // The strict < keeps the earlier hit on a tie.
                if (d >= 0 && d < bestD) { bestD = d; best = i; }
            }
            return best;
        }
        return -1;
    }

    /** True when the camera lies on the side that the panel's +Z axis points to. */
    private static boolean cameraOnPlusZ(class_4587 m) {
        Matrix4f v = m.method_23760().method_23761();
        float ax = 0.5f, ay = 0.5f, az = 0.5f, bx = 0.5f, by = 0.5f, bz = 1f;
        v.transform(P.set(ax, ay, az, 1f)); v.transform(Q.set(bx, by, bz, 1f));
        float sx = Q.x - P.x, sy = Q.y - P.y, sz = Q.z - P.z;
        // s is the panel's +Z direction in view space and -P points from the panel to the camera
        // at the origin, so a positive dot product puts the camera on the +Z side.
        return sx * -P.x + sy * -P.y + sz * -P.z > 0f;
    }

    // -- verify seams --
    public static long drawsForTests() { return draws; }
    public static long opensForTests() { return opens; }
    public static String hoverForTests() { return hoverId; }
    /** The last reticle point projected onto the panel plane. */
    public static float[] hoverPointForTests() { return new float[] { HOVER_X, HOVER_Y }; }
    /**
     * True only when DK[i] is set and differs from its fallback.
     */
    public static boolean dkRealForTests(int i) { return DK[i] != null && !DK[i].equals(DK_FALLBACK[i]); }
    public static String dkForTests(int i) { return String.valueOf(DK[i]); }
    public static float swapForTests() { return swap; }
    public static long[] figureForTests() {
        long[] f = LichMenuFigure.countsForTests();
        // This is the figure's five counters followed by swordDraws.
        return new long[] { f[0], f[1], f[2], f[3], f[4], swordDraws };
    }
    public static String figureSwordForTests() {
        return swordForTests + " alpha " + LichMenuFigure.lastAlpha
                + " invisible " + LichMenuFigure.lastInvisible;
    }
    public static long glassForTests() { return glassDraws; }
    public static long[] finishForTests() {
        return new long[] { blotDraws, nodePanelDraws, hudHeldFrames, msgDraws };
    }
    public static void splashForTests(int i) { splashOption = i; }
    public static long panelsForTests() { return panelDraws; }

}
