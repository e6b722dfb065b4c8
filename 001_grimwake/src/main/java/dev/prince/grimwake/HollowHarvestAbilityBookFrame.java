package dev.prince.grimwake;

import dev.prince.grimwake.worldmenu.WorldMenu;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

/**
 * Open two-leaf book frame for Hollow ability pages, with helpers that place items, text
 * and buttons on its folded leaves.
 */
public final class HollowHarvestAbilityBookFrame {
    public static final String PIECE_KEY = "hollow-ability-book-frame";
    /** Frame size and placement in scene units. */
    public static final float WIDTH = 4.36F;
    public static final float HEIGHT = 2.94F;
    public static final double CENTER_Y = 0.14D;
    public static final double BEHIND_CARDS_Z = 0.18D;

    /** Three rows on each leaf, six slots in all. */
    public static final float SLOT_WIDTH = 1.68F;
    public static final float SLOT_HEIGHT = 0.63F;
    public static final float MAX_HIT_WIDTH = 0.24F;

    public static final int PAGE_COUNT = 2;
    public static final int FACE_COUNT = PAGE_COUNT * 12;
    public static final int VERTEX_COUNT = FACE_COUNT * 4;
    public static final String INSET_TAG = "HollowHarvestPageSide";
    /** Depth offset of the leaves at the spine, and the matching slope across a half-width. */
    public static final float FOLD_DEPTH = 0.055F;
    /**
     * Equals FOLD_DEPTH divided by the half-width: 0.055 / 2.18 = 0.025229357. Change it together
     * with FOLD_DEPTH or WIDTH, or the tilt from leafTiltY stops matching the depth from
     * leafDepth.
     */
    public static final float FOLD_SLOPE = 0.025229357F;

    // Base palette; themeColor remaps gold, cream and muted to the active theme.
    public static final int CHARCOAL = 0x111214;
    public static final int GOLD = 0xF9CC6E;
    public static final int CREAM = 0xF9EDCE;
    public static final int RED = 0xED2B2B;
    public static final int MUTED = 0xDCCBAF;

    /** Rows for the page tabs and the navigation controls. */
    public static final double TABS_Y = -1.045D;
    public static final double NAVIGATION_Y = -1.205D;
    // Pumpkin with the theme and layout pickers, on the left leaf.
    public static final String PUMPKIN_KEY = "book-pumpkin-controls";
    public static final double PUMPKIN_X = -2.42D; public static final double PUMPKIN_Y = -0.83D;
    public static final float PUMPKIN_WIDTH = 0.440F, PUMPKIN_HEIGHT = 0.8210457F;
    // Top and bottom edges of the leaf at x; the leaf is taller toward its outer edge.
    public static double leafTopY(double x) { return CENTER_Y + (0.455D + 0.045D * unitX(x)) * HEIGHT; }
    public static double leafBottomY(double x) { return CENTER_Y + (-0.500D + 0.020D * unitX(x)) * HEIGHT; }

    // NBT keys recording an inset's page position and size.
    public static final String PAGE_X = "HollowHarvestPageX", PAGE_Y = "HollowHarvestPageY",
            PAGE_WIDTH = "HollowHarvestPageWidth", PAGE_HEIGHT = "HollowHarvestPageHeight";
    private static final class_2960 ID = new class_2960("grimwake_reborn",
            "hollow_harvest_ability_book_frame");
    private static class_1792 item;
    private static boolean initialized;

    private HollowHarvestAbilityBookFrame() {
    }

    public static void initialize() {
        // Repeat calls return at once. An item already in the registry under ID is reused rather
        // than registered twice.
        if (initialized) {
            return;
        }
        initialized = true;
        item = class_7923.field_41178.method_10250(ID)
                ? class_7923.field_41178.method_10223(ID)
                : class_2378.method_10230(class_7923.field_41178, ID,
                        new class_1792(new class_1792.class_1793().method_7889(1)));
    }

    public static class_1792 frameItem() {
        return item;
    }

    public static void render(WorldMenu menu) {
        // item stays null until initialize has run.
        if (item == null) {
            throw new IllegalStateException("Initialize the Hollow ability book frame before registries freeze");
        }
        class_1799 frame = new class_1799(item);
        // The palette index lets the same model recolor for the active theme.
        frame.method_7948().method_10569("hh_tarot_palette", presentationTheme(menu).ordinal());
        menu.item(PIECE_KEY, frame, 0.0D, CENTER_Y,
                        BEHIND_CARDS_Z, 1.0F)
                .itemMode("fixed").spin(180.0F).scale(WIDTH, HEIGHT, 1.0F).light(15);
        // The Lich's palette follows their element, so they get no theme pickers.
        if (!"lich:lich".equals(CharacterStore.get(menu.owner().method_5682())
                .player(menu.owner().method_5667()).origin)) pumpkinControls(menu);
    }

    private static void pumpkinControls(WorldMenu menu) {
        class_1799 pumpkin = new class_1799(HollowHarvestTarotArtwork.decorationItem());
        pumpkin.method_7948().method_10569("hh_tarot_decoration", 1);
        pumpkin.method_7948().method_10569("hh_tarot_palette",
                HollowHarvestWorldMenu.theme(menu.owner()).ordinal());
        // The pumpkin's hit areas sit 0.070 further from the leaf than the pumpkin itself.
        menu.item(PUMPKIN_KEY, pumpkin, PUMPKIN_X, PUMPKIN_Y,
                leafDepth(PUMPKIN_X) - 0.060D, 1.0F).itemMode("gui").spin(180.0F)
                .scale(PUMPKIN_WIDTH, PUMPKIN_HEIGHT, 0.008F).light(15);
        // Two side-by-side hit areas per head: top, middle, bottom.
        String[] actions = {"theme-next", "layout-next", "theme-prev"};
        // Each head gets two 0.19-wide areas centred at PUMPKIN_X ± 0.095, together 0.38 wide; the
        // first keeps the plain button key.
        for (int head = 0; head < 3; head++) for (int part = 0; part < 2; part++) {
            String key = "button-" + actions[head] + (part == 0 ? "" : "-hit-" + part);
            menu.button(key, actions[head],
                    PUMPKIN_X + (part - 0.5D) * 0.19D, pumpkinHeadY(head),
                    leafDepth(PUMPKIN_X) - 0.130D, 0.19F,
                    0.21F);
        }
        // Current theme and layout, with a legend for the heads.
        String state = HollowHarvestWorldMenu.theme(menu.owner()).label + " · "
                + (HollowHarvestWorldMenu.stacked(menu.owner()) ? "Stacked" : "Row");
        attachedText(menu, PUMPKIN_KEY + "-hint", state + "\nTop + color · Bottom - color\n"
                + "Middle: switch layout", PUMPKIN_X, -1.44D,
                0.105F, GOLD, 220);
    }

    public static HollowHarvestTarotLayout.Theme presentationTheme(WorldMenu menu) {
        // A Lich's palette follows their current element; everyone else keeps their chosen theme.
        class_3222 player = menu.owner();
        if (!"lich:lich".equals(CharacterStore.get(player.method_5682())
                .player(player.method_5667()).origin)) return HollowHarvestWorldMenu.theme(player);
        // Element values other than 1 to 5 fall back to EMERALD.
        return switch (LichElements.element(player)) {
            case 1 -> HollowHarvestTarotLayout.Theme.EMERALD;
            case 2 -> HollowHarvestTarotLayout.Theme.MOONLIGHT;
            case 3 -> HollowHarvestTarotLayout.Theme.JADE;
            case 4 -> HollowHarvestTarotLayout.Theme.WINE;
            case 5 -> HollowHarvestTarotLayout.Theme.VIOLET;
            default -> HollowHarvestTarotLayout.Theme.EMERALD;
        };
    }

    public static int themeColor(WorldMenu menu, int color) {
        var theme = presentationTheme(menu);
        // Only exact matches of the palette values are remapped; RED, CHARCOAL and any other
        // colour pass through unchanged.
        if (color == GOLD) return theme.accent;
        if (color == CREAM) return theme.ink;
        // Muted text is the theme ink darkened to four fifths.
        if (color == MUTED) {
            // Each channel is scaled and truncated on its own, so no channel carries into the
            // next: an ink of 0xF9EDCE gives 0xC7BDA4.
            return ((theme.ink >> 16 & 0xFF) * 4 / 5 << 16)
                    | ((theme.ink >> 8 & 0xFF) * 4 / 5 << 8)
                    | ((theme.ink & 0xFF) * 4 / 5);
        }
        return color;
    }
    /** Head centres as fractions of the pumpkin height, top to bottom. */
    public static double pumpkinHeadY(int head) {
        if (head < 0 || head > 2) throw new IllegalArgumentException("Three pumpkin heads only");
        // Head 0 sits at -0.83 + 0.25 * 0.821 ≈ -0.625, and head 2 at about -1.085.
        return PUMPKIN_Y + (0.5D - new double[] {0.250, 0.540, 0.810}[head]) * PUMPKIN_HEIGHT;
    }

    /** Slot centres: even indices on the left leaf, odd on the right, top row first. */
    public static double slotX(int index) {
        checkSlot(index);
        // Slot 0 is at (-0.98, 0.66), slot 3 at (0.98, 0) and slot 5 at (0.98, -0.66).
        return index % 2 == 0 ? -0.98D : 0.98D;
    }

    public static double slotY(int index) {
        checkSlot(index);
        return 0.66D - (index / 2) * 0.66D;
    }

    /** Z of the folded leaf surface at x, offset by up to FOLD_DEPTH at the spine. */
    public static double leafDepth(double x) {
        // Gives 0.18 - 0.055 = 0.125 at the spine and 0.18 at or beyond the outer edge. Callers
        // subtract offsets to layer pieces: 0.0015 for panels, 0.016 for text, 0.020 for icons and
        // 0.060 for hit areas.
        return BEHIND_CARDS_Z - FOLD_DEPTH * (1.0D - unitX(x));
    }

    public static double surfaceDepth(double x) {
        return leafDepth(x);
    }

    /** Same as leafDepth. */
    public static double pageSurfaceZ(double x) {
        return leafDepth(x);
    }

    /** Yaw that aligns a piece with the folded leaf on its side of the spine. */
    public static float leafTiltY(double x) {
        // About 1.445 degrees: positive on the left leaf, negative on the right, and zero exactly
        // on the spine.
        return (float) (-Math.signum(x) * Math.toDegrees(Math.atan(FOLD_SLOPE)));
    }

    private static double unitX(double x) {
        // Clamped to 1, so pieces past the edge keep the outer-edge depth and outline.
        return Math.min(1.0D, Math.abs(x) / (WIDTH / 2.0D));
    }

    /** Maps cornerY from the leaf outline at {@code centerX} onto the outline at
     *  {@code cornerX}, keeping its fraction between bottom and top. */
    public static double alignedY(double centerX, double cornerX, double cornerY) {
        // The leaf height is at least about 2.81 (at the spine), so this never divides by zero.
        double unit = (cornerY - leafBottomY(centerX))
                / (leafTopY(centerX) - leafBottomY(centerX));
        return leafBottomY(cornerX) + unit * (leafTopY(cornerX) - leafBottomY(cornerX));
    }

    /** Leaf-aligned y for a piece at x; the spine itself is left unchanged. */
    public static double inscriptionY(double x, double y) {
        // Y values are written against the outline at the slot column, |x| = 0.98. They are moved
        // to keep the same fraction at the piece's own x.
        return x == 0.0D ? y : alignedY(Math.copySign(0.98D, x), x, y);
    }

    public static int pageSide(class_1799 stack) {
        // Returns -1 for the left leaf and 1 for the right. It returns 0 when the stack has no int
        // page-side tag.
        class_2487 nbt = stack.method_7969();
        // 3 is the int tag type
        return nbt != null && nbt.method_10573(INSET_TAG, 3)
                ? Integer.signum(nbt.method_10550(INSET_TAG)) : 0;
    }

    public static class_1799 insetStack(double x, double y, float width, float height) {
        // Accepted ranges are |x| up to 2.18, |y| up to 1.47, width 0.3 to 2.0, and height above 0
        // up to 1.0. NaN and infinities fail the finiteness checks.
        if (!Double.isFinite(x) || !Double.isFinite(y) || Math.abs(x) > WIDTH / 2.0
                || Math.abs(y) > HEIGHT / 2.0 || !Float.isFinite(width) || !Float.isFinite(height)
                || width < 0.3F || width > 2.0F || height <= 0.0F || height > 1.0F) {
            throw new IllegalArgumentException("Finite bounded Hollow inset dimensions required");
        }
        class_1799 stack = new class_1799(HollowHarvestAbilityPanels.panelItem());
        class_2487 nbt = stack.method_7948();
        // A piece exactly on the spine counts as the right leaf.
        nbt.method_10569(INSET_TAG, x < 0.0 ? -1 : 1);
        nbt.method_10548(PAGE_X, (float) x);
        nbt.method_10548(PAGE_Y, (float) y);
        nbt.method_10548(PAGE_WIDTH, width);
        nbt.method_10548(PAGE_HEIGHT, height);
        return stack;
    }

    private static void checkSlot(int index) {
        if (index < 0 || index >= 6) {
            throw new IllegalArgumentException("Ability book has six live slots at most");
        }
    }

    /** One of the six ability slots, drawn as a row panel. */
    public static void abilitySlot(WorldMenu menu, String key, String clickId, int index,
            String title, String detail, class_1799 icon) {
        double x = slotX(index), y = slotY(index);
        rowPanel(menu, key, clickId, x, y, SLOT_WIDTH, SLOT_HEIGHT, icon, title, detail);
    }

    /** An inset page row with icon, title and detail. A detail starting with "Level " has its
     *  first two " | " fields shown as a separate metadata line. */
    public static void rowPanel(WorldMenu menu, String key, String clickId, double x, double y,
            float width, float height, class_1799 icon, String title, String detail) {
        class_1799 panel = insetStack(x, y, width, height);
        panel.method_7948().method_10569(
                "hh_tarot_palette", presentationTheme(menu).ordinal());
        menu.item(key + "-panel", panel, x, y, leafDepth(x) - 0.0015D, 1.0F)
                .itemMode("gui").spin(180.0F).scale(width, height, 1.0F).light(15);
        // A SLOT_HEIGHT row (0.63) is not compact.
        boolean compact = height <= 0.35F;
        if (icon != null && !icon.method_7960()) {
            attachedIcon(menu, key + "-icon", icon,
                    x - width * 0.363D, y, compact ? 0.15F : 0.25F, "gui");
        }
        attachedText(menu, key + "-title", title, x,
                y + (compact ? 0.07D : 0.18D), compact ? 0.150F : 0.22F, CREAM, 185);

        String body = detail, meta = "";
        // Compact rows are never split. "Level 2 | Cost 3 | Burns foes" gives meta "Level 2 | Cost
        // 3" and body "Burns foes". With only one separator, the whole detail stays the body.
        if (!compact && detail.startsWith("Level ")) {
            int first = detail.indexOf(" | ");
            int next = first < 0 ? -1 : detail.indexOf(" | ", first + 3);
            if (next >= 0) {
                meta = detail.substring(0, next);
                body = detail.substring(next + 3);
            }
        }
        if (!meta.isEmpty()) {
            attachedText(menu, key + "-meta", meta, x, y + 0.07D, 0.120F, MUTED, 240);
        }
        String wrapped = wrappedInscription(body, 205);
        // Shrink the detail text so all of its lines fit the row.
        int lines = wrapped.split("\\n", -1).length;
        // The detail gets at most 0.92 of scale height (0.4 when compact) shared among its lines,
        // capped at 0.140 (0.105 when compact). Three lines stay at 0.140; eight drop to 0.115.
        float bodyScale = Math.min(compact ? 0.105F : 0.140F, (compact ? 0.4F : 0.92F) / Math.max(1, lines));
        attachedText(menu, key + "-detail", wrapped,
                x, y - (compact ? 0.045D : meta.isEmpty() ? 0.055D : 0.095D),
                bodyScale, MUTED, 205);
        if (clickId != null && !clickId.isBlank()) {
            // Wide rows are split into adjacent hit areas no wider than MAX_HIT_WIDTH;
            // the first keeps the row key.
            float hitZoneWidth = width - 0.18F;
            // For a full slot, 1.68 - 0.18 = 1.50 is split into ceil(6.25) = 7 zones of about
            // 0.214, centred on x. insetStack rejects widths below 0.3, so at least one zone
            // always exists.
            int zones = (int) Math.ceil(hitZoneWidth / MAX_HIT_WIDTH);
            float zoneWidth = hitZoneWidth / zones;
            for (int index = 0; index < zones; index++) {
                // Extra zones are keyed key-hit-1, key-hit-2 and so on, and all of them report the
                // same clickId.
                String zoneKey = index == 0 ? key : key + "-hit-" + index;
                menu.button(zoneKey, clickId,
                        x + (index - (zones - 1) / 2.0D) * zoneWidth,
                        y, leafDepth(x) - 0.060D, zoneWidth, Math.min(0.55F, height))
                                .hover(key + "-title").hoverLift(key + "-icon", 0.008D);
            }
        }
    }

    /** Text placed on the leaf at x, wrapped and tilted to match it. */
    public static void attachedText(WorldMenu menu, String key, String value, double x,
            double y, float scale, int color, int wrap) {
        y = inscriptionY(x, y);
        value = wrappedInscription(value, wrap);
        menu.text(key, class_2561.method_43470(value).method_27694(style -> style
                .method_36139(themeColor(menu, color))
                .method_27704(new class_2960("minecraft", "default"))),
                x, y, leafDepth(x) - 0.016D, scale).background(0)
                .lineWidth(wrap).align("center").spin(leafTiltY(x)).light(15);
        HollowHarvestPageText.attach(menu, key, x, y, scale, value);
    }

    /** Leaf heading in the hollow_harvest font. */
    public static void attachedHeading(WorldMenu menu, String key, String value, double x,
            double y, float scale) {
        y = inscriptionY(x, y);
        menu.text(key, class_2561.method_43470(value).method_27694(style -> style
                .method_36139(themeColor(menu, CREAM))
                .method_27704(new class_2960("grimwake_reborn", "hollow_harvest"))),
                x, y, leafDepth(x) - 0.016D, scale).background(0)
                .lineWidth(400).align("center").spin(leafTiltY(x)).light(15);
        HollowHarvestPageText.attach(menu, key, x, y, scale, value);
    }

    private static String wrappedInscription(String value, int pixels) {
        // One character per 7 pixels, never fewer than 12: a wrap of 205 allows 29 characters, and
        // a wrap of 40 still allows 12.
        int width = Math.max(12, pixels / 7), lineWidth = 0;
        StringBuilder out = new StringBuilder();
        // Each paragraph is wrapped on its own so existing line breaks are kept.
        for (String paragraph : value.split("\\n", -1)) {
            if (out.length() > 0) { out.append('\n'); lineWidth = 0; }
            // Runs of spaces count as one separator, and the empty word left by a leading space is
            // skipped.
            for (String word : paragraph.split(" +")) {
                if (word.isEmpty()) continue;
                if (lineWidth > 0) {
                    if (lineWidth + 1 + word.length() <= width) {
                        out.append(' ');
                        lineWidth++;
                    } else {
                        out.append('\n');
                        lineWidth = 0;
                    }
                }
                // Words longer than a line are broken across lines.
                for (int i = 0; i < word.length();) {
                    // Takes only what fits on the current line. A word is split only when it
                    // starts a line, so width - lineWidth is at least 1 and every pass copies a
                    // character. With width 29, a 40-letter word becomes 29 letters, a break, then
                    // 11.
                    int count = Math.min(word.length(), i + width - lineWidth);
                    out.append(word, i, count);
                    lineWidth += count - i;
                    i = count;
                    if (i < word.length()) {
                        out.append('\n');
                        lineWidth = 0;
                    }
                }
            }
        }
        return out.toString();
    }

    public static void pageHeader(WorldMenu menu, String key, String title, String instruction) {
        // Heading and instruction on the left leaf, the eye icon on the right.
        attachedHeading(menu, key + "-heading", title, -0.98D, 1.18D, 0.24F);
        attachedText(menu, key + "-instruction", instruction,
                -0.98D, 1.035D, 0.130F, MUTED, 250);
        // The eye icon is left out while its item is unavailable.
        if (HollowHarvestTravelSigil.eyeItem() != null) {
            attachedIcon(menu, key + "-page-eye", new class_1799(HollowHarvestTravelSigil.eyeItem()),
                    0.98D, 1.12D, 0.20F, "fixed");
        }
    }

    public static void attachedIcon(WorldMenu menu, String key, class_1799 icon, double x,
            double y, float scale, String mode) {
        y = inscriptionY(x, y);
        // The icon is copied, so later changes to the caller's stack don't reach the menu.
        menu.item(key, icon.method_7972(), x, y, leafDepth(x) - 0.020D, scale)
                .itemMode(mode).spin(180.0F + leafTiltY(x)).light(15);
    }

    /** A bold navigation label with a row of hit areas over it. */
    public static void navigation(WorldMenu menu, String id, String title,
            double x, double y, float width, float height, float scale,
            int color) {
        y = inscriptionY(x, y);
        String labelKey = "label-" + id;
        menu.text(labelKey, class_2561.method_43470(title).method_27694(style -> style
                .method_36139(themeColor(menu, color)).method_10982(true)), x, y,
                leafDepth(x) - 0.016D, scale).background(0).lineWidth(240).align("center")
                .spin(leafTiltY(x)).light(15);
        HollowHarvestPageText.attach(menu, labelKey, x, y, scale, title);
        // Unlike rowPanel, the full width is divided with no margin: a width of 0.5 gives 3 zones
        // of about 0.167. A width of zero or less creates no buttons.
        int tapZones = (int) Math.ceil(width / MAX_HIT_WIDTH);
        float zoneWidth = width / tapZones;
        for (int index = 0; index < tapZones; index++) {
            menu.button(index == 0 ? "button-" + id : "button-" + id + "-hit-" + index,
                    id, x + (index - (tapZones - 1) / 2.0D) * zoneWidth, y,
                    leafDepth(x) - 0.060D, zoneWidth, height).hover(labelKey);
        }
    }
}
