package dev.prince.grimwake.lichmenu.client;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_811;
import org.joml.Matrix4f;

public final class LichMenuClient implements ClientModInitializer {

    static final class_2960 GLOW = tex("glow.png");
    static final class_2960 RUNES = tex("runes.png");
    static final class_2960 RUNES_GLOW = tex("runes_glow.png");

    // palette key that picks the card textures
    private static String pk = "H_blood";
    private static Matrix4f mat;
    private static float z;
    private static final Matrix4f FLAT;
    private static float t;
    private static float sec;
    private static int[] pal;
    private static boolean ink;
    // how far the armor card has swung to the front (0 dark card in front, 1 armor card in front)
    private static float swap;
    private static float swapT;
    // smoothed hover intensity per card: [0] dark card, [1] armor card
    private static final float[] HOVK;
    private static final List<Object[]> CARD_WORDS;
    // registry id of the chest item last shown on the armor card
    static String cardChest;
    // horizontal squash applied to the rune arcs
    private static float tiltK;

    private static void capsule(float x, float y0, float y1, float hw, int fill, float fa,
                                int ol, float oa, boolean hov) {
        // The quad spans only between the cap centres. This needs y1 - y0 >= 2 * hw, or the quad
        // inverts.
        quad(x - hw, y0 + hw, x + hw, y1 - hw, fill, fa);
        disc(x, y0 + hw, hw, fill, fa);
        disc(x, y1 - hw, hw, fill, fa);
        for (int k = 0; k < 2; k++) {
            // The outer ring has radius hw at full alpha. The inner ring is 3 units in at 60%
            // alpha. Hover whitens only the outer ring.
            float r = k == 0 ? hw : hw - 3.0F;
            float w = k == 0 ? 1.4F : 0.8F;
            float a = oa * (k == 0 ? 1.0F : 0.60F);
            int c = hov && k == 0 ? 0xFFFFFF : ol;
            arc(x, y0 + hw, r, -90.0F, 90.0F, w, c, a);
            arc(x, y1 - hw, r, 90.0F, 270.0F, w, c, a);
            line(x - r, y0 + hw, x - r, y1 - hw, w, c, a);
            line(x + r, y0 + hw, x + r, y1 - hw, w, c, a);
        }
    }

    private static void roundRect(float x0, float y0, float x1, float y1, int fill, float fa,
                                  int ol, float oa, boolean hov) {
        float r = (y1 - y0) / 2.0F;
        quad(x0 + r, y0, x1 - r, y1, fill, fa);
        disc(x0 + r, (y0 + y1) / 2.0F, r, fill, fa);
        disc(x1 - r, (y0 + y1) / 2.0F, r, fill, fa);
        for (int k = 0; k < 2; k++) {
            // The outer outline sits 2.5 units outside the shape (rr = r + 2.5). This needs x1 -
            // x0 >= y1 - y0.
            float e = k == 0 ? -2.5F : 0.0F;
            float rr = r - e;
            float w = k == 0 ? 1.4F : 0.8F;
            float a = oa * (k == 0 ? 1.0F : 0.60F);
            int c = hov && k == 0 ? 0xFFFFFF : ol;
            line(x0 + r, y0 + e, x1 - r, y0 + e, w, c, a);
            line(x0 + r, y1 - e, x1 - r, y1 - e, w, c, a);
            arc(x0 + r, (y0 + y1) / 2.0F, rr, 180.0F, 360.0F, w, c, a);
            arc(x1 - r, (y0 + y1) / 2.0F, rr, 0.0F, 180.0F, w, c, a);
        }
    }

    /** A dark square with a chalk outline; when hovered, white bars are added above and below. */
    private static void pill(float x, float y0, float y1, int chalk, boolean hov, float u) {
        // The square is always 24 wide. The hover bars are 30 wide and sit 3 units outside it.
        quad(x - 12.0F, y0, x + 12.0F, y1, ink ? 0x080808 : pal[5], 0.85F * u);
        line(x - 12.0F, y0, x + 12.0F, y0, 1.2F, chalk, u);
        line(x - 12.0F, y1, x + 12.0F, y1, 1.2F, chalk, u);
        line(x - 12.0F, y0, x - 12.0F, y1, 1.2F, chalk, u);
        line(x + 12.0F, y0, x + 12.0F, y1, 1.2F, chalk, u);
        if (hov) {
            line(x - 15.0F, y0 - 3.0F, x + 15.0F, y0 - 3.0F, 1.0F, 0xFFFFFF, u);
            line(x - 15.0F, y1 + 3.0F, x + 15.0F, y1 + 3.0F, 1.0F, 0xFFFFFF, u);
        }
    }

    /** Maps a point on a card's page (scaled by 0.74, centered on w x h) onto the canvas,
     *  rotated by {@code tilt} degrees around {@code (cx, cy)}. */
    private static float[] pageToCanvas(float lx, float ly, float cx, float cy, float w, float h, float tilt) {
        // A page point maps onto (cx, cy) where lx * 0.74 = w / 2; for w = 128, that is lx of
        // about 86.5.
        float x = lx * 0.74F - w / 2.0F;
        float y = ly * 0.74F - h / 2.0F;
        double r = Math.toRadians(tilt);
        return new float[]{cx + (float) (x * Math.cos(r) - y * Math.sin(r)),
            cy + (float) (x * Math.sin(r) + y * Math.cos(r))};
    }

    /** position {@code f} (wrapped to 0..1) along the page border. */
    private static float[] edge(float f) {
        // Wraps into [0, 1): 1.25 becomes 0.25 and -0.25 becomes 0.75.
        f -= (float) Math.floor(f);
        // 1200 = 276 + 324 + 276 + 324. For example, f = 0.5 gives d = 600, the start of the
        // bottom edge at (276, 319).
        float per = 1200.0F;
        float d = f * per;
        if (d < 276.0F) {            // top edge, left to right
            return new float[]{d, 5.0F};
        }
        d -= 276.0F;
        if (d < 324.0F) {            // right edge, top to bottom
            return new float[]{271.0F, d};
        }
        d -= 324.0F;
        if (d < 276.0F) {            // bottom edge, right to left
            return new float[]{276.0F - d, 319.0F};
        }
        d -= 276.0F;
        return new float[]{5.0F, 324.0F - d};
    }

    /** the dark card and the armor card; hovering the armor card swings it to the front,
     *  otherwise the dark card returns to the front */
    private static void cards(class_310 client, L l, class_4587 m, class_4597 p, int overlay,
                              int hover, String hid, float ui) {
        // Returning here skips the swapT update too. On the first frame after the UI reappears,
        // the gap since the last stamp is large, and the 0.25 cap keeps the swing from jumping.
        if (ui <= 0.0F) {
            return;
        }
        // advance the swap by elapsed time, capped so a long frame can't jump too far
        float dt = swapT < 0.0F ? 0.0F : Math.max(0.0F, Math.min(0.25F, (t - swapT) / 17.0F));
        // Stamping t here makes the next step measure only from this frame. A negative swapT
        // yields a zero step. Elapsed time is divided by 17 and capped at 0.25, so a gap of 8.5
        // moves swap by 0.25 at most, never 0.5.
        swapT = t;
        swap = clamp(swap + ("card:armor".equals(hid) ? dt : -dt));
        float sw = ease(swap);
        // The draw order flips at sw 0.5, which is exactly where lift = sin(pi*sw) peaks at 1. The
        // cards are then pushed farthest apart, so the order change happens while they overlap
        // least.
        boolean armorFront = sw > 0.5F;
        // the cards slide in from the right as the UI fades in
        float slide = (1.0F - ui) * 70.0F;
        // the card at the back draws first
        if (armorFront) {
            card(client, l, m, p, overlay, true, false, sw, slide, "card:dark".equals(hid));
            card(client, l, m, p, overlay, false, true, sw, slide, "card:armor".equals(hid));
        } else {
            card(client, l, m, p, overlay, false, false, sw, slide, "card:armor".equals(hid));
            card(client, l, m, p, overlay, true, true, sw, slide, "card:dark".equals(hid));
        }
    }

    private static void card(class_310 client, L l, class_4587 m, class_4597 p, int overlay,
                             boolean dark, boolean front, float sw, float slide, boolean hov) {
        // resting position, tilt and size of each card
        float cx = dark ? 1184.0F : 1034.0F;
        float cy = dark ? 212.0F : 230.0F;
        float tilt = dark ? 14.0F : -14.0F;
        float w = dark ? 135.0F : 128.0F;
        float h = dark ? 197.0F : 188.0F;
        float sc = 1.0F;
        // mid-swap the cards move apart; the armor card lifts, grows and straightens
        float lift = (float) Math.sin(Math.PI * sw);
        if (!dark) {
            cx -= 22.0F * lift;
            cy -= 14.0F * lift;
            sc = 1.0F + 0.04F * lift;
            tilt *= 1.0F - 0.35F * lift;
        } else {
            cx += 12.0F * lift;
        }
        // the hovered card grows slightly and rises
        float hv = hov ? 1.0F : 0.0F;
        // Eases 18% of the remaining gap per call: 0 -> 0.18 -> 0.33 toward 1. This runs before
        // the closed-card return below, so the value keeps settling while the card is hidden.
        HOVK[dark ? 0 : 1] += (hv - HOVK[dark ? 0 : 1]) * 0.18F;
        float hk = HOVK[dark ? 0 : 1];
        sc *= 1.0F + 0.05F * hk;
        cy -= 6.0F * hk;
        cx += slide;
        // each card flips open once the menu is far enough open, the dark one slightly later
        float fl = clamp((open(l) - 20.0F - (dark ? 5 : 0)) / 13.0F);
        float flip = (float) Math.sin((Math.PI / 2.0F) * ease(fl));
        // Nothing is pushed before this point, so an early return leaves the matrix stack
        // balanced.
        if (fl <= 0.0F) {
            return;
        }
        int runeGlow = ink ? pal[1] : pal[0];
        // The front card sits at 0.605 and the back one at 0.580. Every layer below adds at most
        // +0.004, so none of the back card's layers (up to 0.584) can rise above the front card's
        // base.
        float zc = 0.580F + (front ? 0.025F : 0.0F);
        double s = sec;
        float phase = dark ? 0.0F : 2.3F;
        float fy, fr;
        m.method_22903();
        m.method_46416(cx, cy, zc);
        m.method_22907(class_7833.field_40718.rotationDegrees(tilt));
        // The negative Y scale turns the model upright in screen space. Width and height are
        // normalised to a 128 x 192 base.
        m.method_22905((w / 128.0F) * sc * 16.0F, (-h / 192.0F) * sc * 16.0F, 16.0F);
        // animated card model; when it is drawn, its bob and sway are read back from LichMenuGeo
        boolean geo = LichMenuGeo.cardPose(m, p, dark ? 11L : 12L, s, phase, 0xF000F0);
        m.method_22909();
        float fAngle;
        if (geo) {
            // cardY is scaled to this card's height and negated, because screen y grows downward.
            fy = -LichMenuGeo.cardY * (h / 192.0F);
            fr = (float) Math.toDegrees(LichMenuGeo.cardRot);
            fAngle = tilt - fr;
            cy += fy;
        } else {
            // no animated pose: a gentle bob and sway of its own
            fy = -2.2F * (float) (0.5 - 0.5 * Math.cos(Math.TAU * (s + phase) / 5.7));
            fr = (float) Math.sin(Math.TAU * (s + phase * 1.7) / 7.9);
            fAngle = tilt - fr;
            cy += fy;
        }
        // Everything below is placed through local() in canvas coordinates, not through the card's
        // pose.
        mat = FLAT;
        float hw = w * sc / 2.0F;
        float hh = h * sc / 2.0F;
        String nm = "card_" + (dark ? "dark" : "armor") + "_" + pk;
        float xw = (dark ? 235.24F : 228.34F) * sc;
        float xh = (dark ? 297.34F : 287.68F) * sc;

        // slow breathing factor shared by the glows
        float br = 0.75F + 0.25F * (float) Math.sin(s * 2.0 * Math.PI / 2.6);
        int aura = ink ? runeGlow : pal[9];
        use(p, Layers.add(GLOW));

        // glow behind the card, stronger for the front one
        z = zc - 0.002F;
        dot(cx, cy, (w * 2.6F) * flip, aura, (front ? 0.32F : 0.20F) * br);
        // The seam's alpha is 0.9 * (1 - flip), so it fades to nothing as the card finishes
        // opening.
        if (flip < 0.999F) {
            // a bright seam while the card is still flipping open
            use(p, Layers.add(GLOW));
            z = zc;
            beam(cx, cy, h * sc, (w * sc) * flip * 1.4F + 6.0F, fAngle + 90.0F,
                runeGlow, 0.9F * (1.0F - flip));
        }
        // the card face
        use(p, Layers.soft(X(nm)));
        z = zc + 0.001F;
        // Only the width is multiplied by flip, so the face unfolds sideways around its centre.
        sprite(cx, cy, xw * flip, xh, fAngle, front ? 0xFFFFFF : 0xE4E4E4, 1.0F);
        // the card's light layer, added on top
        use(p, Layers.add(X(nm + "_l")));
        z = zc + 0.0015F;
        sprite(cx, cy, xw * flip, xh, fAngle, 0xFFFFFF, (front ? 1.35F : 0.9F) * (0.85F + 0.15F * br));

        // the remaining effects only once the card is mostly open
        if (flip < 0.5F) {
            return;
        }

        // a band of light scanning down the card
        float band = (float) ((s % 3.2) / 3.2);
        // band = 0 puts the beam on the top edge (-hh) and band = 1 on the bottom edge (+hh). One
        // pass takes 3.2 s.
        float[] q = local(cx, cy, fAngle, 0.0F, -hh + band * h * sc);
        use(p, Layers.add(GLOW));
        z = zc + 0.002F;
        beam(q[0], q[1], w * sc * 1.05F, 22.0F, fAngle, runeGlow, 0.34F);

        // a soft glow along all four edges
        use(p, Layers.add(GLOW));
        z = zc + 0.0035F;
        for (int k2 = 0; k2 < 4; k2++) {
            boolean vert = k2 > 1;
            // k2 0/1 are the top and bottom edges, and 2/3 are the left and right edges. Each is
            // inset 2 units from the rim.
            float lx = vert ? (k2 == 2 ? -1 : 1) * (hw - 2.0F) : 0.0F;
            float ly = vert ? 0.0F : (k2 == 0 ? -1 : 1) * (hh - 2.0F);
            float[] q1 = local(cx, cy, fAngle, lx, ly);
            beam(q1[0], q1[1], (vert ? h : w) * sc * 1.08F, 10.0F, fAngle + (vert ? 90 : 0), runeGlow, 0.30F);
        }

        // a bright spark running around the rim
        float f = (float) (((s + phase) % 4.8) / 4.8);
        float[] e = rectEdge(f, hw - 3.0F, hh - 3.0F);
        float[] q1 = local(cx, cy, fAngle, e[0], e[1]);
        dot(q1[0], q1[1], 18.0F, 0xFFFFFF, 0.7F);
        dot(q1[0], q1[1], 40.0F, runeGlow, 0.5F);

        // a shine sweeps the face while hovered
        if (hk > 0.02F) {
            // One sweep starts at the left edge, crosses 1.4 card widths, and repeats every 1.6 /
            // 0.9 = about 1.78 s.
            float g = (float) ((s * 0.9) % 1.6 / 1.6);
            float[] q2 = local(cx, cy, fAngle, -hw + g * w * sc * 1.4F, 0.0F);
            beam(q2[0], q2[1], 14.0F, h * sc * 1.05F, fAngle + 18.0F, 0xFFFFFF, 0.35F * hk);
            dot(cx, cy, w * 2.2F, pal[0], 0.22F * hk);
        }

        // glow behind the item shown on the card
        float[] center = local(cx, cy, fAngle, 0.0F, (dark ? -17.25F : -27.6F) * sc);
        use(p, Layers.add(GLOW));
        z = zc + 0.0039F;
        dot(center[0], center[1], w * 1.3F, aura, (ink ? 0.50F : 0.75F) * br);
        dot(center[0], center[1], w * 0.7F, mix(runeGlow, 0xFFFFFF, 0.35F), 0.38F * br);

        if (dark) {
            // rising, fading motes
            for (int i = 0; i < 14; i++) {
                // Life ranges from 1.6 to 2.6 s. x offsets fall in -30..29, and each mote rises 44
                // units, from y 40 to -4.
                float life = 1.6F + (i % 5) * 0.25F;
                float ph = (float) (((s + i * 0.41) % life) / life);
                float[] q2 = local(cx, cy, fAngle, (-30 + (i * 23) % 60), 40.0F - ph * 44.0F);
                dot(q2[0], q2[1], 5.0F, mix(runeGlow, 0xFFFFFF, 0.30F * (1.0F - ph)),
                        0.75F * (1.0F - ph));
            }
            // the dark item, held diagonally and narrowed with the flip
            if (!l.dark.method_7960()) {
                m.method_22903();
                m.method_46416(center[0], center[1], zc + 0.004F);
                m.method_22907(class_7833.field_40718.rotationDegrees(fAngle + 135.0F));
                // The tiny Z scale flattens the item onto the card. Only the width follows flip,
                // matching the face.
                m.method_22905(118.0F * sc * flip, -118.0F * sc, 0.02F);
                client.method_1480().method_23178(l.dark, class_811.field_4317,
                    0xF000F0, 0, m, p, client.field_1687, 0);
                m.method_22909();
            }
        } else {
            // the chest item, with a highlight sweeping across it
            class_1799 chest = chestOf(l);
            float sweep = (float) (((s + 1.0) % 3.4) / 3.4);
            float[] q2 = local(cx, cy, fAngle, -hw * 0.7F + sweep * w * sc * 1.1F, -27.6F * sc);
            beam(q2[0], q2[1], 10.0F, h * sc * 0.42F, fAngle + 20.0F, 0xFFFFFF, 0.14F);
            if (!chest.method_7960()) {
                m.method_22903();
                m.method_46416(center[0], center[1], zc + 0.004F);
                m.method_22907(class_7833.field_40718.rotationDegrees(fAngle));
                m.method_22905(80.0F * sc * flip, -80.0F * sc, 0.02F);
                client.method_1480().method_23178(chest, class_811.field_4317,
                    0xF000F0, 0, m, p, client.field_1687, 0);
                m.method_22909();
                // remember which chest item the card shows
                cardChest = class_7923.field_41178.method_10221(chest.method_7909()).toString();
            }
            // seven enchant diamonds: filled for each enchantment, outlined for the rest
            use(p, Layers.tex(GLOW));
            z = zc + 0.004F;
            float sy = hh - 38.6F * sc;
            for (int i = 0; i < 7; i++) {
                // Spacing is 18 * 0.69 = 12.42 per unit of sc, so i = 0 sits at -37.26 and i = 6
                // at +37.26, symmetric about the centre.
                float gx = (-54 + i * 18) * 0.69F * sc;
                float[] c = local(cx, cy, fAngle, gx, sy);
                float r = 3.6F * sc;
                // An ench above 7 fills every diamond, and zero or less fills none. The glow loop
                // below caps at 7 the same way.
                if (i < l.ench) {
                    quad4(c[0], c[1] - r, c[0] + r, c[1], c[0], c[1] + r, c[0] - r, c[1], runeGlow, 1.0F);
                } else {
                    line(c[0], c[1] - r, c[0] + r, c[1], 0.8F, 0x9A9490, 0.9F);
                    line(c[0] + r, c[1], c[0], c[1] + r, 0.8F, 0x9A9490, 0.9F);
                    line(c[0], c[1] + r, c[0] - r, c[1], 0.8F, 0x9A9490, 0.9F);
                    line(c[0] - r, c[1], c[0], c[1] - r, 0.8F, 0x9A9490, 0.9F);
                }
            }
            use(p, Layers.add(GLOW));
            for (int i = 0; i < Math.min(7, l.ench); i++) {
                float gx = (-54 + i * 18) * 0.69F * sc;
                float[] c = local(cx, cy, fAngle, gx, sy);
                dot(c[0], c[1], 16.0F, runeGlow, 0.6F);
            }
        }

        // text for the card face: title, description line, enchant count, with their positions
        CARD_WORDS.add(new Object[]{
            dark ? "HER DARKNESS" : "LIVING ARMOR",
            local(cx, cy, fAngle, 0.0F, hh - 21.4F * sc), fAngle, 0.86F * sc,
            dark ? l.darkLine : l.armorLine, local(cx, cy, fAngle, 0.0F, hh - 12.6F * sc), zc,
            dark ? "" : "ENCHANTS " + l.ench + " / 7",
            local(cx, cy, fAngle, 0.0F, hh - 48.3F * sc),
        });
    }

    /** the chest slot item from the armor, else from the cap list, else the empty stack */
    static class_1799 chestOf(L l) {
        // Index 1 is the chest slot. The length checks guard arrays with fewer than two entries.
        if (l.armor.length > 1 && !l.armor[1].method_7960()) {
            return l.armor[1];
        }
        if (l.cap.length > 1 && !l.cap[1].method_7960()) {
            return l.cap[1];
        }
        return class_1799.field_8037;
    }

    /** point {@code (lx,ly)} from a card's own frame, out where the posed card stands */
    private static float[] local(float cx, float cy, float ang, float lx, float ly) {
        double r = Math.toRadians(ang);
        return new float[]{cx + (float) (lx * Math.cos(r) - ly * Math.sin(r)),
            cy + (float) (lx * Math.sin(r) + ly * Math.cos(r))};
    }

    /** a fraction around a perimeter of {@code (+-hw,+-hh)} in a card's local frame */
    private static float[] rectEdge(float f, float hw, float hh) {
        // Sides run 2hw and 2hh, clockwise from the top-left corner. With hw 61 and hh 91, the
        // perimeter is 608.
        float per = 4.0F * (hw + hh);
        float d = f * per;
        if (d < 2.0F * hw) {
            return new float[]{-hw + d, -hh};
        }
        d -= 2.0F * hw;
        if (d < 2.0F * hh) {
            return new float[]{hw, -hh + d};
        }
        d -= 2.0F * hh;
        if (d < 2.0F * hw) {
            return new float[]{hw - d, hh};
        }
        d -= 2.0F * hw;
        return new float[]{-hw, hh - d};
    }

    /** one quad of the rune sheet: 64 runes in an 8x8 grid */
    private static void runeQuad(float cx, float cy, float h, float rot, int i, int rgb, float a) {
        // i must be in 0..63. A larger index gives v0 >= 1, past the sheet.
        float u0 = (i % 8) / 8.0F;
        float v0 = (i / 8) / 8.0F;
        // Each rune is drawn at 4/3 of h, so h = 9 gives 12.
        sprite(cx, cy, h * 32.0F / 24.0F, h * 32.0F / 24.0F, rot, rgb, a,
            u0, v0, u0 + 0.125F, v0 + 0.125F);
    }

    /** two partial rings of scrolling runes on one side, drawn as a glow pass and then a
     *  texture pass */
    private static void runeArcs(class_4597 p, L l, float ui, float cxArc, boolean right) {
        if (ui <= 0.0F) {
            return;
        }
        float k = tiltScale();
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 0) {
                use(p, Layers.add(RUNES_GLOW));
                // The glow pass sits just below the texture pass (0.638), so the runes draw over
                // their glow.
                z = 0.63699996F;
            } else {
                use(p, Layers.tex(RUNES));
                z = 0.638F;
            }
            for (int ring = 0; ring < 2; ring++) {
                float r = ring == 0 ? 172.0F : 196.0F;
                float step = ring == 0 ? 12.5F : 11.0F;
                float h = ring == 0 ? 9.5F : 8.0F;
                float alpha = (ring == 0 ? 0.72F : 0.48F) * ui;
                float w0 = ring == 0 ? 200.0F : 218.0F;
                float w1 = ring == 0 ? 380.0F : 352.0F;
                float slide = sec * (ring == 0 ? 3.0F : -2.0F);
                // Ring 0 gets round(1080.7 / 12.5) = 86 runes and ring 1 gets round(1231.5 / 11) =
                // 112.
                int n = Math.round((float) (2.0 * Math.PI * r / step));
                for (int i = 0; i < n; i++) {
                    float a = i * 360.0F / n + slide;
                    // Java's % keeps the sign of the dividend, so this folds negative angles into
                    // [0, 360).
                    a = ((a % 360.0F) + 360.0F) % 360.0F;
                    // Angles below w0 are lifted by 360 so that a window past 360 works: 200..380
                    // covers 200..360 plus 0..20.
                    float aa = a < w0 - 0.001F ? a + 360.0F : a;
                    // only runes inside the visible window [w0, w1], faded at its ends
                    if (aa < w0 || aa > w1) {
                        continue;
                    }
                    // The fade is 0 at either end of the window and reaches 1 within 18 degrees.
                    float fade = Math.min(1.0F, Math.min((aa - w0) / 18.0F, (w1 - aa) / 18.0F));
                    float ang = right ? -aa : aa;
                    // Only x is squashed, so the rings flatten horizontally.
                    float x = cxArc + r * (float) Math.sin(Math.toRadians(ang)) * k;
                    float y = 586.0F - r * (float) Math.cos(Math.toRadians(ang));
                    int col = (i % 6 == 0) ? 0x605C5A : 0xC84B45;
                    if (pass == 0) {
                        if (i % 6 != 0) {
                            // glow pass: a faint, slowly pulsing glow under every rune except each sixth
                            runeQuad(x, y, h, ang, (i * 11 + ring * 17 + (right ? 5 : 0)) % 64,
                                    mix(0xC84B45, 0xFFFFFF, 0.15F),
                                    alpha * fade * (0.5F + 0.12F * (float) Math.sin(sec * 1.2F + i * 0.4F)));
                        }
                    } else {
                        runeQuad(x, y, h, ang, (i * 11 + ring * 17 + (right ? 5 : 0)) % 64, col, alpha * fade);
                    }
                }
            }
        }
    }

    /** the welcome screen's runes: two scrolling rings, visible only in a left and a right arc */
    private static void welcomeArcs(class_4597 p, float ui) {
        use(p, Layers.tex(RUNES));
        z = 0.640F;
        for (int ring = 0; ring < 2; ring++) {
            float r = ring == 0 ? 330.0F : 370.0F;
            // The rings get round(2073.5 / 12) = 173 and round(2324.8 / 12) = 194 runes.
            int n = Math.round((float) (2.0 * Math.PI * r / 12.0));
            float slide = sec * (ring == 0 ? 2.6F : -2.6F);
            for (int i = 0; i < n; i++) {
                float a = (((i * 360.0F / n + slide) % 360.0F) + 360.0F) % 360.0F;
                // runes only in the left (220..320) and right (40..140) arcs
                boolean left = a >= 220.0F && a <= 320.0F;
                boolean rgt = a >= 40.0F && a <= 140.0F;
                if (left || rgt) {
                    float fade = left ? Math.min(1.0F, Math.min((a - 220.0F) / 18.0F, (320.0F - a) / 18.0F))
                        : Math.min(1.0F, Math.min((a - 40.0F) / 18.0F, (140.0F - a) / 18.0F));
                    float x = 640.0F + r * (float) Math.sin(Math.toRadians(a));
                    float y = 340.0F - r * (float) Math.cos(Math.toRadians(a));
                    runeQuad(x, y, 8.5F, a, (i * 13 + ring * 7) % 64,
                        (i % 6 == 0) ? 0x605C5A : 0xC84B45,
                        (ring == 0 ? 0.78F : 0.50F) * fade * ui);
                }
            }
        }
    }

    /** horizontal scale applied to the rune arcs */
    private static float tiltScale() {
        return tiltK;
    }

}
