package dev.prince.grimwake.cthulhu.reliquary;

import dev.prince.grimwake.OriginAbilityStorage;
import dev.prince.grimwake.cthulhu.CthulhuMenu;
import dev.prince.grimwake.worldmenu.Button;
import dev.prince.grimwake.worldmenu.WorldMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;

/**
 * The reliquary tablet: baked art layers, planted text, item icons and hit boxes laid out on a
 * world menu in the tablet's own pixel coordinates, centered on (682, 315).
 */
final class ReliquaryPage {

    private ReliquaryPage() {
    }

    // ================================================================= the frame
    // Pixel coordinates on the tablet map to menu units through K around (OX, OY).

    static final double K = 0.0048;
    static final double OX = 682.0;
    static final double OY = 315.0;
    static final double DISTANCE = 2.47;
    static final double LIFT = 0.22;
    /** Depth of each layer on the menu. */
    static final double Z_TABLET = 0.205;
    static final double Z_ART = 0.19;
    static final double Z_ITEM = 0.172;
    static final double Z_TEXT = 0.168;
    /** The plane the baked art rests on. */
    static final double VISUAL_Z = 0.19;
    /** Farthest the hit boxes stand from the eye; beyond it they are pulled toward the eye. */
    static final double HIT_REACH = 1.9;
    /** Depth of hit boxes that are not pulled toward the eye. */
    static final double HIT_Z = 0.12;
    /** Widest single hit box: wider boxes are split into side-by-side slivers of at most this width. */
    static final float MAX_HIT = 0.24f;

    /**
     * Pixel x becomes a menu offset from the tablet center. For example, px 296 gives (296 - 682)
     * * 0.0048 = -1.8528.
     */
    static double mx(double px) {
        return (px - OX) * K;
    }

    /**
     * The y axis is flipped because tablet pixels grow downward and menu y grows upward. For
     * example, py 52 gives (315 - 52) * 0.0048 = 1.2624.
     */
    static double my(double py) {
        return (OY - py) * K;
    }

    // ================================================================= the cells
    static final double[] COL = {296, 382, 468, 554, 640}; // niche centers, x
    static final double[] ROW = {188, 274, 360, 446};      // row centers, y
    static final String K_TABLET = "rq-tablet";

    // palette colors (RGB)
    static final int GOLD = 0xD9B35A;
    static final int GOLD_LIGHT = 0xE5CC92;
    static final int MUTED = 0x6F8C9C;
    static final int AQUA = 0x55FFFF;
    static final int ENCH = 0xA8A8A8;
    static final int PURPLE = 0xB08CFF;
    static final int CORAL = 0xFF7A60;
    static final int ON_LIT = 0x04121A;
    static final int WHITE = 0xF0FAFF;

    /** Pixel advance of one glyph in the menu font. */
    static int advance(char c) {
        return switch (c) {
            case ' ' -> 4;
            case '!', '\'', '.', ',', ':', ';', '\u00B7', '|' -> 2;
            case 'f', 'k', '{', '}', '<', '>' -> 5;
            case 'I', 't', '"', '(', ')', '*', '[', ']' -> 4;
            // 'i' advances 2; '`' and 'l' advance 3.
            case '`', 'l', 'i' -> c == 'i' ? 2 : 3;
            case '@', '~' -> 7;
            // Characters at U+2000 and above, including the arrow glyphs, advance 9. Everything
            // else not listed advances 6.
            default -> c >= 0x2000 ? 9 : 6;
        };
    }

    static int advance(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += advance(s.charAt(i));
        }
        return w;
    }

    /** Text scale for glyph size k in tablet pixels. */
    static float scale(double k) {
        // Uses the same 0.0048 as K, so text size follows the pixel-to-menu mapping. For example,
        // k = 4 gives 0.384.
        return (float) (0.0048 * k / 2.0 / 0.025);
    }

    /** Width of a string in tablet pixels at glyph size k. */
    static double width(String s, double k) {
        // Each advance unit is k/2 pixels wide. For example, "RELICS " advances 38 units, which at
        // k = 4 is 76 px.
        return advance(s) * k / 2.0;
    }

    /** One text run at a tablet pixel position; align 0 = left, 1 = center, 2 = right. */
    static void word(WorldMenu m, String key, class_2561 text, String plain,
                     double xPx, double topPx, double k, int align) {
        double w = width(plain, k);
        // Text is always drawn centered, so left and right alignment are converted into a center x
        // first.
        double cx = align == 0 ? xPx + w / 2 : align == 2 ? xPx - w / 2 : xPx;
        // The text anchor sits 5·k pixels below topPx, which is 15 px at k = 3.
        m.text(key, text, mx(cx), my(topPx + 10 * k / 2), Z_TEXT, scale(k))
                .background(0).lineWidth(4000).align("center").spin(0f).light(15);
    }

    static void word(WorldMenu m, String key, String s, double xPx, double topPx, double k,
                     int rgb, int align) {
        word(m, key, class_2561.method_43470(s).method_27694(st -> st.method_36139(rgb)),
                s, xPx, topPx, k, align);
    }

    /** Glyph size shrunk until the string fits maxPx, never below 2.5. */
    static double fit(String s, double maxPx, double k) {
        double w = width(s, k);
        // Shrinking is proportional to the overflow. A width of 150 at k = 5 with maxPx 100 gives
        // k ≈ 3.33. The 2.5 floor means the result can still overflow. Math.max(1.0, w) keeps the
        // divisor above zero.
        return w <= maxPx ? k : Math.max(2.5, k * maxPx / Math.max(1.0, w));
    }

    /** The string cut short with "..." until it fits maxPx. */
    static String cut(String s, double maxPx, double k) {
        if (width(s, k) <= maxPx) {
            return s;
        }
        // At least one character is always kept, so the result can still be wider than maxPx.
        while (s.length() > 1 && width(s + "...", k) > maxPx) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "...";
    }

    // ================================================================= the drawings

    /** A reliquary item stack showing baked art {@code cmd}, tinted through its "rgb". */
    static class_1799 art(int cmd, int rgb) {
        // No null check happens here, so this needs the reliquary item to be registered.
        class_1799 stack = new class_1799(ReliquaryStash.item());
        class_2487 tag = stack.method_7948();
        tag.method_10569("CustomModelData", cmd);
        // The client tint provider reads this key for layer 0.
        tag.method_10569("rgb", rgb & 0x00FFFFFF);
        return stack;
    }

    /** One baked art layer centered at a tablet pixel, sized from {@link ReliquaryArt#SIZE}. */
    static void picture(WorldMenu m, String key, int cmd, int rgb, double cxPx, double cyPx, double z) {
        // cmd must be a valid index into ReliquaryArt.SIZE. The art's pixel size is converted to
        // menu units through K.
        float[] size = ReliquaryArt.SIZE[cmd];
        m.item(key, art(cmd, rgb), mx(cxPx), my(cyPx), z, 1f)
                .itemMode("gui")
                .scale((float) (size[0] * K), (float) (size[1] * K), 0.02f)
                .light(15);
    }

    /** The eye relative to the menu anchor, on the menu's axes: (along right, height, depth). */
    static double[] eye(WorldMenu menu) {
        // The offset from the menu anchor to the eye is projected onto the menu's horizontal right
        // axis and its horizontal perpendicular. Height is taken unchanged.
        class_243 d = menu.owner().method_33571().method_1020(menu.anchor());
        class_243 r = menu.right();
        return new double[]{d.field_1352 * r.field_1352 + d.field_1350 * r.field_1350, d.field_1351,
                d.field_1352 * r.field_1350 - d.field_1350 * r.field_1352};
    }

    /** Hit boxes over a pixel rectangle: split into slivers of at most MAX_HIT and, when the menu
     * stands farther than HIT_REACH from the eye, pulled toward the eye along the line of sight. */
    static void boxes(WorldMenu m, String key, String id, double x0Px, double y0Px,
                      double x1Px, double y1Px, String hoverPiece, class_1799 hoverStack, String liftPiece) {
        double left = mx(x0Px), right = mx(x1Px), top = my(y0Px), bottom = my(y1Px);
        float width = (float) (right - left), height = (float) (top - bottom);
        // The 0.0001 stops a width that is an exact multiple of MAX_HIT from gaining an extra
        // sliver through rounding. A width of 0.48 gives 2 slivers; 0.49 gives 3 slivers of about
        // 0.163. Zero or negative widths still give one box.
        int count = java.lang.Math.max(1, (int) java.lang.Math.ceil(width / MAX_HIT - 0.0001));
        float chunk = width / count;
        // pull the boxes toward the eye so they sit at most HIT_REACH ahead of it
        double[] e = eye(m);
        double ahead = VISUAL_Z - e[2];
        // Positions and sizes are scaled about the eye, so the box covers the same view as the
        // art. For example, ahead 3.8 gives k = 0.5: a box 0.2 wide becomes 0.1, halfway to the
        // eye. Unscaled boxes sit at HIT_Z.
        double k = ahead > 0.3 ? java.lang.Math.min(1.0, HIT_REACH / ahead) : 1.0;
        for (int part = 0; part < count; part++) {
            double cx = left + chunk * (part + 0.5);
            double cy = (top + bottom) / 2;
            // Only the first sliver keeps the plain key; the others get unique "-hit-N" keys.
            Button b = m.button(part == 0 ? key : key + "-hit-" + part, id,
                    e[0] + (cx - e[0]) * k, e[1] + (cy - e[1]) * k,
                    k < 1.0 ? e[2] + ahead * k : HIT_Z, (float) (chunk * k), (float) (height * k));
            if (hoverPiece != null && hoverStack != null) {
                b.hoverItem(hoverPiece, hoverStack);
            }
            if (liftPiece != null) {
                b.hoverLift(liftPiece, 0.012);
            }
        }
    }

    // ================================================================= numbers and glyphs

    /** The stack stored in a row. */
    static class_1799 stackOf(OriginAbilityStorage.Row row) {
        return class_1799.method_7915(row.data().method_10562("item"));
    }

    /** The row's stored count, falling back to the stack's own count. */
    static int countOf(OriginAbilityStorage.Row row, class_1799 stack) {
        class_2487 d = row.data();
        // "count" takes precedence over "Count", then the stack's own count.
        return d.method_10545("count") ? d.method_10550("count")
                : d.method_10545("Count") ? d.method_10550("Count") : stack.method_7947();
    }

    static String roman(int n) {
        // Values outside 1..12, including 0 and negatives, fall back to arabic digits.
        if (n < 1 || n > 12) {
            return Integer.toString(n);
        }
        return new String[]{"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X",
                "XI", "XII"}[n];
    }

    /** Roman numerals up to twelve tablets, then arabic. */
    static String num(int n, int pages) {
        // One numeral style is used for the whole pager. From 13 pages on, every number is arabic.
        return pages <= 12 ? roman(n) : Integer.toString(n);
    }

    // ================================================================= build

    static void build(ReliquaryStash.Open s, WorldMenu m) {
        // The theme index is clamped before it indexes RIM, SOFT and THEME_NAMES.
        int t = Math.max(0, Math.min(CthulhuMenu.NUM_THEMES - 1, s.theme));
        int rim = CthulhuMenu.RIM[t];
        int soft = CthulhuMenu.SOFT[t];

        // --- the tablet itself, tinted with the theme's rim ----------------------------------
        picture(m, K_TABLET, 1, rim, OX, OY, Z_TABLET);

        // --- title and subtitle ---------------------------------------------------------------
        word(m, "rq-title", "THE SUNKEN RELIQUARY", 682, 52, 6, soft, 1);
        word(m, "rq-subtitle", "ELDRITCH STASH  \u00B7  EXACT STACKS, NAMES AND ENCHANTS KEPT",
                682, 79, 3, MUTED, 1);

        // --- the counter line -----------------------------------------------------------------
        double w = width("RELICS ", 4);
        word(m, "rq-relics", "RELICS ", 253, 106, 4, GOLD, 0);
        // Starts where "RELICS " ends, 76 px to the right.
        word(m, "rq-relics-n", s.used + " / " + s.capacity, 253 + w, 106, 4, GOLD_LIGHT, 0);

        // Category 2 shows WEAPONS and 7 shows ARMOR; any other value shows ALL.
        String cat = s.category == 2 ? "WEAPONS"
                : s.category == 7 ? "ARMOR" : "ALL";
        word(m, "rq-filterline", s.filtered == 0 ? cat + "  \u00B7  NONE YET"
                        : cat + "  \u00B7  " + s.rows.size() + " ON THIS TABLET", 683, 109, 3, MUTED, 2);
        // the current message when there is one, the usage hint otherwise
        String msg = s.message != null && !s.message.isBlank() ? s.message
                : "LOOK AT A NICHE TO READ IT  \u00B7  CLICK IT TO TAKE IT";
        word(m, "rq-message", cut(msg, 380, 3), 742, 106, 3,
                s.message != null && !s.message.isBlank() ? rim : MUTED, 0);

        // --- the twenty niches ----------------------------------------------------------------
        for (int i = 0; i < 20; i++) {
            // Five columns by four rows. For example, i = 7 is COL[2] = 468, ROW[1] = 274.
            double cx = COL[i % 5], cy = ROW[i / 5];
            // Only the first rows.size() niches are filled, and rows past twenty are never drawn.
            boolean filled = i < s.rows.size();
            String nk = "rq-niche-" + i, ik = "rq-icon-" + i, ck = "rq-count-" + i;

            // filled and empty niches use different art
            picture(m, nk, filled ? 2 : 3, rim, cx, cy - 1, Z_ART);
            if (filled) {
                var row = s.rows.get(i);
                class_1799 stack = stackOf(row);
                int n = countOf(row, stack);
                class_1799 icon = stack.method_7972();
                if (icon.method_7960()) {
                    icon = new class_1799(class_1802.field_8077);
                }
                icon.method_7939(1);
                m.item(ik, icon, mx(cx), my(cy + 8), Z_ITEM, 0.192f)
                        .itemMode("gui").spin(180f).light(15);
                // Counts of one or less show no number.
                if (n > 1) {
                    word(m, ck, class_2561.method_43470(Integer.toString(n))
                            .method_27694(st -> st.method_36139(0xFFFFFF)), Integer.toString(n),
                            cx + 32, cy + 20, 4, 2);
                }
                // The hit box is 70 by 84 px around the niche. Hovering swaps the niche to art 4
                // and lifts the icon.
                boxes(m, "rq-row-" + i, "row:" + i, cx - 35, cy - 42, cx + 35, cy + 42, nk,
                        art(4, rim), ik);
            }
        }

        // --- the relic card and the three actions ---------------------------------------------
        card(s, m, rim, soft);
        action(m, "store-held", "STORE HELD", "SINK THE STACK IN YOUR HAND",
                742, 346, true, rim, soft);
        action(m, "store-bag", "STORE BAG", "MAIN INVENTORY, NEVER THE HOTBAR",
                742, 394, false, rim, soft);
        action(m, "export", "EXPORT",
                s.category == 0 ? "EVERY RELIC INTO A REAL CHEST"
                        : "THIS FILTER INTO A REAL CHEST",
                742, 442, false, rim, soft);

        // --- the filters: the active one shows its lit cap ------------------------------------
        filter(m, "cat:all", "ALL", 5, 232, 82,
                s.category == 0, rim, soft);
        filter(m, "cat:weapons", "WEAPONS", 8, 320, 120,
                s.category == 2, rim, soft);
        filter(m, "cat:armor", "ARMOR", 11, 446, 100,
                s.category == 7, rim, soft);

        // --- page arrows, page number and pearls ----------------------------------------------
        arrow(m, "prev", 578, s.page > 0, true, rim, soft);
        // Next stays live while another page follows; s.page is zero-based.
        arrow(m, "next", 846, s.page + 1 < s.pages, false, rim, soft);
        double tw = width("TABLET ", 3);
        word(m, "rq-tablet-word", "TABLET ", 638, 520, 3, MUTED, 0);
        // up to four pearls around the current page; each other page's pearl is a button
        String pager = num(s.page + 1, s.pages) + " / " + num(s.pages, s.pages);
        word(m, "rq-tablet-num", pager, 638 + tw + 2, 518, 4, soft, 0);
        double px0 = 638 + tw + 2 + width(pager, 4) + 14, pd = 16, pr = 7;
        int shown = java.lang.Math.min(4, s.pages);
        // The window starts one page before the current one and is clamped so it never runs past
        // the last page. With 10 pages on page 9, start is min(8, 6) = 6, showing pages 6 to 9.
        int start = java.lang.Math.max(0, java.lang.Math.min(s.page - 1, s.pages - shown));
        for (int i = 0; i < 4; i++) {
            String key = "rq-pearl-" + i;
            if (i >= shown) {
                // Removes pearls left over from an earlier build that had more pages.
                m.remove(key);
                continue;
            }
            int pg = start + i;
            double x = px0 + i * pd;
            picture(m, key, pg == s.page ? 28 : 29,
                    rim, x, 525, Z_ART);
            // The current page's pearl gets no button.
            if (pg != s.page) {
                boxes(m, "rq-btn-pearl-" + i, "pearl:" + pg, x - pr, 517, x + pr, 533,
                        key, art(30, rim), null);
            }
        }

        // --- the bottom row: close, menu and theme --------------------------------------------
        chip(m, "close", "CLOSE", null, 17, 18,
                232, 552, 104, 32, CORAL, rim, 4);
        chip(m, "menu", "ELDRITCH MENU", null, 19, 20,
                342, 552, 172, 32, soft, rim, 4);
        picture(m, "rq-chip-theme", 21, rim, 627, 568, Z_ART);
        boxes(m, "rq-btn-theme", "theme", 525, 552, 729, 584, "rq-chip-theme",
                art(22, rim), null);
        String theme = CthulhuMenu.THEME_NAMES[t].toUpperCase(java.util.Locale.ROOT);
        // the theme's name shrinks to fit the strip beside "THEME "
        double nk = fit(theme, 184 - width("THEME ", 3) - 22, 4);
        double total = width("THEME ", 3) + 2 + width(theme, nk);
        double x0 = 627 - total / 2;
        word(m, "rq-theme-l", "\u25C0", 538, 560, 3, soft, 1);
        word(m, "rq-theme-r", "\u25B6", 715, 560, 3, soft, 1);
        word(m, "rq-theme-word", "THEME ", x0, 563, 3, MUTED, 0);
        // The top moves up 3.5 px per unit of nk; at nk = 4 it is 554.
        word(m, "rq-theme-name", theme, x0 + width("THEME ", 3) + 2, 568 - 7 * nk / 2, nk, rim, 0);

        // Clamped to zero if used exceeds capacity. Exactly one free niche uses the singular.
        int free = java.lang.Math.max(0, s.capacity - s.used);
        word(m, "rq-free", free + (free == 1 ? " NICHE FREE" : " NICHES FREE"), 744, 562, 3, MUTED, 0);
    }

    /** Redraws the relic card for the current hover and records it as shown. */
    static void card(ReliquaryStash.Open s) {
        int t = Math.max(0, Math.min(CthulhuMenu.NUM_THEMES - 1, s.theme));
        card(s, s.menu, CthulhuMenu.RIM[t], CthulhuMenu.SOFT[t]);
        // Records which hover the card now shows.
        s.shownHover = s.hover;
    }

    static void card(ReliquaryStash.Open s, WorldMenu m, int rim, int soft) {
        word(m, "rq-card-head", "RELIC", 758, 132, 3, MUTED, 0);
        List<class_1799> stacks = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        List<class_1799> slots = new ArrayList<>();

        // Covers no hover (negative) and an index past the current rows.
        if (s.hover < 0 || s.hover >= s.rows.size()) {
            // nothing hovered: hint text in place of a relic
            m.remove("rq-card-niche");
            m.item("rq-card-icon", new class_1799(class_1802.field_8449),
                            mx(796), my(188), Z_ITEM, 0.192f)
                    .itemMode("gui").spin(180f).light(15).hidden(false);
            boolean empty = s.rows.isEmpty();
            word(m, "rq-card-name", empty ? "An empty tablet" : "Look at a relic",
                    848, 154, 5, soft, 0);
            word(m, "rq-card-l2", empty ? "NO STACKS REST HERE YET" : "ITS NAME, COUNT AND ENCHANTS",
                    848, 180, 3, soft, 0);
            word(m, "rq-card-l3", empty ? "STORE HELD OR STORE BAG FILLS IT"
                    : "SHOW HERE, EXACTLY AS THEY ARE", 848, 195, 3, MUTED, 0);
            // A single space blanks the line while keeping its key.
            word(m, "rq-card-l4", s.busy ? "THE TIDE IS STILL MOVING YOUR BAG" : " ",
                    848, 210, 3, PURPLE, 0);
            // All five enchantment lines are cleared.
            for (int e = 0; e < 5; e++) {
                m.remove("rq-card-e" + e);
            }
            word(m, "rq-card-click", empty ? "STORE HELD SINKS WHAT YOU HOLD"
                    : "CLICK A RELIC TO WITHDRAW IT", 758, 298, 4, rim, 0);
            word(m, "rq-card-sub", empty ? "names, enchants and wear are kept"
                    : "nothing about it changes: name, enchants, wear", 758, 317, 3, MUTED, 0);
            return;
        }

        var row = s.rows.get(s.hover);
        class_1799 stack = stackOf(row);
        int n = countOf(row, stack);
        word(m, "rq-card-niche", "NICHE " + (s.hover + 1) + " OF 20",
                1106, 132, 3, MUTED, 2);

            class_1799 icon = stack.method_7972();
            icon.method_7939(1);
            m.item("rq-card-icon", icon.method_7960() ? new class_1799(class_1802.field_8077) : icon,
                            mx(796), my(188), Z_ITEM, 0.2688f)
                    .itemMode("gui").spin(180f).light(15).hidden(false);

            // the name is colored by rarity; enchanted plain items show aqua
            String name = stack.method_7964().getString();
            class_124 rarity = stack.method_7932().field_8908;
            // An enchanted stack whose rarity formatting is field_1068 shows AQUA. A formatting
            // with no color value falls back to WHITE.
            int nameColor = stack.method_7942() && rarity == class_124.field_1068
                    ? AQUA : rarity.method_532() == null ? WHITE : rarity.method_532().intValue();
            // renamed stacks are drawn in italics
            double k = fit(name, 258, 5);
            String shownName = cut(name, 258, k);
            // An uncut, unrenamed name keeps a copy of the stack's own name text. A cut name
            // becomes a literal.
            class_2561 nt = stack.method_7938()
                    ? class_2561.method_43470(shownName).method_27694(st -> st.method_36139(nameColor).method_10978(true))
                    : (shownName.equals(name) ? stack.method_7964().method_27661() : class_2561.method_43470(shownName))
                    .method_27694(st -> st.method_36139(nameColor).method_10978(false));
            // Shrunken names move down 3.5 px per unit lost: 154 at k = 5, 161 at k = 3.
            word(m, "rq-card-name", nt, shownName, 848, 154 + (5 - k) * 3.5, k, 0);

            // the base item's name (upper-cased when it has a translation) and the stored count
            String base = stack.method_7909().method_7864(stack).getString();
            // When the name equals the translation key it counts as untranslated and is not
            // upper-cased.
            boolean known = !base.equals(stack.method_7909().method_7876());
            String l2 = (known ? base.toUpperCase(java.util.Locale.ROOT) : base) + "  \u00D7" + n;
            word(m, "rq-card-l2", cut(l2, 258, 3), 848, 180, 3, soft, 0);
            // durability for damageable items, otherwise the maximum stack size
            String l3 = stack.method_7963()
                    ? "DURABILITY " + (stack.method_7936() - stack.method_7919()) + " / " + stack.method_7936()
                    : "STACKS TO " + stack.method_7914();
            if (stack.method_7938()) {
                l3 += "  \u00B7  RENAMED";
            }
            word(m, "rq-card-l3", cut(l3, 258, 3), 848, 195, 3, MUTED, 0);

            Map<class_1887, Integer> enchants = class_1890.method_8222(stack);
            word(m, "rq-card-l4", enchants.isEmpty()
                    ? (stack.method_7969() != null && !stack.method_7969().method_33133() ? "ITS OWN DATA, KEPT EXACTLY" : " ")
                    : "ENCHANTED", 848, 210, 3, enchants.isEmpty() ? MUTED : PURPLE, 0);
            int i = 0;
            List<Map.Entry<class_1887, Integer>> ord = new ArrayList<>(enchants.entrySet());
            for (int e = 0; e < 5; e++) {
                String key = "rq-card-e" + e;
                if (e >= ord.size()) {
                    m.remove(key);
                    continue;
                }
                var en = ord.get(e);
                // With more than five enchantments, the fifth slot sums the rest. Seven gives four
                // names and "+3 more".
                boolean more = e == 4 && ord.size() > 5;
                String plain = more ? "+" + (ord.size() - 4) + " more"
                        : en.getKey().method_8179(en.getValue().intValue()).getString();
                // two columns: three enchantments on the left, two on the right
                double ex = e < 3 ? 760 : 940, room = e < 3 ? 172 : 166;
                double ek = fit(plain, room, 4);
                class_2561 et = more
                        ? class_2561.method_43470(plain).method_27694(st -> st.method_36139(ENCH))
                        : en.getKey().method_8179(en.getValue().intValue()).method_27661()
                        .method_27694(st -> st.method_36139(en.getKey().method_8195() ? CORAL : ENCH));
                word(m, key, et, cut(plain, room, ek), ex, 234 + 17 * (e % 3) + (4 - ek) * 3.5, ek, 0);
            }

            word(m, "rq-card-click", "CLICK TO WITHDRAW THIS STACK", 758, 298, 4, rim, 0);
            word(m, "rq-card-sub", "nothing about it changes: name, enchants, wear",
                    758, 317, 3, MUTED, 0);
    }

    // ================================================================= buttons

    /** A wide action button with a label and a sub line. */
    static void action(WorldMenu m, String id, String label, String sub,
                       double x, double y, boolean primary, int rim, int soft) {
        // Primary buttons use art 25 with hover 26; the others use 23 with hover 24.
        int normal = primary ? 25 : 23;
        int hover = primary ? 26 : 24;
        String key = "rq-chip-" + id;
        picture(m, key, normal, rim, x + 190, y + 21, Z_ART);
        double top = y + 7.25;
        word(m, "rq-label-" + id, label, x + 190, top, 4, primary ? WHITE : soft, 1);
        // The sub line starts 17 px below the label top.
        word(m, "rq-sub-" + id, sub, x + 190, top + 14 + 3, 3, primary ? mixc(WHITE, MUTED, 0.35f) : MUTED, 1);
        boxes(m, "rq-btn-" + id, id, x + 8, y, x + 372, y + 42, key, art(hover, rim), null);
    }

    /** A filter chip: the active one shows art {@code normal + 2} and has no hover art, the
     * others hover with {@code normal + 1}. */
    static void filter(WorldMenu m, String id, String label, int normal, double x, double w,
                       boolean active, int rim, int soft) {
        String key = "rq-chip-" + id;
        // For example, ALL (normal 5) shows 7 when active and hovers with 6.
        picture(m, key, active ? normal + 2 : normal, rim, x + w / 2, 525, Z_ART);
        word(m, "rq-label-" + id, label, x + w / 2, 518, 4, active ? ON_LIT : soft, 1);
        boxes(m, "rq-btn-" + id, id, x + 6, 510, x + w - 6, 540, key,
                active ? null : art(normal + 1, rim), null);
    }

    /** A page arrow; a dead arrow uses its own art and has no hover art. */
    static void arrow(WorldMenu m, String id, double x, boolean live, boolean left, int rim, int soft) {
        String key = "rq-chip-" + id;
        // Live arrows use art 14 and hover with 15; dead arrows use 16 and have no hover.
        picture(m, key, live ? 14 : 16, rim, x + 23, 525, Z_ART);
        word(m, "rq-label-" + id, left ? "\u25C0" : "\u25B6", x + 23, 520, 3.5,
                live ? soft : MUTED, 1);
        boxes(m, "rq-btn-" + id, id, x + 6, 510, x + 40, 540, key,
                live ? art(15, rim) : null, null);
    }

    /** A chip button with a centered label and its own hover art. */
    static void chip(WorldMenu m, String id, String label, String sub,
                     int normal, int hover, double x, double y, double w, double h, int color, int rim,
                     double labelScale) {
        String key = "rq-chip-" + id;
        picture(m, key, normal, rim, x + w / 2, y + h / 2, Z_ART);
        // The label top is raised 7·labelScale/4 above the chip center, which is 7 px at scale 4.
        word(m, "rq-label-" + id, label, x + w / 2, y + h / 2 - 7 * labelScale / 4,
                labelScale, color, 1);
        boxes(m, "rq-btn-" + id, id, x + 6, y, x + w - 6, y + h, key, art(hover, rim), null);
    }

    static int mixc(int a, int b, float t) {
        return CthulhuMenu.mix(a, b, t);
    }
}
