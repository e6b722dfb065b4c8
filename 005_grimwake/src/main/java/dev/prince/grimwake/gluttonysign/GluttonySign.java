/*
 * Builds a floating sign page inside a world menu. The layout helpers measure, wrap and shrink
 * captions against widths in panel pixels, and text() and boxes() then turn panel coordinates into
 * menu-space text components and click buttons. Sign gathers drawing primitives (cards, chips,
 * bars, tubes, icons, rings, dots, beams, plates, hit rects and text footprints) into NBT lists as
 * callers lay out a page. Its build() packs them under the NBT key into a stack of the page item,
 * and bar() draws the shared tab and nav strip either through a Sign or straight onto the menu.
 * initialize() must run before build(), because build() makes its stack from the item that
 * initialize() sets. While recordTexts or recordHits is non-null, each text and click-box
 * placement is also logged as a pipe-separated string.
 */
package dev.prince.grimwake.gluttonysign;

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
import net.minecraft.class_3222;
import net.minecraft.class_7923;

/**
 * The Gluttony sign page: lays out text, click boxes and panel primitives in
 * the sign's leaning frame, and encodes the primitives into an item stack's NBT
 * for the client to draw.
 */
public final class GluttonySign {
    /**
     * Id that initialize() looks up or registers; build() stamps its stacks with the item found
     * under it.
     */
    public static final class_2960 ITEM_ID = new class_2960("grimwake_reborn", "gluttony_sign_page");

    /**
     * Null until initialize() runs; build() and item() read it without checking.
     */
    private static class_1792 item;

    public static void initialize() {
        // Repeat calls return here, so initialize() can be called more than once.
        if (item != null) return;
        // If the registry already holds ITEM_ID, that entry is reused; otherwise a new item is
        // registered under the id. This keeps the same id from being registered twice.
        item = class_7923.field_41178.method_10250(ITEM_ID)
                ? class_7923.field_41178.method_10223(ITEM_ID)
                : class_2378.method_10230(
                        class_7923.field_41178,
                        ITEM_ID,
                        new class_1792(new class_1792.class_1793().method_7889(1))
                );
    }

    /**
     * Returns null if initialize() has not run yet.
     */
    public static class_1792 item() {
        return item;
    }

    private GluttonySign() {}

    /**
     * Key under which build() stores the whole page compound in the stack's NBT.
     */
    public static final String NBT = "gl_sign";
    /**
     * Panel size in pixels; menuX maps the width W onto 4.4 menu units, so one pixel is about
     * 0.00917 units on both axes.
     */
    public static final float W = 480f;
    public static final float H = 292f;
    /**
     * Bottom y of seam(); it sits 80 pixels above the panel's bottom edge H.
     */
    public static final float DECK_H = 212f;
    public static final float LEAN = 0f;
    /**
     * chip() shifts a chip's top edge right by this amount, so at mid-height the outline sits 3
     * pixels right; the "+ 3" offsets in hitChip() and chip labels follow from this.
     */
    public static final float CHIP_LEAN = 6f;

    //  Vertical offset of the sign's centre, in menu units.
    public static final double SIGN_Y = -0.3;

    public static final double SIGN_Z = 0.12;

    /**
     * Depth given to every text component that text() places.
     */
    public static final double TEXT_Z = 0.10;

    /**
     * Used as the button depth only when boxes() applies no pull (k equals 1).
     */
    public static final double HIT_Z  = 0.07;  // depth of the click boxes
    /**
     * When the eye is far in front of the face, click boxes are pulled toward
     * the eye along its ray to this distance.
     */
    public static final double HIT_REACH = 1.90;

    /** Depth of the visible face, measured from the eye when pulling click boxes. */
    public static final double VISUAL_Z = 0.11;
    /**
     * Parallel to TAB_IDS by index; bar() builds label keys "label-" + id and button keys
     * "button-" + id from the ids.
     */
    public static final String[] TABS = { "ABILITIES", "STOMACH", "CRAVINGS", "GORGE" };
    public static final String[] TAB_IDS = { "abilities", "stomach", "cravings", "gorge" };

    /**
     * Tab indexes matching positions in TABS; bar() compares them with its lit argument.
     */
    public static final int ABILITIES = 0;
    public static final int STOMACH = 1;
    public static final int CRAVINGS = 2;
    public static final int GORGE = 3;
    public static final int START = -1;
    /**
     * bar() treats lit == 4, this value, as the case where the stash nav button becomes "back".
     */
    public static final int TABLE = 4;

    //  The nav row's cell x-bounds: message, close, stash, theme-prev, theme
    //  name, theme-next. Captions and hitboxes both read this.
    public static final float[][] NAV = {
            { 8, 232 }, { 240, 300 }, { 308, 360 }, { 368, 390 }, { 390, 450 }, { 450, 472 } };
    /**
     * Parallel to NAV; the two empty ids (message and theme name) get text but no click box.
     */
    public static final String[] NAV_IDS = { "", "close", "stash", "theme-prev", "", "theme-next" };

    /**
     * Indexes into NAV that bar() uses to pick the message layout, the close colour and the fitted
     * theme-name scale.
     */
    public static final int NAV_MESSAGE = 0;
    public static final int NAV_CLOSE = 1;
    public static final int NAV_THEME = 4;

    /**
     * Smallest scale fit() and layout() shrink to, unless the requested scale is already smaller.
     */
    public static final float MIN_TEXT = 0.23f;

    /**
     * Null gives "". Locale.ROOT keeps the result the same under every default locale.
     */
    public static String upper(String s) { return s == null ? "" : s.toUpperCase(java.util.Locale.ROOT); }

    //  Recording mode: when non-null, text and hit placements are recorded here.
    static List<String> recordTexts;

    /**
     * Each entry has the form key|clickId|hover|lx0|y0|lx1|y1; a null hover is logged as empty.
     */
    static List<String> recordHits;

    //  The eye relative to the menu anchor, in the menu's frame: {across, up, ahead}.
    static double[] eye(WorldMenu menu) {
        // d is the eye minus the anchor. across is the horizontal dot product with right, and
        // ahead is a horizontal cross product. With right = (1,0,0) and d = (0,0,2), across is 0
        // and ahead is -2, so the side facing the viewer gives a negative ahead.
        class_243 d = menu.owner().method_33571().method_1020(menu.anchor());
        class_243 r = menu.right();
        return new double[] {
                d.field_1352 * r.field_1352 + d.field_1350 * r.field_1350,
                d.field_1351,
                d.field_1352 * r.field_1350 - d.field_1350 * r.field_1352
        };
    }
    //  Click targets wider than this are split into several buttons rather
    //  than one wide slab.
    public static final float MAX_HIT_WIDTH = 0.24f;

    /**
     * Written as "shape" by build(); Sign starts on SHAPE_BOARD.
     */
    public static final int SHAPE_BOARD = 0;
    public static final int SHAPE_ARCH = 1;
    public static final float ARCH_CX = 240f;
    public static final float ARCH_CY = 208f;
    public static final float ARCH_R = 190f;
    public static final float ARCH_TAB_X0 = 212f;
    public static final float ARCH_TAB_X1 = 268f;
    public static final float ARCH_TAB_TOP = 0f;
    public static final float ARCH_HOLE_X = 240f;
    public static final float ARCH_HOLE_Y = 10.5f;
    public static final float ARCH_HOLE_R = 5.5f;
    //  Palette colour codes; LITERAL marks a raw RGB value (see rgb()).
    public static final int DECK_A = 0;
    public static final int DECK_B = 1;
    public static final int SEAM = 2;
    public static final int T1 = 3;
    public static final int T2 = 4;
    public static final int T3 = 5;
    public static final int TITLE = 6;
    public static final int WINDOW = 7;
    public static final int ACCENT = 8;
    public static final int RED = 9;
    public static final int INK = 10;
    public static final int GREY = 11;
    public static final int LITERAL = 0x1000000;

    /**
     * Keeps only the low 24 bits and sets bit 24; for example rgb(0xFF123456) gives 0x1123456.
     */
    public static int rgb(int rgb) { return LITERAL | (rgb & 0xFFFFFF); }
    //  Hit-rect kinds.
    public static final int K_CARD = 1;
    public static final int K_CHIP = 2;
    public static final int K_REEL = 3;
    public static final int K_TAB = 4;
    public static final int K_NAV = 5;
    public static final int K_PLATE = 6;
    public static final int K_DISH = 7;
    public static final int HALF = 256;
    //  Primitive flags.
    public static final int SEL = 1;

    public static final int DIM = 2;

    public static final int BACK = 4;
    public static final int MONITOR = 8;
    public static final int LIT = 16;
    public static final int DASH = 32;
    public static final int CLOSED = 64;
    public static final int SHEAR = 128;

    //  Leaning-frame x of a panel x at panel height y.
    public static float lean(float x, float y) { return GluttonySlots.leanX(x, y); }

    /**
     * Maps panel x 0..480 onto -2.2..2.2; for example x = 240 gives 0 and x = 0 gives -2.2.
     */
    static double menuX(float leanedX) {
        return (leanedX / W - 0.5) * 4.4f;
    }

    /**
     * Panel y grows downward, menu y upward, at the same per-pixel scale as x. y = 0 gives about
     * 1.038, y = 146 gives SIGN_Y (-0.3), and y = 292 gives about -1.638.
     */
    static double menuY(float y) {
        return SIGN_Y + (0.5 - y / H) * (4.4f * H / W);
    }
    /** A four-point seam line from the top edge down to the deck floor. */
    public static float[] seam(float x) {
        // Points are x,y pairs: (x,0), (x-34,98), (x-6,108), (x-48,DECK_H).
        return new float[]{ x, 0, x - 34, 98, x - 6, 108, x - 48, DECK_H };
    }

    /** A parallelogram chip outline, its top edge shifted right by CHIP_LEAN. */
    public static float[] chip(float x0, float y0, float x1, float y1) {
        // Corners run top-left, top-right, bottom-right, bottom-left as x,y pairs.
        return new float[]{ x0 + CHIP_LEAN, y0, x1 + CHIP_LEAN, y0, x1, y1, x0, y1 };
    }
    //  The tab row's cell x-bounds.
    public static float tabX0(int g) { return 8 + g * 117f; }
    /**
     * Cells are 109 wide on a 117 pitch: 8..117, 125..234, 242..351, 359..468 for g = 0..3.
     */
    public static float tabX1(int g) { return tabX0(g) + 109f; }

    //  Approximate glyph advances, in font pixels.
    private static int advance(char c) {
        // Unlisted characters fall to the default; '·' (U+00B7) lies below 0x2000 and is listed
        // with width 2.
        return switch (c) {
            case '!', '\'', ',', '.', ':', ';', 'i', '|', '·' -> 2;
            case ' ', '"', '(', ')', '*', 'I', '[', ']', 't' -> 4;
            case '<', '>', 'f', 'k', '{', '}' -> 5;
            case '@', '~' -> 7;
            case '`', 'l' -> 3;
            // Characters from U+2000 upward, such as the ◀ and ▶ nav arrows, count as 9.
            default -> c >= 0x2000 ? 9 : 6;
        };
    }

    /** The rendered width a string takes, at scale s. */
    public static float width(String s, float scale) {
        int px = 0;
        for (int i = 0; i < s.length(); i++) px += advance(s.charAt(i));
        // A font pixel is 0.025 menu units at scale 1, converted to panel pixels (about 2.727 per
        // font pixel per unit scale). "ABC" is 18 font pixels, so at scale 0.27 it is about 13.25
        // panel pixels. Newlines count as ordinary characters here.
        return px * 0.025f * scale * W / 4.4f;
    }

    /** Scale a caption down so it fits, floored at MIN_TEXT (or the given
     *  scale when that is smaller). */
    public static float fit(String s, float maxWidth, float scale) {
        float w = width(s, scale);
        // The w <= 0 test keeps an empty string from reaching the division.
        if (w <= maxWidth || w <= 0) return scale;
        // Example: w = 100, maxWidth = 80, scale = 0.3 gives 0.24. With maxWidth = 50 the ratio
        // 0.15 is floored to 0.23, so the caption may still overflow. A scale of 0.2 is returned
        // unchanged rather than raised.
        return Math.max(Math.min(scale, MIN_TEXT), scale * maxWidth / w);
    }

    /** Returns {displayed, scale}: wraps and shrinks before truncating. */
    public static Object[] layout(String s, float maxWidth, float scale, int lines) {
        // Text that fits on one line at the given scale comes back unchanged.
        if (width(s, scale) <= maxWidth) return new Object[] { s, scale };
        // Steps down by 0.01 from scale to the floor; the 1e-4 slack lets float drift still reach
        // the floor step. When scale is below MIN_TEXT only one pass runs.
        for (float k = scale; k >= Math.min(scale, MIN_TEXT) - 1e-4f; k -= 0.01f) {
            String w = wrap(s, maxWidth, k, lines);
            // A candidate is taken only if nothing was cut and every line fits. A single word
            // wider than maxWidth can fail this at every scale.
            boolean ok = !w.endsWith("...");
            for (String line : w.split("\n")) if (width(line, k) > maxWidth) ok = false;
            if (ok) return new Object[] { w, k };
        }
        // No scale fitted, so the lines wrapped at the floor scale are trimmed one by one.
        float k = Math.min(scale, MIN_TEXT);
        java.util.ArrayList<String> cut = new java.util.ArrayList<>();
        for (String line : wrap(s, maxWidth, k, lines).split("\n")) {
            // Each pass drops one character plus an existing "..." (four characters) or just one
            // character the first time, then appends "...", until the line fits or is one
            // character long.
            while (line.length() > 1 && width(line, k) > maxWidth)
                line = line.substring(0, line.length() - (line.endsWith("...") ? 4 : 1)) + "...";
            cut.add(line);
        }
        return new Object[] { String.join("\n", cut), k };
    }

    /** Height of one text line at the given scale. */
    public static float lineHeight(float scale) {
        // One line is 0.25 menu units at scale 1, about 27.27 panel pixels; at 0.24 that is about
        // 6.55.
        return 0.25f * scale * W / 4.4f;
    }

    /** The inset of a card's rim. */
    public static float rimInset(float w, float h) {
        // Example: w = 60, h = 40 gives 40 × 0.102 + 2 = 6.08.
        return Math.min(w, h) * 0.06f * 1.7f + 2f;
    }
    /** The range a card's caption measures against: the width minus both rims. */
    public static float cardRoom(float w, float h) {
        // With the numbers above, 60 - 2 × 6.08 = 47.84.
        return w - 2f * rimInset(w, h);
    }

    /** A caption placed beside an icon: from `iconRight` to the card's right
     *  rim. Returns {centre x, room}. */
    public static float[] beside(float lx, float w, float h, float iconRight) {
        // Example: lx = 100, w = 60, h = 40, iconRight = 85 gives left 87 and right 123.92, so the
        // centre is 105.46 and the room is 36.92.
        float left = iconRight + 2f;
        float right = lx + w / 2 - rimInset(w, h);
        return new float[] { (left + right) / 2, right - left };
    }
    /** Word-wraps to at most {@code lines} lines; when cut, the last line ends
     *  in "...". */
    public static String wrap(String s, float maxWidth, float scale, int lines) {
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Runs of spaces split words, and trim() drops outer spaces; an empty string yields one
        // empty word, which is skipped, so the result is "".
        for (String word : s.trim().split(" +")) {
            if (word.isEmpty()) continue;
            String next = line.length() == 0 ? word : line + " " + word;
            // A word that starts a line is taken even if it is wider than maxWidth, so lines can
            // overflow.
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
        // Cutting reads index lines - 1, so lines must be at least 1 once the text needs more
        // lines than allowed.
        if (out.size() > lines) {
            java.util.ArrayList<String> kept = new java.util.ArrayList<>(out.subList(0, lines));
            String last = kept.get(lines - 1);
            // Trims the last kept line until the line plus "..." fits, or until one character is
            // left.
            while (last.length() > 1 && width(last + "...", scale) > maxWidth)
                last = last.substring(0, last.length() - 1);
            kept.set(lines - 1, last + "...");
            out = kept;
        }
        return String.join("\n", out);
    }

    static void text(WorldMenu menu, String key, String value, float leanedX, float y, float scale, int color) {
        // Blank values are never recorded. Entries have the form
        // key|x|y|scale|lineCount|widestLineWidth.
        if (recordTexts != null && !value.isBlank()) {
            //  width from the widest line, height from the line count
            float w = 0;
            int lines = 1;
            for (String line : value.split("\n", -1)) w = Math.max(w, width(line, scale));
            // The line count is one more than the number of newlines.
            for (int i = 0; i < value.length(); i++) if (value.charAt(i) == '\n') lines++;
            recordTexts.add(key + "|" + leanedX + "|" + y + "|" + scale + "|" + lines + "|" + w);
        }
        double my = menuY(y);
        // The component is coloured with the given int, centred at the mapped x and y at TEXT_Z,
        // with no background, a wide line width, no spin and fixed light 15.
        menu.text(key, class_2561.method_43470(value)
                        .method_27694(s -> s.method_36139(color)),
                        menuX(leanedX), my, TEXT_Z,
                scale).background(0).lineWidth(1000).align("center").spin(0f).light(15);
        // Called after the component is placed, with x 0.0 and the same menu y, scale and value.
        GluttonyPageText.attach(menu, key, 0.0, my, scale, value);
    }

    static void boxes(WorldMenu menu, String key, String clickId, float lx0, float y0, float lx1, float y1, String hover) {
        // The hit is logged in panel coordinates before any conversion or splitting.
        if (recordHits != null) recordHits.add(key + "|" + clickId + "|"
                + (hover == null ? "" : hover) + "|" + lx0 + "|" + y0 + "|" + lx1 + "|" + y1);
        // top is above bottom in menu space because menuY flips the panel's downward y.
        double left = menuX(lx0), right = menuX(lx1), top = menuY(y0), bottom = menuY(y1);
        float width = (float) (right - left), height = (float) (top - bottom);
        //  One button per MAX_HIT_WIDTH chunk, never one stretched box.
        int count = Math.max(1, (int) Math.ceil(width / MAX_HIT_WIDTH - 1e-4));
        float chunk = width / count;
        double[] e = eye(menu);
        // Distance from the eye to the visible face along the ahead axis. With ahead = -2 from
        // eye(), this is 0.11 + 2 = 2.11.
        double ahead = VISUAL_Z - e[2];
        //  A far eye pulls the buttons toward it along its ray, to HIT_REACH.
        double k = ahead > 0.3 ? Math.min(1.0, HIT_REACH / ahead) : 1.0;
        class_243 r = menu.right();
        // Equals 1 when right lies along an axis. A unit right vector at 45 degrees gives about
        // 1.414, and each button's width is divided by it.
        double turn = Math.max(1.0, Math.abs(r.field_1352) + Math.abs(r.field_1350));
        for (int part = 0; part < count; part++) {
            double cx = left + chunk * (part + 0.5), cy = (top + bottom) / 2;
            // The first piece keeps the bare key and later pieces get "-hit-N". Centre and size
            // are scaled about the eye by k, so from the eye each box covers the same area. The
            // pulled depth is the same blend applied to VISUAL_Z.
            Button button = menu.button(part == 0 ? key : key + "-hit-" + part, clickId,
                    e[0] + (cx - e[0]) * k, e[1] + (cy - e[1]) * k,
                    k < 1 ? e[2] + ahead * k : HIT_Z, (float) (chunk * k / turn), (float) (height * k));
            if (hover != null) button.hover(hover);
        }
    }

    /** The shared bottom strip: tabs (filled = lit) + nav row. */
    static void bar(WorldMenu menu, Sign sign, int lit, String message, GluttonySignStyle.Palette palette, String themeName) {
        // Both rows are {top, bottom} pairs; labels sit at their midpoints.
        float[] tabs = GluttonySlots.TAB_ROW;
        float[] nav = NAV_ROW();
        float tabY = (tabs[0] + tabs[1]) / 2, navY = (nav[0] + nav[1]) / 2;
        for (int g = 0; g < TABS.length; g++) {
            float x0 = tabX0(g), x1 = tabX1(g);
            String id = TAB_IDS[g];
            String label = "label-" + id;
            // Fitted to the cell width less 20, starting at 0.27.
            float scale = fit(TABS[g], x1 - x0 - 20f, 0.27f);
            // The label sits 10 pixels right of the cell centre before leaning: 3 for the chip's
            // mid-height shift plus 7 more.
            text(menu, sign, label, TABS[g], lean((x0 + x1) / 2 + 3 + 7, tabY), tabY,
                    scale, g == lit ? palette.onLit() : palette.tab());
            // The lit tab gets only its label, so clicking it does nothing.
            if (g != lit) hitChip(menu, sign, "button-" + id, id, x0, tabs[0], x1, tabs[1], label, K_TAB, g);
        }
        for (int i = 0; i < NAV.length; i++) {
            float[] x = NAV[i];
            String id = NAV_IDS[i];
            // Text room is the cell width minus 8; for the message cell that is 216.
            float cx = lean((x[0] + x[1]) / 2 + 3, navY), room = x[1] - x[0] - 8;
            if (i == NAV_MESSAGE) {
                String m = message == null ? "" : message.trim();
                // Up to two lines at 0.24 first.
                Object[] f = GluttonySign.layout(m, room, 0.24f, 2);
                if (((String) f[0]).endsWith("...")) {
                    //  Two lines were not enough: try three at the smaller scale.
                    f = GluttonySign.layout(m, room, 0.23f, 3);
                }
                // An empty message is drawn as " " so the bar-message key is still placed while
                // blank text gets no footprint or record.
                text(menu, sign, "bar-message", m.isEmpty() ? " " : (String) f[0], cx, navY,
                        (Float) f[1], palette.soft());
            } else {
                // On the TABLE view the stash cell becomes a "back" button, with matching label
                // and keys.
                if (lit == 4 && id.equals("stash")) id = "back";
                String label = id.isEmpty() ? upper(themeName)
                        : id.equals("theme-prev") ? "◀" : id.equals("theme-next") ? "▶" : upper(id);
                String key = id.isEmpty() ? "label-theme" : "label-" + id;
                // The theme name is fitted to its room plus 4; every other nav label uses a fixed
                // 0.30.
                text(menu, sign, key, label, cx, navY, i == NAV_THEME ? fit(label, room + 4, 0.24f) : 0.30f,
                        i == NAV_CLOSE ? palette.close() : i == NAV_THEME ? palette.themeName() : palette.chip());
                // The hit index is the NAV position i, not a chip index.
                if (!id.isEmpty()) hitChip(menu, sign, "button-" + id, id, x[0], nav[0], x[1], nav[1], key, K_NAV, i);
            }
        }
    }

    /** Place text through the sign when present, else draw the component directly. */
    static void text(WorldMenu menu, Sign sign, String key, String value, float leanedX, float y, float scale, int color) {
        // A Sign also records the text footprint that build() uses for icon clearance; without
        // one, only the menu component is placed.
        if (sign != null) sign.text(key, value, leanedX, y, scale, color);
        else text(menu, key, value, leanedX, y, scale, color);
    }

    public static float[] NAV_ROW() {
        return GluttonySlots.NAV_ROW;
    }

    static void hitChip(WorldMenu menu, Sign sign, String key, String clickId, float x0, float y0, float x1, float y1, String hover, int kind, int index) {
        // Leaning at mid-height with +3 lines the click box up with the chip outline's centre.
        float mid = (y0 + y1) / 2;
        float lx0 = lean(x0 + 3, mid), lx1 = lean(x1 + 3, mid);
        boxes(menu, key, clickId, lx0, y0, lx1, y1, hover);
        // With no Sign only the world buttons exist and no hit rect goes onto the page.
        if (sign != null) sign.hitRect(lx0, y0, lx1, y1, kind, index);
    }

    /**
     * The sign composer: collects panel primitives in the menu's own pixels
     * and leaning frame, and encodes them into the sign page stack.
     */
    public static final class Sign {
        public final WorldMenu menu;
        public final int theme;
        public final int[] neon;
        public final GluttonySignStyle.Palette palette;
        /**
         * Each list becomes one NBT list in build(). Methods that return an int give the entry's
         * position here, which hitCard and hitChip later use to read it back.
         */
        private final class_2499 cards = new class_2499();
        private final class_2499 chips = new class_2499();
        private final class_2499 bars = new class_2499();
        private final class_2499 tubes = new class_2499();
        private final class_2499 icons = new class_2499();
        private final class_2499 rings = new class_2499();
        private final class_2499 dots = new class_2499();
        private final class_2499 hits = new class_2499();
        private final class_2499 beams = new class_2499();
        /**
         * Text footprints {left, top, right, bottom} in panel pixels, filled by text(); build()
         * reads them for icon radii and ships them in quarter pixels.
         */
        private final java.util.List<float[]> texts = new java.util.ArrayList<>();
        /**
         * Both -1 until split() or tab() sets them; build() always writes them.
         */
        private float split = -1;
        private int tab = -1;
        private int shape = SHAPE_BOARD;
        /**
         * Filled by reel(); build() fills an empty reel if reel() was never called.
         */
        private final class_2487 reel = new class_2487();
        /**
         * Read from the owner's world when the Sign is made and returned by now().
         */
        private final long now;
        private final class_2499 plates = new class_2499();
        /**
         * Both start as empty defaults, so build() always has a body and a table to write.
         */
        private class_2487 body = noBody();
        private class_2487 table = noTable();
        private boolean flat;

        /**
         * Null resets the table to the empty default.
         */
        public void table(class_2487 data) { table = data == null ? noTable() : data; }

        public Sign flat() { flat = true; return this; }

        /**
         * Default table: "on" false and empty "items" and "prev" lists.
         */
        private static class_2487 noTable() {
            class_2487 t = new class_2487();
            t.method_10556("on", false);
            t.method_10566("items", new class_2499());
            t.method_10566("prev", new class_2499());
            return t;
        }

        /**
         * Default body: only an empty int array under "u".
         */
        private static class_2487 noBody() {
            class_2487 b = new class_2487();
            b.method_10539("u", new int[0]);
            return b;
        }

        public Sign split(float topX) { split = topX; return this; }

        public Sign tab(int lit) { tab = lit; return this; }

        public Sign shape(int s) { shape = s; return this; }

        /**
         * Returns this plate's position in the plates list.
         */
        public int plate(float lx, float cy, float r, int code, int flags) {
            class_2487 c = new class_2487();
            c.method_10548("x", lx); c.method_10548("y", cy); c.method_10548("r", r);
            c.method_10569("c", code); c.method_10569("f", flags);
            plates.add(c);
            return plates.size() - 1;
        }

        /** The owner's body figure, carried with the owner's player head. */
        public void body(float lx, float feetY, float h, class_3222 owner) {
            class_2487 c = new class_2487();
            c.method_10548("x", lx); c.method_10548("y", feetY); c.method_10548("h", h);
            // Stores the owner's id under "u" and a head stack under "i" whose SkullOwner tag is
            // the owner's profile name. Each call replaces the previous body.
            c.method_25927("u", owner.method_5667());
            class_1799 head = new class_1799(class_1802.field_8575);
            head.method_7948().method_10582("SkullOwner", owner.method_7334().getName());
            c.method_10566("i", head.method_7953(new class_2487()));
            body = c;
        }

        public Sign(WorldMenu menu) {
            this.menu = menu;
            // Theme, palette and neon are fixed at construction; later theme changes need a new
            // Sign.
            this.theme = GluttonySignMenu.theme(menu.owner());
            this.palette = GluttonySignStyle.palette(theme);
            this.neon = palette.neon();
            this.now = menu.owner().method_37908().method_8510();
        }

        public long now() { return now; }

        public int ink() { return palette.ink(); }

        public int faint() { return palette.faint(); }

        public int soft() { return palette.soft(); }

        public int white() { return palette.white(); }
        /** Out-of-range codes fall to ink. */
        public int word(int code) {
            // Example: with five word colours, code 5 or -1 gives ink.
            return (code >= 0 && code < palette.words().length) ? palette.words()[code] : palette.ink();
        }

        public float lean(float x, float y) {
            return GluttonySign.lean(x, y);
        }

        /**
         * The menu component is placed first; blank values stop here so they leave no footprint.
         */
        public void text(String key, String value, float lx, float y, float scale, int color) {
            GluttonySign.text(menu, key, value, lx, y, scale, color);
            if (value.isBlank()) return;
            float w = 0;
            int lines = 1;
            for (String line : value.split("\n", -1)) w = Math.max(w, GluttonySign.width(line, scale));
            for (int i = 0; i < value.length(); i++) if (value.charAt(i) == '\n') lines++;
            float h = lines * GluttonySign.lineHeight(scale);
            // The footprint is centred on (lx, y). For "AB\nC" at scale 0.3 it is about 9.82 wide
            // (the wider line) and 16.36 tall (two lines of 8.18).
            texts.add(new float[] { lx - w / 2, y - h / 2, lx + w / 2, y + h / 2 });
        }
        /** {@code text} with the lean applied to x. */
        public void textD(String key, String value, float x, float y, float scale, int color)

        {

            // Leans x at the text's own y before placing it.
            text(key, value, lean(x, y), y, scale, color);
        }

        /** Text laid out to fit {@code maxWidth} in at most {@code lines} lines. */
        public void textFit(String key, String value, float lx, float y, float maxWidth,
                float scale, int lines, int color) {
            // The scale may drop and the text may gain newlines or "...".
            Object[] f = GluttonySign.layout(value, maxWidth, scale, lines);
            text(key, (String) f[0], lx, y, (Float) f[1], color);
        }

        public void textFitD(String key, String value, float x, float y, float maxWidth, float scale,
                int lines, int color) {
            textFit(key, value, lean(x, y), y, maxWidth, scale, lines, color);
        }

        /** A laid-out text block whose top edge sits at {@code top}. */
        public void textTop(String key, String value, float lx, float top, float maxWidth, float scale,
                int lines, int color) {
            Object[] f = GluttonySign.layout(value, maxWidth, scale, lines);
            String t = (String) f[0];
            float k = (Float) f[1];
            int n = 1;
            for (int i = 0; i < t.length(); i++) if (t.charAt(i) == '\n') n++;
            // The block's centre is half its height below top. Two lines at scale 0.24 are about
            // 13.1 tall, so the centre sits about 6.55 below top.
            text(key, t, lx, top + n * GluttonySign.lineHeight(k) / 2, k, color);
        }

        public void header(String key, String value, float cx, float y, float scale, int color, float x0, float x1, int code) {
            // The caption is fitted to the beam's width x0..x1 and drawn at the same y as the
            // beam.
            textD(key, value, cx, y, fit(value, x1 - x0, scale), color);
            beam(x0, x1, y, code);
        }
        /** A beam across x0..x1 at height y. */
        public void beam(float x0, float x1, float y, int code) {
            // x0 and x1 are stored as given, with no lean applied.
            class_2487 b = new class_2487();
            b.method_10548("x0", x0); b.method_10548("x1", x1); b.method_10548("y", y); b.method_10569("c", code);
            beams.add(b);
        }
        /**
         * x and y are the card's centre and w, h its full size; returns the card's position for
         * hitCard.
         */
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

        public void icon(class_1799 stack, float lx, float cy, float size, boolean dim, boolean main) {
            // Null or empty stacks add nothing; creature() relies on the list size to tell.
            if (stack == null || stack.method_7960()) return;
            class_2487 c = new class_2487();
            c.method_10548("x", lx); c.method_10548("y", cy); c.method_10548("s", size);
            c.method_10556("d", dim);
            c.method_10556("m", main);
            // The stack is stored with count 1 via method_46651(1).
            c.method_10566("i", stack.method_46651(1).method_7953(new class_2487()));
            icons.add(c);
        }

        public void icon(class_1792 item, float lx, float cy, float size, boolean dim) {
            // A null item is skipped.
            if (item != null) icon(new class_1799(item), lx, cy, size, dim);
        }

        /** A main icon: build() gives it a radius clear of text and card rims. */
        public void mainIcon(class_1799 stack, float lx, float cy, float size, boolean dim) {
            icon(stack, lx, cy, size, dim, true);
        }

        /** An icon tagged with an entity id, drawn from the fallback stack when
         *  one is given. */
        public void creature(String entityId, class_1799 fallback, float lx, float cy,
                float size, boolean dim, boolean main) {
            // The icons size before the call lets the entity tag go onto the entry just added.
            int before = icons.size();
            // A null or empty fallback is replaced by a fixed default item.
            icon(fallback == null || fallback.method_7960() ? new class_1799(class_1802.field_8511) : fallback,
                    lx, cy, size, dim, main);
            if (icons.size() > before && entityId != null && !entityId.isEmpty())
                icons.method_10602(icons.size() - 1).method_10582("e", entityId);
        }

        public void mainIcon(class_1792 item, float lx, float cy, float size, boolean dim) {
            if (item != null) icon(new class_1799(item), lx, cy, size, dim, true);
        }

        /**
         * Corners are stored as given (lean already applied by the caller); returns the chip's
         * position for hitChip.
         */
        public int chip(float x0, float y0, float x1, float y1, int code, int flags) {
            class_2487 c = new class_2487();
            c.method_10548("x0", x0); c.method_10548("y0", y0);
            c.method_10548("x1", x1); c.method_10548("y1", y1);
            c.method_10569("c", code); c.method_10569("f", flags);
            chips.add(c);
            return chips.size() - 1;
        }

        /** A chip plus its label, fitted to the chip's width. */
        public int chip(String key, String label, float x0, float y0, float x1, float y1,
                int code, int flags, float scale) {
            // The outline is added first, so its index is returned even though the label follows.
            int index = chip(x0, y0, x1, y1, code, flags);
            float mid = (y0 + y1) / 2;
            String text = label;
            boolean lit = (flags & LIT) != 0, dim = (flags & DIM) != 0;
            // LIT takes precedence over DIM when both flags are set.
            int color = lit ? palette.onLit() : dim ? palette.chipDim() : palette.chip();
            text(key, text, lean((x0 + x1) / 2 + 3, mid), mid,
                    fit(text, x1 - x0 - 6f, scale), color);
            return index;
        }

        public void bar(float lx0, float cy, float w, float h, float fill, int code, int notches, int flags) {
            // The short form sends end 0 and duration 0.
            bar(lx0, cy, w, h, fill, code, notches, flags, 0, 0);
        }

        /** A bar with a fill clamped to 0..1 and an end tick and duration for
         *  the client. */
        public void bar(float lx0, float cy, float w, float h, float fill, int code, int notches, int flags, long end, int dur) {
            class_2487 c = new class_2487();
            c.method_10548("x", lx0); c.method_10548("y", cy); c.method_10548("w", w); c.method_10548("h", h);
            // Out-of-range fills are clamped: 1.4 becomes 1 and -0.2 becomes 0.
            c.method_10548("v", Math.max(0, Math.min(1, fill)));
            c.method_10569("c", code); c.method_10569("n", notches); c.method_10569("f", flags);
            c.method_10544("e", end); c.method_10569("d", dur);
            bars.add(c);
        }

        //  Points are stored in quarter pixels.
        public void tube(float[] points, int code, int flags) {
            class_2487 c = new class_2487();
            int[] p = new int[points.length];
            // Quarter pixels keep fractions in an int array; for example 10.3 becomes round(41.2)
            // = 41.
            for (int i = 0; i < p.length; i++) p[i] = Math.round(points[i] * 4);
            c.method_10566("p", new class_2495(p));
            c.method_10569("c", code);
            c.method_10569("f", flags);
            tubes.add(c);
        }

        public void frame(float lx, float cy, float w, float h, int code, int flags) {
            // Corners run clockwise from top-left; CLOSED is ORed in so the outline joins back to
            // its start.
            tube(new float[] { lx - w / 2, cy - h / 2, lx + w / 2, cy - h / 2,
                    lx + w / 2, cy + h / 2, lx - w / 2, cy + h / 2 }, code, flags | CLOSED);
        }

        public void ring(float lx, float cy, float r, int code, long end, int dur) {
            class_2487 c = new class_2487();
            c.method_10548("x", lx); c.method_10548("y", cy); c.method_10548("r", r);
            c.method_10569("c", code);
            c.method_10544("e", end);
            // A duration of 0 or less is stored as 1.
            c.method_10569("d", Math.max(1, dur));
            rings.add(c);
        }

        public void dot(float lx, float cy, float r, int code, boolean lit) {
            class_2487 c = new class_2487();
            c.method_10548("x", lx); c.method_10548("y", cy); c.method_10548("r", r);
            c.method_10569("c", code); c.method_10556("l", lit);
            dots.add(c);
        }

        public void courseDot(float lx, float cy, float r, int code, boolean lit) {
            dot(lx, cy, r, code, lit);
            // Tags the dot just added with "s" = 1, the only difference from dot().
            dots.method_10602(dots.size() - 1).method_10569("s", 1);
        }

        /** A click box in the world plus its hit rect on the page. */
        public void hit(String key, String clickId, float lx0, float y0, float lx1, float y1,
                String hover, int kind, int index) {
            // The world buttons and the page rect use the same leaned coordinates, so their
            // positions match.
            boxes(menu, key, clickId, lx0, y0, lx1, y1, hover);
            hitRect(lx0, y0, lx1, y1, kind, index);
        }

        void hitRect(float lx0, float y0, float lx1, float y1, int kind, int index) {
            class_2487 c = new class_2487();
            c.method_10548("x0", lx0); c.method_10548("y0", y0); c.method_10548("x1", lx1); c.method_10548("y1", y1);
            c.method_10569("k", kind); c.method_10569("i", index);
            hits.add(c);
        }

        public void hitCard(String key, String clickId, int card, String hover) {
            // card must be an index returned by card(). The rect is the stored centre plus or
            // minus half the size, as K_CARD with the card's index.
            class_2487 c = cards.method_10602(card);
            float x = c.method_10583("x"), y = c.method_10583("y"), w = c.method_10583("w"), h = c.method_10583("h");
            hit(key, clickId, x - w / 2, y - h / 2, x + w / 2, y + h / 2, hover, K_CARD, card);
        }

        public void hitChip(String key, String clickId, int chip, String hover, int kind, int index) {
            // chip must be an index returned by chip(). The stored corners go through the static
            // hitChip, which adds the +3 mid-height lean.
            class_2487 c = chips.method_10602(chip);
            GluttonySign.hitChip(menu, this, key, clickId, c.method_10583("x0"), c.method_10583("y0"),
                    c.method_10583("x1"), c.method_10583("y1"), hover, kind, index);
        }

        public void hitChip(String key, String clickId, int chip, String hover) {
            // Defaults to K_CHIP with the chip's own index.
            hitChip(key, clickId, chip, hover, K_CHIP, chip);
        }

        /**
         * The reel: item stacks (empty ones replaced by a stand-in item), the
         * target index {@code to}, the start tick and a mode.
         */
        public void reel(java.util.List<class_1799> items, int to, long start, int mode) {
            class_2499 list = new class_2499();
            for (class_1799 s : items) {
                // Empty stacks become a fixed default item, so the list keeps one entry per input
                // position.
                list.add((s.method_7960() ? new class_1799(class_1802.field_8511) : s.method_46651(1))
                        .method_7953(new class_2487()));
            }

            // A later call replaces all four fields.
            reel.method_10566("i", list);
            reel.method_10569("to", to);
            reel.method_10544("t", start);
            reel.method_10569("m", mode);
        }

        public class_1799 build() {
            // Requires initialize() to have run, since the stack is made from the static item.
            class_1799 stack = new class_1799(GluttonySign.item);
            class_2487 n = new class_2487();
            //  Main icons get a radius "r": the distance clear of every text
            //  footprint and of the rim of any card they sit in.
            for (int i = 0; i < icons.size(); i++) {
                // Only icons added with main set get a radius.
                class_2487 c = icons.method_10602(i);
                if (!c.method_10577("m")) continue;
                float x = c.method_10583("x"), y = c.method_10583("y"), clear = 999;
                for (float[] t : texts) {
                    // Point-to-rectangle distance: 0 on each axis where the icon lies inside the
                    // footprint's span. Icon (100,50) against rect 110..130 × 40..60 gives dx 10,
                    // dy 0, so 10.
                    float dx = Math.max(0, Math.max(t[0] - x, x - t[2])), dy = Math.max(0, Math.max(t[1] - y, y - t[3]));
                    clear = Math.min(clear, (float) Math.hypot(dx, dy));
                }
                for (int k = 0; k < cards.size(); k++) {
                    class_2487 d = cards.method_10602(k);
                    float cx = d.method_10583("x"), cy = d.method_10583("y");
                    float w = d.method_10583("w") / 2, h = d.method_10583("h") / 2;
                    // Only cards containing the icon's centre count; the clearance is the distance
                    // to the nearest card edge less 0.5. A card centred on the icon with half
                    // sizes 20 and 15 gives 14.5.
                    if (Math.abs(x - cx) <= w && Math.abs(y - cy) <= h)
                        clear = Math.min(clear, Math.min(w - Math.abs(x - cx), h - Math.abs(y - cy)) + 2f - 2.5f);
                }
                // Takes 2 more off and floors at 0. In the example, clear 10 gives r 8; an icon
                // with no texts or cards nearby keeps 999 - 2 = 997.
                c.method_10548("r", Math.max(0, clear - 2f));
            }
            //  Text footprints, in quarter pixels.
            int[] rects = new int[texts.size() * 4];
            // Each footprint becomes four rounded quarter-pixel ints in the order left, top,
            // right, bottom.
            for (int i = 0; i < texts.size(); i++)
                for (int k = 0; k < 4; k++) rects[i * 4 + k] = Math.round(texts.get(i)[k] * 4);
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
            n.method_10569("shape", shape);
            n.method_10566("plates", plates);
            n.method_10566("body", body);
            n.method_10566("table", table);
            n.method_10556("flat", flat);
            // A reel is written even when reel() was never called, as an empty list with target 0,
            // start 0 and mode 0.
            if (!reel.method_10545("i")) reel(java.util.List.of(), 0, 0L, 0); // always ship a reel
            n.method_10566("reel", reel);
            stack.method_7948().method_10566(NBT, n);
            return stack;
        }
    }

    /**
     * Blends each 8-bit channel linearly, truncating, and drops anything above 24 bits. f = 0
     * gives a's colour and f = 1 gives b's. Red 0xFF0000 with blue 0x0000FF at 0.5 gives 0x7F007F,
     * since 127.5 truncates to 127.
     */
    static int mix(int a, int b, float f) {
        return (int) ((a >> 16 & 0xFF) + ((b >> 16 & 0xFF) - (a >> 16 & 0xFF)) * f) << 16
                | (int) ((a >> 8 & 0xFF) + ((b >> 8 & 0xFF) - (a >> 8 & 0xFF)) * f) << 8
                | (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * f);
    }
}
