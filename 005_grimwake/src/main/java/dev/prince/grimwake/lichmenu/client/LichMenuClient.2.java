package dev.prince.grimwake.lichmenu.client;

import dev.prince.grimwake.client.PackSafe;
import dev.prince.grimwake.lichmenu.LichMenuPalette;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_811;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Client side of the lich menu: it turns the server's tag into a cached layout and batches the
 * vertex drawing used to show it.
 */
public final class LichMenuClient implements ClientModInitializer {

    static final class_2960 CHALK = tex("chalk.png");

    /**
     * One entry of the tag's "nodes" list; each field is read from the key of the same name.
     */
    static final class Node {
        float x, y, r, tx, ty, ts, us;
        int k, s, al, pip, h;
        class_1799 i;
        String t, u;
        boolean tick, big, ho;
    }

    /**
     * One entry of "edges": p holds coordinates already divided by four, and lit is set only when
     * the stored s is exactly 1.
     */
    static final class Edge {
        float[] p;
        boolean lit, knot;
    }

    static final class Txt {
        String t;
        float x, y, s;
        int c, a;
        boolean bk;
    }

    static final class Chip {
        float x0, y0, x1, y1, k;
        String t;
        int s, h;
    }

    static final class Hit {
        String id;
        int k, sg;
        float a, b, c, d, rot;
        boolean on;
    }

    // the layout cache, keyed by the tag itself (equals = deep), so a brand-new-but-equal tag from the next round-trip still hits
    private static final Map<class_2487, L> CACHE;

    // per-player layout history: the current layout and the one before the last page change
    private static final Map<UUID, L> CURRENT, PREV;

    /**
     * Builds a fresh layout from the tag; every list is read as a list of compound tags (type 10),
     * and each array is sized to its list.
     */
    static L parse(class_2487 tag) {
        L lay = new L();
        lay.key = tag;
        lay.page = tag.method_10550("page");
        lay.prevPage = tag.method_10550("prevPage");
        lay.burst = tag.method_10550("burst");
        lay.modeTo = tag.method_10550("modeTo");
        lay.buyNode = tag.method_10550("buyNode");
        lay.activeSigil = tag.method_10550("activeSigil");
        lay.mode = tag.method_10550("mode");
        lay.mi = tag.method_10550("mi");
        lay.theme = tag.method_10550("theme");
        lay.look = tag.method_10550("look");
        lay.lives = tag.method_10550("lives");
        lay.wins = tag.method_10550("wins");
        lay.points = tag.method_10550("points");
        lay.integ = tag.method_10550("integ");
        lay.slab = tag.method_10550("slab");
        lay.ench = tag.method_10550("ench");
        lay.enchMax = tag.method_10550("enchMax");
        lay.dk = tag.method_10550("dk");
        lay.dkOn = tag.method_10577("dkOn");
        lay.dkAt = tag.method_10537("dkAt");
        // A missing dkTo becomes -1, unlike the other ints here, so its absence stays visible to
        // readers of the layout.
        lay.dkTo = tag.method_10545("dkTo") ? tag.method_10550("dkTo") : -1;
        lay.msg = tag.method_10558("msg");
        lay.msgAt = tag.method_10537("msgAt");
        lay.msgRgb = tag.method_10550("msgRgb");
        lay.openAt = tag.method_10537("openAt");
        lay.pageAt = tag.method_10537("pageAt");
        lay.burstAt = tag.method_10537("burstAt");
        lay.modeAt = tag.method_10537("modeAt");
        lay.themeAt = tag.method_10537("themeAt");
        lay.lookAt = tag.method_10537("lookAt");
        lay.buyAt = tag.method_10537("buyAt");
        lay.walkAt = tag.method_10537("walkAt");
        lay.armorOff = tag.method_10577("armorOff");
        lay.started = tag.method_10577("started");
        lay.emblem = tag.method_10577("emblem");
        lay.cards = tag.method_10577("cards");
        lay.sigils = tag.method_10577("sigils");
        lay.body = tag.method_10577("body");
        lay.fan = tag.method_10577("fan");
        lay.legend = tag.method_10577("legend");
        // A missing fanDim means full strength (1) rather than zero.
        lay.fanDim = tag.method_10545("fanDim") ? tag.method_10583("fanDim") : 1f;
        lay.pal = tag.method_10561("pal");
        // Readers rely on at least 12 palette entries, so a shorter or absent "pal" is replaced
        // with the palette for mi and theme.
        if (lay.pal.length < 12) lay.pal = LichMenuPalette.of(lay.mi, lay.theme);
        // Without an owner the layout is still cached but never enters the per-player history.
        if (tag.method_25928("owner")) lay.owner = tag.method_25926("owner");
        class_2499 nl = tag.method_10554("nodes", 10);
        lay.nodes = new Node[nl.size()];
        for (int i = 0; i < nl.size(); i++) {
            class_2487 c = nl.method_10602(i);
            Node o = new Node();
            o.x = c.method_10583("x");
            o.y = c.method_10583("y");
            o.r = c.method_10583("r");
            o.k = c.method_10550("k");
            o.s = c.method_10550("s");
            o.i = item(c.method_10562("i"));
            o.t = c.method_10558("t");
            o.u = c.method_10558("u");
            o.tx = c.method_10583("tx");
            o.ty = c.method_10583("ty");
            o.ts = c.method_10583("ts");
            o.us = c.method_10583("us");
            o.al = c.method_10550("al");
            o.pip = c.method_10550("pip");
            o.h = c.method_10550("h");
            o.tick = c.method_10577("tick");
            o.big = c.method_10577("big");
            o.ho = c.method_10577("ho");
            lay.nodes[i] = o;
        }
        class_2499 el = tag.method_10554("edges", 10);
        lay.edges = new Edge[el.size()];
        for (int i = 0; i < el.size(); i++) {
            class_2487 c = el.method_10602(i);
            Edge e = new Edge();
            int[] q = c.method_10561("p");
            e.p = new float[q.length];
            // Points travel as ints in quarter units, so 10 becomes 2.5.
            for (int j = 0; j < q.length; j++) e.p[j] = q[j] / 4f;
            e.lit = c.method_10550("s") == 1;
            e.knot = c.method_10577("knot");
            lay.edges[i] = e;
        }
        class_2499 xl = tag.method_10554("texts", 10);
        lay.texts = new Txt[xl.size()];
        for (int i = 0; i < xl.size(); i++) {
            class_2487 c = xl.method_10602(i);
            Txt t = new Txt();
            t.t = c.method_10558("t");
            t.x = c.method_10583("x");
            t.y = c.method_10583("y");
            t.s = c.method_10583("s");
            t.c = c.method_10550("c");
            t.a = c.method_10550("a");
            t.bk = c.method_10577("bk");
            lay.texts[i] = t;
        }
        class_2499 ph = tag.method_10554("chips", 10);
        lay.chips = new Chip[ph.size()];
        for (int i = 0; i < ph.size(); i++) {
            class_2487 c = ph.method_10602(i);
            Chip h = new Chip();
            h.x0 = c.method_10583("x0");
            h.y0 = c.method_10583("y0");
            h.x1 = c.method_10583("x1");
            h.y1 = c.method_10583("y1");
            h.t = c.method_10558("t");
            h.s = c.method_10550("s");
            h.h = c.method_10550("h");
            h.k = c.method_10583("k");
            lay.chips[i] = h;
        }
        class_2499 hl = tag.method_10554("hits", 10);
        lay.hits = new Hit[hl.size()];
        for (int i = 0; i < hl.size(); i++) {
            class_2487 c = hl.method_10602(i);
            Hit h = new Hit();
            h.id = c.method_10558("id");
            h.k = c.method_10550("k");
            h.a = c.method_10583("a");
            h.b = c.method_10583("b");
            h.c = c.method_10583("c");
            h.d = c.method_10583("d");
            h.rot = c.method_10583("rot");
            h.sg = c.method_10550("sg");
            h.on = c.method_10577("on");
            lay.hits[i] = h;
        }
        lay.extra = tag.method_10554("extra", 10);
        class_2499 cap = tag.method_10554("capItems", 10);
        lay.cap = new class_1799[cap.size()];
        for (int i = 0; i < cap.size(); i++) lay.cap[i] = item(cap.method_10602(i));
        class_2499 ar = tag.method_10554("armor", 10);
        lay.armor = new class_1799[ar.size()];
        for (int i = 0; i < ar.size(); i++) lay.armor[i] = item(ar.method_10602(i));
        lay.dark = item(tag.method_10562("dark"));
        lay.darkLine = tag.method_10558("darkLine");
        lay.armorLine = tag.method_10558("armorLine");
        class_2499 sl = tag.method_10554("slots", 10);
        lay.slotItem = new class_1799[sl.size()];
        lay.slotN = new int[sl.size()];
        lay.slotName = new String[sl.size()];
        for (int i = 0; i < sl.size(); i++) {
            class_2487 c = sl.method_10602(i);
            lay.slotItem[i] = item(c.method_10562("i"));
            lay.slotN[i] = c.method_10550("n");
            lay.slotName[i] = c.method_10558("t");
        }
        return lay;
    }

    /**
     * Only a tag not already cached updates the per-player history and the open count; a cache hit
     * returns before both.
     */
    static L layout(class_2487 held) {
        L lay = CACHE.get(held);
        if (lay != null) return lay;
        // The cache is bounded by dropping everything once it holds more than 8, so it never
        // exceeds 9; CURRENT and PREV keep their own references.
        if (CACHE.size() > 8) CACHE.clear();
        lay = parse(held);
        CACHE.put(held, lay);
        if (lay.owner != null) {
            L cur = CURRENT.get(lay.owner);
            // PREV moves only when pageAt changes, so a re-sent tag for the same page replaces
            // CURRENT without losing the previous page.
            if (cur != null && cur.pageAt != lay.pageAt) PREV.put(lay.owner, cur);
            CURRENT.put(lay.owner, lay);
        }
        // count each menu open once: the key (openAt, owner) is constant for the menu's life but changes when the menu reopens
        if (SEEN_OPEN.add(lay.openAt * 31L + (lay.owner == null ? 0 : lay.owner.hashCode()))) opens++;
        return lay;
    }

    static long opens;
    private static final Set<Long> SEEN_OPEN;

    // current vertex target and its transform
    private static class_4588 buf;
    private static Matrix4f mat;
    private static Matrix3f nrm;
    private static float z;
    private static boolean adding;

    /**
     * Every switch of layer nudges z forward so each later batch sits slightly in front of the one
     * before.
     */
    private static void use(class_4597 a, class_1921 l) {
        buf = a.getBuffer(l);
        z += 0.0015f;
        adding = Layers.ADDITIVE.contains(l);
    }

    /**
     * Every vertex gets the packed light 0xF000F0 and the normal (0, 0, 1); alpha is clamped to
     * 0..1 first.
     */
    private static void v(float x, float y, int rgb, float a, float u, float v) {
        a = Math.max(0f, Math.min(1f, a));
        int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255, al = Math.max(0, Math.min(255, (int) (a * 255)));
        // On additive layers the colour is multiplied by alpha, so fading also dims the added
        // light: r 200 at a 0.5 is sent as 100.
        if (adding) {
            buf.method_22918(mat, x, y, z).method_1336((int) (r * a), (int) (g * a), (int) (b * a), al)
                    .method_22913(u, v).method_22922(class_4608.field_21444).method_22916(0xF000F0)
                    .method_23763(nrm, 0f, 0f, 1f).method_1344();
        } else {
            buf.method_22918(mat, x, y, z).method_1336(r, g, b, al).method_22913(u, v).method_22922(class_4608.field_21444)
                    .method_22916(0xF000F0).method_23763(nrm, 0f, 0f, 1f).method_1344();
        }
    }

    private static void quad(float x0, float y0, float x1, float y1, int rgb, float a) {
        // All four corners sample the same UV point, so the fill takes one spot of the bound
        // texture tinted by rgb.
        v(x0, y0, rgb, a, 0.75f, 0.25f);
        v(x0, y1, rgb, a, 0.75f, 0.25f);
        v(x1, y1, rgb, a, 0.75f, 0.25f);
        v(x1, y0, rgb, a, 0.75f, 0.25f);
    }

    private static void quad4(float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy, int rgb, float a) {
        v(ax, ay, rgb, a, 0.75f, 0.25f);
        v(bx, by, rgb, a, 0.75f, 0.25f);
        v(cx, cy, rgb, a, 0.75f, 0.25f);
        v(dx, dy, rgb, a, 0.75f, 0.25f);
    }

    private static void line(float x0, float y0, float x1, float y1, float w, int rgb, float a) {
        float dx = x1 - x0, dy = y1 - y0, len = (float) Math.hypot(dx, dy);
        // A near-zero segment is skipped; normalising it would divide by almost zero.
        if (len < 1e-3f) return;
        float px = -dy / len * w / 2f, py = dx / len * w / 2f;
        quad4(x0 + px, y0 + py, x1 + px, y1 + py, x1 - px, y1 - py, x0 - px, y0 - py, rgb, a);
    }

    private static int arcSteps(float r, float a0, float a1) {
        float span = Math.abs(a1 - a0);
        // At least 2 steps, at most one per 4 degrees, otherwise about one per 3 units of arc
        // (minimum 6): r 30 over 90 degrees gives min(22.5, 15.7), so 15 steps.
        return Math.max(2, (int) Math.min(span / 4f, Math.max(6, r * Math.toRadians(span) / 3)));
    }

    private static void arc(float cx, float cy, float r, float a0, float a1, float w, int rgb, float a) {
        int steps = arcSteps(r, a0, a1);
        for (int i = 0; i < steps; i++) {
            double t0 = Math.toRadians(a0 + (a1 - a0) * i / steps), t1 = Math.toRadians(a0 + (a1 - a0) * (i + 1) / steps);
            // Angle 0 points to -y and 90 degrees to +x.
            float x0 = cx + r * (float) Math.sin(t0), y0 = cy - r * (float) Math.cos(t0);
            float x1 = cx + r * (float) Math.sin(t1), y1 = cy - r * (float) Math.cos(t1);
            line(x0, y0, x1, y1, w, rgb, a);
        }
    }

    private static void dashed(float cx, float cy, float r, int n, float fill, float rot, float w, int rgb, float a) {
        // Each of n equal slots draws the fraction fill of its arc: n 8, fill 0.5 gives 45 degree
        // slots with 22.5 degree dashes.
        float step = 360f / n;
        for (int i = 0; i < n; i++) arc(cx, cy, r, rot + i * step, rot + i * step + step * fill, w, rgb, a);
    }

    private static void disc(float cx, float cy, float r, int rgb, float a) {
        // At least 12 wedges, more for larger discs (r 50 gives 60); each quad repeats the centre,
        // so it draws as a triangle.
        int steps = Math.max(12, (int) (r * 1.2f));
        for (int i = 0; i < steps; i++) {
            double t0 = 2 * Math.PI * i / steps, t1 = 2 * Math.PI * (i + 1) / steps;
            quad4(cx, cy, cx + r * (float) Math.sin(t0), cy - r * (float) Math.cos(t0),
                    cx + r * (float) Math.sin(t1), cy - r * (float) Math.cos(t1), cx, cy, rgb, a);
        }
    }

    // a textured quad centred on (cx, cy), optionally rotated
    private static void sprite(float cx, float cy, float w, float h, float rot, int rgb, float a, float u0, float v0, float u1, float v1) {
        double rr = Math.toRadians(rot);
        float co = (float) Math.cos(rr), si = (float) Math.sin(rr), hw = w / 2, hh = h / 2;
        float ax = cx + (-hw * co - (-hh) * si), ay = cy + (-hw * si + (-hh) * co);
        float bx = cx + (-hw * co - hh * si), by = cy + (-hw * si + hh * co);
        float qx = cx + (hw * co - hh * si), qy = cy + (hw * si + hh * co);
        float dx = cx + (hw * co - (-hh) * si), dy = cy + (hw * si + (-hh) * co);
        v(ax, ay, rgb, a, u0, v0);
        v(bx, by, rgb, a, u0, v1);
        v(qx, qy, rgb, a, u1, v1);
        v(dx, dy, rgb, a, u1, v0);
    }

    private static void sprite(float cx, float cy, float w, float h, float rot, int rgb, float a) {
        sprite(cx, cy, w, h, rot, rgb, a, 0f, 0f, 1f, 1f);
    }

    // queues one chalk segment as nine packed floats; colours are stored as raw int bits
    private static void chalkSeg(float x0, float y0, float x1, float y1, float w, int rgb, float a, int glow, float ga) {
        // Segments invisible in both stroke and glow (0.004 is about one step of 255) are never
        // queued.
        if (a <= 0.004f && ga <= 0.004f) return;
        // CH must start non-empty, since doubling a zero-length array leaves it at zero; one
        // doubling always fits the single new segment.
        if ((chN + 1) * 9 > CH.length) CH = Arrays.copyOf(CH, CH.length * 2);
        int o = chN * 9;
        CH[o] = x0;
        CH[o + 1] = y0;
        CH[o + 2] = x1;
        CH[o + 3] = y1;
        CH[o + 4] = w;
        CH[o + 5] = Float.intBitsToFloat(rgb);
        CH[o + 6] = a;
        CH[o + 7] = Float.intBitsToFloat(glow);
        CH[o + 8] = ga;
        chN++;
    }

    private static float[] CH;
    private static int chN;
    private static float t, sec;

    private static void chalkArc(float cx, float cy, float r, float a0, float a1, float w, int rgb, float a, int glow, float ga) {
        int steps = arcSteps(r, a0, a1);
        for (int i = 0; i < steps; i++) {
            double t0 = Math.toRadians(a0 + (a1 - a0) * i / steps), t1 = Math.toRadians(a0 + (a1 - a0) * (i + 1) / steps);
            chalkSeg(cx + r * (float) Math.sin(t0), cy - r * (float) Math.cos(t0),
                    cx + r * (float) Math.sin(t1), cy - r * (float) Math.cos(t1), w, rgb, a, glow, ga);
        }
    }

    private static void chalkDashed(float cx, float cy, float r, int n, float fill, float rot, float w, int rgb, float a, int glow, float ga) {
        float step = 360f / n;
        for (int i = 0; i < n; i++) chalkArc(cx, cy, r, rot + i * step, rot + i * step + step * fill, w, rgb, a, glow, ga);
    }

    private static void chalkFlush(class_4597 a) {
        // With nothing queued, no layer is switched and z is not advanced.
        if (chN == 0) return;
        // Glow goes first on the additive layer so the textured strokes then draw over it from the
        // same queue.
        use(a, Layers.add(CHALK));
        // glow first
        int o;
        for (int i = 0; i < chN; i++) {
            o = i * 9;
            float ga = CH[o + 8];
            if (ga <= 0.004f) continue;
            float x0 = CH[o], y0 = CH[o + 1], x1 = CH[o + 2], y1 = CH[o + 3], w = CH[o + 4];
            // Raw bits are needed: colours whose bits form a NaN would be collapsed by the non-raw
            // conversion.
            int gc = Float.floatToRawIntBits(CH[o + 7]);
            // The pulse runs from 0.6 to 1.0 and its phase depends on position, so neighbouring
            // segments do not throb in step.
            float pulse = 0.8f + 0.2f * (float) Math.sin(sec * 1.4f + x0 * 0.011f + y0 * 0.013f);
            // A wide faint strip and a narrow stronger one; glow samples v 0.53125 to 0.96875 of
            // CHALK, and strokes use 0.03125 to 0.46875.
            strip(x0, y0, x1, y1, w * 7f + 4f, gc, ga * 0.42f * pulse, 0f, 0f, 0.53125f, 0.96875f);
            strip(x0, y0, x1, y1, w * 2.6f + 1.5f, gc, ga * 0.7f * pulse, 0f, 0f, 0.53125f, 0.96875f);
        }
        // then the chalk strokes themselves
        use(a, Layers.tex(CHALK));
        for (int i = 0; i < chN; i++) {
            o = i * 9;
            float al = CH[o + 6];
            if (al <= 0.004f) continue;
            float x0 = CH[o], y0 = CH[o + 1], x1 = CH[o + 2], y1 = CH[o + 3], w = CH[o + 4];
            float slen = (float) Math.hypot(x1 - x0, y1 - y0);
            // u starts from a position-based offset so adjoining strokes differ, and advances one
            // texture repeat per 40 units: a 20-unit stroke spans 0.5.
            float sv = (x0 * 0.31f + y0 * 0.23f) / 40f, sv1 = sv + slen / 40f;
            strip(x0, y0, x1, y1, w * 1.8f + 0.6f, Float.floatToRawIntBits(CH[o + 5]), Math.min(1f, al * 1.15f), sv, sv1, 0.03125f, 0.46875f);
        }
        // The queue is emptied here; anything queued later waits for the next flush.
        chN = 0;
    }

    // a textured strip along a segment, extended half a unit past each end
    private static void strip(float x0, float y0, float x1, float y1, float w, int rgb, float a, float u0, float u1, float v0, float v1) {
        float dx = x1 - x0, dy = y1 - y0, len = (float) Math.hypot(dx, dy);
        if (len < 1e-3f) return;
        float ux = dx / len, uy = dy / len, px = -uy * w / 2, py = ux * w / 2;
        // Each end is extended by half a unit so consecutive segments overlap with no gap at the
        // joints.
        float ext = 0.5f, x0e = x0 - ux * ext, y0e = y0 - uy * ext, x1e = x1 + ux * ext, y1e = y1 + uy * ext;
        v(x0e + px, y0e + py, rgb, a, u0, v0);
        v(x1e + px, y1e + py, rgb, a, u1, v0);
        v(x1e - px, y1e - py, rgb, a, u1, v1);
        v(x0e - px, y0e - py, rgb, a, u0, v1);
    }

    private static void dot(float cx, float cy, float size, int rgb, float a) {
        // Dots use the left half of the texture (u 0 to 0.5).
        sprite(cx, cy, size, size, 0f, rgb, a, 0f, 0f, 0.5f, 1f);
    }

    private static void beam(float cx, float cy, float w, float h, float rot, int rgb, float a) {
        // Beams use the quarter with u and v from 0.5 to 1.
        sprite(cx, cy, w, h, rot, rgb, a, 0.5f, 0.5f, 1f, 1f);
    }

    /**
     * Linear blend per channel with k clamped to 0..1, truncated; any alpha byte is dropped:
     * mix(0x000000, 0xFF8000, 0.5) is 0x7F4000.
     */
    static int mix(int a, int b, float k) {
        k = Math.max(0f, Math.min(1f, k));
        int r = (int) (((a >> 16) & 255) + (((b >> 16) & 255) - ((a >> 16) & 255)) * k);
        int g = (int) ((((a >> 8) & 255) + (((b >> 8) & 255) - ((a >> 8) & 255)) * k));
        int bl = (int) (((a & 255) + ((b & 255) - (a & 255)) * k));
        return (r << 16) | (g << 8) | bl;
    }

    static int scale(int c, float k) {
        // Scales toward black: k 0 gives 0, k 1 gives c without its alpha byte.
        return mix(0, c, k);
    }

    static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    static float ease(float t) {
        t = clamp(t);
        // Smoothstep on the clamped input: 0.25 gives 0.15625, 0.5 gives 0.5, with flat ends at 0
        // and 1.
        return t * t * (3f - 2f * t);
    }

    private static void render(class_1799 coins, class_811 mode, class_4587 poses, class_4597 a, int light, int ov) {
        if (PackSafe.shadowPass()) return; // nothing is queued during the shadow pass
        LichMenuOverlay.queue(coins, mode, poses, light, ov);
    }

}
