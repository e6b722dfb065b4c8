package dev.prince.grimwake;

import dev.prince.grimwake.worldmenu.Button;
import dev.prince.grimwake.worldmenu.WorldMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2378;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2495;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * The pumpkin sign page: lays out text, click boxes and panel primitives in the sign's leaning
 * frame, and encodes the primitives into the {@code hh_sign} tag of an item stack that the client
 * draws (client/HollowHarvestSignClient).
 */
public final class HollowHarvestSign {
    public static final class_2960 ITEM_ID = new class_2960("grimwake_reborn", "hollow_harvest_sign_page");
    public static final String NBT = "hh_sign";

    private static class_1792 item;

    private HollowHarvestSign() {}

    public static void initialize() {
        // Only the first call registers; an id already in the registry is reused.
        if (item != null) return;
        item = class_7923.field_41178.method_10250(ITEM_ID)
                ? class_7923.field_41178.method_10223(ITEM_ID)
                : class_2378.method_10230(class_7923.field_41178, ITEM_ID,
                        new class_1792(new class_1792.class_1793().method_7889(1)));
    }

    /** Null until initialize() has run; build() makes its stack from this. */
    public static class_1792 item() {
        return item;
    }

    public static final float W = 480f;
    public static final float H = 292f;
    /** Height of the deck above the tab row. */
    public static final float DECK_H = 212f;
    /** Vertical offset of the sign's centre, in menu units. */
    public static final double SIGN_Y = -0.3;
    public static final double TEXT_Z = 0.10;
    /** Depth of the click boxes, just in front of the text. */
    public static final double HIT_Z = 0.07;
    /** Click targets wider than this (menu units) are split into several buttons. */
    public static final float MAX_HIT_WIDTH = 0.24f;

    /**
     * Tab captions and click ids; the index is the page number. Tab 7 is the slot machine; its id is
     * not "fortune", which the tarot page's FORTUNE WHEEL chip already keys.
     */
    public static final String[] TABS = {
            "EYES", "RITES", "MASKS", "GEAR", "FACES", "RITUALS", "GROWTH", "FORTUNE", "TAROT"};
    public static final String[] TAB_IDS = {
            "eyes", "rites", "masks", "gear", "faces", "rituals", "growth", "slots", "tarot"};

    /**
     * The nav row's cell x-bounds: message, close, stash, theme-prev, theme name, theme-next.
     * Captions and hitboxes both read this.
     */
    public static final float[][] NAV = {
            {8, 232}, {240, 300}, {308, 360}, {368, 390}, {390, 450}, {450, 472}};
    /** Empty ids (message, theme name) are captions only and get no click box. */
    public static final String[] NAV_IDS = {"", "close", "stash", "theme-prev", "", "theme-next"};

    public static final int NAV_MESSAGE = 0;
    public static final int NAV_CLOSE = 1;
    public static final int NAV_THEME = 4;

    /** Hit-rect kinds, as the client's hover test reads them. */
    public static final int K_CARD = 1;
    public static final int K_CHIP = 2;
    public static final int K_TAB = 4;
    public static final int K_NAV = 5;

    /** Locale.ROOT keeps case mapping independent of the default locale; null becomes "". */
    public static String upper(String s) {
        return s == null ? "" : s.toUpperCase(Locale.ROOT);
    }

    /** Leaning-frame x of a panel x at panel height y. */
    public static float lean(float x, float y) {
        return HollowHarvestSlots.leanX(x, y);
    }

    /** Maps leaned x 0..W onto -2.2..2.2 menu units. */
    public static double menuX(float leanedX) {
        return (leanedX / W - 0.5) * 4.4f;
    }

    /** Panel y grows downward and uses the same units per pixel as x (4.4/480). */
    public static double menuY(float y) {
        return SIGN_Y + (0.5 - y / H) * (4.4f * H / W);
    }

    /** A four-point seam line from the top edge down to the deck floor. */
    public static float[] seam(float x) {
        return new float[]{x, 0, x - 34, 98, x - 6, 108, x - 48, DECK_H};
    }

    /** A parallelogram chip outline, its top edge shifted right by the chip lean. */
    public static float[] chip(float x0, float y0, float x1, float y1) {
        float k = HollowHarvestSlots.CHIP_LEAN;
        return new float[]{x0 + k, y0, x1 + k, y0, x1, y1, x0, y1};
    }

    /** The tab row's cell x-bounds. */
    public static float tabX0(int g) {
        return HollowHarvestSlots.TAB_X0 + g * HollowHarvestSlots.TAB_STEP;
    }

    public static float tabX1(int g) {
        return tabX0(g) + HollowHarvestSlots.TAB_W;
    }

    /** Approximate glyph advances, in font pixels. */
    private static int advance(char c) {
        return switch (c) {
            case '!', '\'', ',', '.', ':', ';', 'i', '|', '\u00b7' -> 2;
            case ' ', '"', '(', ')', '*', 'I', '[', ']', 't' -> 4;
            case '<', '>', 'f', 'k', '{', '}' -> 5;
            case '@', '~' -> 7;
            case '`', 'l' -> 3;
            default -> c >= 0x2000 ? 9 : 6;
        };
    }

    /** The rendered width a string takes at scale s, in panel pixels. */
    public static float width(String s, float scale) {
        int px = 0;
        for (int i = 0; i < s.length(); i++) px += advance(s.charAt(i));
        return px * 0.025f * scale * W / 4.4f;
    }

    /** Scales a caption down so it fits, floored at the minimum text scale. */
    public static float fit(String s, float maxWidth, float scale) {
        float w = width(s, scale);
        if (w <= maxWidth || w <= 0) return scale;
        return Math.max(Math.min(scale, HollowHarvestSignStyle.MIN_TEXT), scale * maxWidth / w);
    }

    /** Returns {displayed, scale}: wraps and shrinks before truncating. */
    public static Object[] layout(String s, float maxWidth, float scale, int lines) {
        if (width(s, scale) <= maxWidth) return new Object[]{s, scale};
        float floor = Math.min(scale, HollowHarvestSignStyle.MIN_TEXT);
        for (float k = scale; k >= floor - 1e-4f; k -= 0.01f) {
            String w = wrap(s, maxWidth, k, lines);
            boolean ok = !w.endsWith("...");
            for (String line : w.split("\n")) if (width(line, k) > maxWidth) ok = false;
            if (ok) return new Object[]{w, k};
        }
        ArrayList<String> cut = new ArrayList<>();
        for (String line : wrap(s, maxWidth, floor, lines).split("\n")) {
            while (line.length() > 1 && width(line, floor) > maxWidth)
                line = line.substring(0, line.length() - (line.endsWith("...") ? 4 : 1)) + "...";
            cut.add(line);
        }
        return new Object[]{String.join("\n", cut), floor};
    }

    /** Word-wraps to at most {@code lines} lines; when cut, the last line ends in "...". */
    static String wrap(String s, float maxWidth, float scale, int lines) {
        ArrayList<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : s.trim().split(" +")) {
            if (word.isEmpty()) continue;
            String next = line.length() == 0 ? word : line + " " + word;
            if (width(next, scale) <= maxWidth || line.length() == 0) {
                line.setLength(0);
                line.append(next);
            } else {
                out.add(line.toString());
                line.setLength(0);
                line.append(word);
            }
        }
        if (line.length() > 0) out.add(line.toString());
        if (out.size() > lines) {
            ArrayList<String> kept = new ArrayList<>(out.subList(0, lines));
            String last = kept.get(lines - 1);
            while (last.length() > 1 && width(last + "...", scale) > maxWidth)
                last = last.substring(0, last.length() - 1);
            kept.set(lines - 1, last + "...");
            out = kept;
        }
        return String.join("\n", out);
    }

    /** Height of one text line at the given scale. */
    public static float lineHeight(float scale) {
        return 0.25f * scale * W / 4.4f;
    }

    /** The inset of a card's rim. */
    public static float rimInset(float w, float h) {
        return Math.min(w, h) * HollowHarvestSignStyle.CARD_INSET * HollowHarvestSignStyle.RIM_INSET
                + HollowHarvestSignStyle.TEXT_PAD;
    }

    /** The range a card's caption measures against: the width minus both rims. */
    public static float cardRoom(float w, float h) {
        return w - 2f * rimInset(w, h);
    }

    /** A caption beside an icon, from iconRight to the card's right rim. Returns {centre x, room}. */
    public static float[] beside(float lx, float w, float h, float iconRight) {
        float left = iconRight + 2f;
        float right = lx + w / 2 - rimInset(w, h);
        return new float[]{(left + right) / 2, right - left};
    }

    static int mix(int a, int b, float f) {
        return HollowHarvestSignStyle.mix(a, b, f);
    }

    static void text(WorldMenu menu, String key, String value, float leanedX, float y, float scale, int color) {
        menu.text(key, class_2561.method_43470(value).method_27694(s -> s.method_36139(color)),
                        menuX(leanedX), menuY(y), TEXT_Z, scale)
                .background(0).lineWidth(1000).align("center").spin(0f).light(15);
    }

    /** World click boxes over a leaned rect, one per MAX_HIT_WIDTH chunk. */
    static void boxes(WorldMenu menu, String key, String clickId, float lx0, float y0, float lx1, float y1,
                      String hover) {
        double left = menuX(lx0), right = menuX(lx1), top = menuY(y0), bottom = menuY(y1);
        float width = (float) (right - left), height = (float) (top - bottom);
        int count = Math.max(1, (int) Math.ceil(width / MAX_HIT_WIDTH - 1e-4));
        float chunk = width / count;
        class_243 r = menu.right();
        // Widths are divided by |x| + |z| of the right vector, so turned menus keep their boxes.
        double turn = Math.max(1.0, Math.abs(r.field_1352) + Math.abs(r.field_1350));
        for (int part = 0; part < count; part++) {
            Button button = menu.button(part == 0 ? key : key + "-hit-" + part, clickId,
                    left + chunk * (part + 0.5), (top + bottom) / 2, HIT_Z, (float) (chunk / turn), height);
            if (hover != null) button.hover(hover);
        }
    }

    /** The shared bottom strip: the tab row (the lit tab has no box) and the nav row. */
    static void bar(Sign sign, int lit, String message) {
        HollowHarvestSignStyle.Palette palette = sign.palette;
        float[] tabs = HollowHarvestSlots.TAB_ROW, nav = HollowHarvestSlots.NAV_ROW;
        float tabY = (tabs[0] + tabs[1]) / 2, navY = (nav[0] + nav[1]) / 2;
        for (int g = 0; g < TABS.length; g++) {
            float x0 = tabX0(g), x1 = tabX1(g);
            String label = "label-" + TAB_IDS[g];
            float scale = fit(TABS[g], x1 - x0 - HollowHarvestSignStyle.TAB_ROOM_CUT, HollowHarvestSignStyle.TAB);
            sign.text(label, TABS[g], lean((x0 + x1) / 2 + 3 + HollowHarvestSignStyle.TAB_SHIFT, tabY), tabY,
                    scale, g == lit ? palette.onLit() : palette.tab());
            if (g != lit) hitChip(sign, "button-" + TAB_IDS[g], TAB_IDS[g], x0, tabs[0], x1, tabs[1], label, K_TAB, g);
        }
        for (int i = 0; i < NAV.length; i++) {
            float[] x = NAV[i];
            String id = NAV_IDS[i];
            float cx = lean((x[0] + x[1]) / 2 + 3, navY), room = x[1] - x[0] - 8;
            if (i == NAV_MESSAGE) {
                String m = message == null ? "" : message.trim();
                Object[] f = layout(m, room, HollowHarvestSignStyle.MESSAGE, 2);
                // Two lines were not enough: three at the smallest scale.
                if (((String) f[0]).endsWith("...")) f = layout(m, room, HollowHarvestSignStyle.MIN_TEXT, 3);
                sign.text("bar-message", m.isEmpty() ? " " : (String) f[0], cx, navY, (Float) f[1], palette.soft());
                continue;
            }
            String label = id.isEmpty()
                    ? upper(HollowHarvestAbilityBookFrame.presentationTheme(sign.menu).label)
                    : id.equals("theme-prev") ? "\u25c0" : id.equals("theme-next") ? "\u25b6" : upper(id);
            String key = id.isEmpty() ? "label-theme" : "label-" + id;
            sign.text(key, label, cx, navY, i == NAV_THEME
                            ? fit(label, room + 4, HollowHarvestSignStyle.THEME_NAME) : HollowHarvestSignStyle.NAV,
                    i == NAV_CLOSE ? palette.close() : i == NAV_THEME ? palette.themeName() : palette.chip());
            if (!id.isEmpty()) hitChip(sign, "button-" + id, id, x[0], nav[0], x[1], nav[1], key, K_NAV, i);
        }
    }

    /** A click box and hit rect over a chip, leaned at mid-height with the labels' +3 offset. */
    static void hitChip(Sign sign, String key, String clickId, float x0, float y0, float x1, float y1,
                        String hover, int kind, int index) {
        float mid = (y0 + y1) / 2;
        sign.hit(key, clickId, lean(x0 + 3, mid), y0, lean(x1 + 3, mid), y1, hover, kind, index);
    }

    /**
     * The sign composer: collects panel primitives in the sign's pixels and leaning frame, and
     * encodes them into the sign page stack.
     */
    public static final class Sign {
        public final WorldMenu menu;
        public final int theme;
        public final HollowHarvestSignStyle.Palette palette;
        private final class_2499 cards = new class_2499();
        private final class_2499 chips = new class_2499();
        private final class_2499 bars = new class_2499();
        private final class_2499 tubes = new class_2499();
        private final class_2499 icons = new class_2499();
        private final class_2499 rings = new class_2499();
        private final class_2499 dots = new class_2499();
        private final class_2499 hits = new class_2499();
        private final class_2499 beams = new class_2499();
        /** Text footprints as {x0, y0, x1, y1} in leaned panel pixels. */
        private final List<float[]> texts = new ArrayList<>();
        private float split = -1;
        private int tab = -1;
        private final class_2487 reel = new class_2487();
        private final long now;

        public Sign(WorldMenu menu) {
            this.menu = menu;
            this.theme = HollowHarvestAbilityBookFrame.presentationTheme(menu).ordinal();
            this.palette = HollowHarvestSignStyle.palette(theme);
            this.now = menu.owner().method_37908().method_8510();
        }

        public Sign split(float topX) { split = topX; return this; }

        public Sign tab(int lit) { tab = lit; return this; }

        public long now() { return now; }

        public int ink() { return palette.ink(); }

        public int faint() { return palette.faint(); }

        public int soft() { return palette.soft(); }

        public int white() { return palette.white(); }

        /** Out-of-range codes fall to ink. */
        public int word(int code) {
            return code >= 0 && code < palette.words().length ? palette.words()[code] : palette.ink();
        }

        public float lean(float x, float y) {
            return HollowHarvestSign.lean(x, y);
        }

        public void text(String key, String value, float lx, float y, float scale, int color) {
            HollowHarvestSign.text(menu, key, value, lx, y, scale, color);
            if (value.isBlank()) return;
            float w = 0;
            int lines = 1;
            for (String line : value.split("\n", -1)) w = Math.max(w, width(line, scale));
            for (int i = 0; i < value.length(); i++) if (value.charAt(i) == '\n') lines++;
            float h = lines * lineHeight(scale);
            texts.add(new float[]{lx - w / 2, y - h / 2, lx + w / 2, y + h / 2});
        }

        /** {@code text} with the lean applied to x. */
        public void textD(String key, String value, float x, float y, float scale, int color) {
            text(key, value, lean(x, y), y, scale, color);
        }

        /** Text laid out to fit {@code maxWidth} in at most {@code lines} lines. */
        public void textFit(String key, String value, float lx, float y, float maxWidth, float scale, int lines,
                            int color) {
            Object[] f = layout(value, maxWidth, scale, lines);
            text(key, (String) f[0], lx, y, (Float) f[1], color);
        }

        public void textFitD(String key, String value, float x, float y, float maxWidth, float scale, int lines,
                             int color) {
            textFit(key, value, lean(x, y), y, maxWidth, scale, lines, color);
        }

        /** A laid-out text block whose top edge sits at {@code top}. */
        public void textTop(String key, String value, float lx, float top, float maxWidth, float scale, int lines,
                            int color) {
            Object[] f = layout(value, maxWidth, scale, lines);
            String t = (String) f[0];
            float k = (Float) f[1];
            int n = 1;
            for (int i = 0; i < t.length(); i++) if (t.charAt(i) == '\n') n++;
            text(key, t, lx, top + n * lineHeight(k) / 2, k, color);
        }

        /** A title fitted to the beam's x0..x1 span, with the beam under it. */
        public void header(String key, String value, float cx, float y, float scale, int color, float x0, float x1,
                           int code) {
            textD(key, value, cx, y, fit(value, x1 - x0, scale), color);
            class_2487 b = new class_2487();
            b.method_10548("x0", x0); b.method_10548("x1", x1); b.method_10548("y", y); b.method_10569("c", code);
            beams.add(b);
        }

        /** The returned index is what hitCard() expects. */
        public int card(float lx, float cy, float w, float h, int flags) {
            class_2487 c = new class_2487();
            c.method_10548("x", lx); c.method_10548("y", cy);
            c.method_10548("w", w); c.method_10548("h", h); c.method_10569("f", flags);
            cards.add(c);
            return cards.size() - 1;
        }

        public void icon(class_1799 stack, float lx, float cy, float size, boolean dim) {
            icon(stack, lx, cy, size, dim, false);
        }

        private void icon(class_1799 stack, float lx, float cy, float size, boolean dim, boolean main) {
            if (stack == null || stack.method_7960()) return;
            class_2487 c = new class_2487();
            c.method_10548("x", lx); c.method_10548("y", cy); c.method_10548("s", size);
            c.method_10556("d", dim); c.method_10556("m", main);
            c.method_10566("i", stack.method_46651(1).method_7953(new class_2487()));
            icons.add(c);
        }

        public void icon(class_1792 item, float lx, float cy, float size, boolean dim) {
            if (item != null) icon(new class_1799(item), lx, cy, size, dim);
        }

        /** A main icon: build() gives it a radius clear of text and card rims. */
        public void mainIcon(class_1799 stack, float lx, float cy, float size, boolean dim) {
            icon(stack, lx, cy, size, dim, true);
        }

        public void mainIcon(class_1792 item, float lx, float cy, float size, boolean dim) {
            if (item != null) icon(new class_1799(item), lx, cy, size, dim, true);
        }

        public int chip(float x0, float y0, float x1, float y1, int code, int flags) {
            class_2487 c = new class_2487();
            c.method_10548("x0", x0); c.method_10548("y0", y0);
            c.method_10548("x1", x1); c.method_10548("y1", y1);
            c.method_10569("c", code); c.method_10569("f", flags);
            chips.add(c);
            return chips.size() - 1;
        }

        /** A chip plus its label, fitted to the chip's width; flag 16 lights it, 2 dims it. */
        public int chip(String key, String label, float x0, float y0, float x1, float y1, int code, int flags,
                        float scale) {
            int index = chip(x0, y0, x1, y1, code, flags);
            float mid = (y0 + y1) / 2;
            int color = (flags & 16) != 0 ? palette.onLit() : (flags & 2) != 0 ? palette.chipDim() : palette.chip();
            text(key, label, lean((x0 + x1) / 2 + 3, mid), mid, fit(label, x1 - x0 - 6f, scale), color);
            return index;
        }

        /** A bar with its fill clamped to 0..1. */
        public void bar(float lx0, float cy, float w, float h, float fill, int code, int notches, int flags) {
            class_2487 c = new class_2487();
            c.method_10548("x", lx0); c.method_10548("y", cy); c.method_10548("w", w); c.method_10548("h", h);
            c.method_10548("v", Math.max(0, Math.min(1, fill)));
            c.method_10569("c", code); c.method_10569("n", notches); c.method_10569("f", flags);
            c.method_10544("e", 0L); c.method_10569("d", 0);
            bars.add(c);
        }

        /** A polyline; points are stored in quarter pixels. */
        public void tube(float[] points, int code, int flags) {
            int[] p = new int[points.length];
            for (int i = 0; i < p.length; i++) p[i] = Math.round(points[i] * 4);
            class_2487 c = new class_2487();
            c.method_10566("p", new class_2495(p));
            c.method_10569("c", code); c.method_10569("f", flags);
            tubes.add(c);
        }

        /** A closed rectangle outline around a centre. */
        public void frame(float lx, float cy, float w, float h, int code, int flags) {
            tube(new float[]{lx - w / 2, cy - h / 2, lx + w / 2, cy - h / 2,
                    lx + w / 2, cy + h / 2, lx - w / 2, cy + h / 2}, code, flags | 64);
        }

        /** A countdown ring that ends at tick {@code end} and spans {@code dur} ticks. */
        public void ring(float lx, float cy, float r, int code, long end, int dur) {
            class_2487 c = new class_2487();
            c.method_10548("x", lx); c.method_10548("y", cy); c.method_10548("r", r);
            c.method_10569("c", code); c.method_10544("e", end); c.method_10569("d", Math.max(1, dur));
            rings.add(c);
        }

        public void dot(float lx, float cy, float r, int code, boolean lit) {
            class_2487 c = new class_2487();
            c.method_10548("x", lx); c.method_10548("y", cy); c.method_10548("r", r);
            c.method_10569("c", code); c.method_10556("l", lit);
            dots.add(c);
        }

        /** A click box in the world plus its hit rect on the page. */
        public void hit(String key, String clickId, float lx0, float y0, float lx1, float y1, String hover, int kind,
                        int index) {
            boxes(menu, key, clickId, lx0, y0, lx1, y1, hover);
            class_2487 c = new class_2487();
            c.method_10548("x0", lx0); c.method_10548("y0", y0); c.method_10548("x1", lx1); c.method_10548("y1", y1);
            c.method_10569("k", kind); c.method_10569("i", index);
            hits.add(c);
        }

        /** card must be an index returned by card(). */
        public void hitCard(String key, String clickId, int card, String hover) {
            class_2487 c = cards.method_10602(card);
            float x = c.method_10583("x"), y = c.method_10583("y"), w = c.method_10583("w"), h = c.method_10583("h");
            hit(key, clickId, x - w / 2, y - h / 2, x + w / 2, y + h / 2, hover, K_CARD, card);
        }

        public void hitChip(String key, String clickId, int chip, String hover, int kind, int index) {
            class_2487 c = chips.method_10602(chip);
            HollowHarvestSign.hitChip(this, key, clickId, c.method_10583("x0"), c.method_10583("y0"),
                    c.method_10583("x1"), c.method_10583("y1"), hover, kind, index);
        }

        public void hitChip(String key, String clickId, int chip, String hover) {
            hitChip(key, clickId, chip, hover, K_CHIP, chip);
        }

        /** The reel: item stacks (empty ones replaced by a stand-in), the target index, start tick and mode. */
        public void reel(List<class_1799> items, int to, long start, int mode) {
            class_2499 list = new class_2499();
            for (class_1799 s : items)
                list.add((s.method_7960() ? new class_1799(class_1802.field_8511) : s.method_46651(1))
                        .method_7953(new class_2487()));
            reel.method_10566("i", list);
            reel.method_10569("to", to);
            reel.method_10544("t", start);
            reel.method_10569("m", mode);
        }

        public class_1799 build() {
            class_1799 stack = new class_1799(item);
            // Main icons get a radius "r": the distance clear of every text footprint and of the
            // rim of any card they sit in.
            for (int i = 0; i < icons.size(); i++) {
                class_2487 c = icons.method_10602(i);
                if (!c.method_10577("m")) continue;
                float x = c.method_10583("x"), y = c.method_10583("y"), clear = 999;
                for (float[] t : texts) {
                    float dx = Math.max(0, Math.max(t[0] - x, x - t[2])), dy = Math.max(0, Math.max(t[1] - y, y - t[3]));
                    clear = Math.min(clear, (float) Math.hypot(dx, dy));
                }
                for (int k = 0; k < cards.size(); k++) {
                    class_2487 d = cards.method_10602(k);
                    float w = d.method_10583("w") / 2, h = d.method_10583("h") / 2;
                    float ax = Math.abs(x - d.method_10583("x")), ay = Math.abs(y - d.method_10583("y"));
                    if (ax <= w && ay <= h) clear = Math.min(clear, Math.min(w - ax, h - ay) - 0.5f);
                }
                c.method_10548("r", Math.max(0, clear - 2f));
            }
            int[] rects = new int[texts.size() * 4];
            for (int i = 0; i < texts.size(); i++)
                for (int k = 0; k < 4; k++) rects[i * 4 + k] = Math.round(texts.get(i)[k] * 4);
            class_2487 n = new class_2487();
            n.method_10569("theme", theme);
            n.method_10548("split", split);
            n.method_10569("tab", tab);
            n.method_10566("texts", new class_2495(rects));
            n.method_10566("cards", cards);
            n.method_10566("chips", chips);
            n.method_10566("bars", bars);
            n.method_10566("tubes", tubes);
            n.method_10566("icons", icons);
            n.method_10566("rings", rings);
            n.method_10566("dots", dots);
            n.method_10566("hits", hits);
            n.method_10566("beams", beams);
            n.method_10566("reel", reel);
            stack.method_7948().method_10566(NBT, n);
            return stack;
        }
    }
}
