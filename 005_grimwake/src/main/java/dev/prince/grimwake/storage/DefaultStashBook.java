/*
 * Lays out the stash menu as an open book with two sloped pages, placing panels, labels, icons and
 * buttons through WorldMenu. Positions are given on a flat grid, and depth, tilt and y bend them
 * onto the page surface. render reads the player's stored palette and passes it to renderThemed.
 * renderThemed draws the leaves and spine, header texts, six stash rows from the View, and filter
 * and action buttons. It draws paging buttons only where another page exists. The palette shifts
 * the custom model data of each art piece.
 */
package dev.prince.grimwake.storage;

import dev.prince.grimwake.OriginAbilityStorage;
import dev.prince.grimwake.worldmenu.WorldMenu;
import dev.prince.grimwake.worldmenu.WorldMenus;

import net.minecraft.class_1799;
import net.minecraft.class_2561;

/** Open spellbook layout used by the stash menu. */
public final class DefaultStashBook {
    // Vertical offset applied to every projected page position.
    private static final double DOWN = 0.25;
    private static final int INK = 0xC8F3FF, MUTED = 0x9DCEE2;

    /**
     * Depth grows linearly with distance from the spine and stops growing at the page width 2.18.
     * At x 0 it is 0.125, at |x| 1.09 about 0.1525, and at |x| 2.18 or more 0.18.
     */
    public static double depth(double signedX) {
        // Pages sit slightly closer near the spine than at their outer edges.
        double raised = 1.0 - Math.min(1, Math.abs(signedX) / 2.18);
        return 0.18 - 0.055 * raised;
    }

    /**
     * A fixed angle of about 1.45 degrees, negative on the right page, positive on the left and
     * zero at x 0.
     */
    public static float tilt(double signedX) {
        // Match each page's surface slope about Y.
        double slope = 0.055 / 2.18;
        return (float) -Math.signum(signedX) * (float) Math.toDegrees(Math.atan(slope));
    }

    /**
     * Page edges rise slightly toward the outer side and are scaled by the leaf height 2.94 around
     * 0.14. At x 0 the top is about 1.478 and the bottom about -1.330.
     */
    private static double top(double signedX) {
        double y = 0.455 + 0.045 * Math.min(1, Math.abs(signedX) / 2.18);
        return 0.14 + y * 2.94;
    }
    private static double bottom(double signedX) {
        double y = -0.50 + 0.020 * Math.min(1, Math.abs(signedX) / 2.18);
        return 0.14 + y * 2.94;
    }
    /** Maps an authored height onto the sloped page at the given X. */
    private static double y(double signedX, double authoredY) {
        if (signedX == 0) return authoredY - DOWN;
        // Heights are authored against the page plane at x = ±0.98.
        double warpedX = Math.copySign(0.98, signedX);
        // The height keeps its fraction between the edges at ±0.98, so at |x| 0.98 the result is
        // just authoredY minus DOWN. Elsewhere it follows the local edges.
        double fraction = (authoredY - bottom(warpedX)) / (top(warpedX) - bottom(warpedX));
        return bottom(signedX) + fraction * (top(signedX) - bottom(signedX)) - DOWN;
    }
    /**
     * art builds each piece from the glass piece item, with custom model data choosing the drawn
     * model.
     */
    private static class_1799 art(int model) {
        var stack = new class_1799(WorldMenus.GLASS_PIECE);
        stack.method_7948().method_10569("CustomModelData", model);
        return stack;
    }

    /**
     * Text sits 0.03 in front of the page surface, and the line width wraps long strings.
     */
    private static void word(WorldMenu menu, String id, String text, double x, double y,
            float scale, int color, int width) {
        menu.text(id, class_2561.method_43470(text).method_27694(style -> style.method_36139(color)),
                x, y(x, y), depth(x) - 0.03, scale)
                .background(0).lineWidth(width).align("center").spin(tilt(x)).light(15);
    }

    private static void panel(WorldMenu menu, String id, double x, double y,
            float width, float height, int model) {
        menu.item(id, art(model), x, y(x, y), depth(x), 1.0F)
                .itemMode("gui").spin(180 + tilt(x)).scale(width, height, 0.02F).light(15);
    }

    /**
     * Active buttons get a brighter colour and brackets around the label. The click area is split
     * into ceil(width / 0.2) equal slices centred on x, so a 0.5-wide button gets three slices of
     * about 0.167. The first slice carries the bare id, and all slices highlight the same label on
     * hover.
     */
    private static void nav(WorldMenu menu, String command, String label, double x, double y,
            float width, boolean active, int palette) {
        int c = active ? 0xECF9FF : INK;
        panel(menu, "button-" + command + "-panel", x, y, width, 0.16F,
                StashPalettes.model(455, palette));
        word(menu, "button-" + command + "-label",
                active ? "[ " + label + " ]" : label, x, y - 0.026, 0.19F, c, 240);
        int slices = (int)Math.ceil(width / 0.2); float span = width / slices;
        for (int i = 0; i < slices; i++) {
            String id = i == 0 ? "button-" + command : "button-" + command + "-" + i;
            menu.button(id, command, x + (i - (slices - 1)/2.0) * span,
                    y(x, y), depth(x) - 0.09, span, 0.14F)
                    .hover("button-" + command + "-label");
        }
    }

    /**
     * The owner's saved theme index selects both the models and the displayed palette name.
     */
    public static void render(WorldMenu menu, OriginAbilityStorage.View v, int category,
            int selected, String status) {
        renderThemed(menu, v, category, selected, status, "YOUR STASH", null,
                StashPalettes.theme(menu.owner()), StashPalettes.NAMES[StashPalettes.theme(menu.owner())]);
    }

    /**
     * A non-null back adds a return button and moves the theme button right. null centres the
     * theme button.
     */
    public static void renderThemed(WorldMenu menu, OriginAbilityStorage.View v, int category,
            int selected, String status, String catalog, String back, int palette, String paletteName) {
        for (int side : new int[]{-1, 1}) {
            double x = side * 1.09;
            menu.item("stash-book-leaf-" + side, art(StashPalettes.model(side < 0
                            ? 451 : 452, palette)),
                            x, 0.14 - DOWN, depth(x) + 0.04, 1.0F).itemMode("gui").spin(180 + tilt(x)).scale(2.18F, 2.94F, 0.02F).light(15);
        }
        menu.item("stash-book-spine", art(StashPalettes.model(454, palette)),
                0, 0.14 - DOWN, 0.205, 1.0F).itemMode("gui").spin(180).scale(0.065F, 2.76F, 0.02F).light(15);

        if (back != null) nav(menu, "back", back, -0.98, 1.43, 1.20F, false, palette);
        nav(menu, "theme", "THEME: " + paletteName, back == null ? 0 : 0.98, 1.43, 1.0F, false, palette);
        word(menu, "stash-heading", catalog, -0.98, 1.19, 0.23F, INK, 250);
        String capacity = v.used() + " / " + v.capacity() + " stacks";
        // Only categories 2 and 7 have names, and every other value, including 0, shows as all
        // items.
        String pageLabel = category == 2 ? "Weapons"
                : category == 7 ? "Armor" : "All items";
        word(menu, "stash-status", capacity, 0.98, 1.19, 0.25F, INK, 260);
        word(menu, "stash-filter", pageLabel + "  ·  Page " + (v.page()+1) + " / " + v.pages(),
                -0.98, 1.035, 0.19F, MUTED, 260);
        String message = status.isBlank() ? "Original names, enchantments and data stay intact." : status;
        // Longer text is cut to 105 characters plus "...", so at most 108 characters are shown.
        // Item names follow the same rule with 38.
        if (message.length() > 108) message = message.substring(0, 105) + "...";
        word(menu, "stash-message", message, 0.98, 1.035, 0.16F, MUTED, 260);

        // Rows 0 to 2 fill the left page and 3 to 5 the right, at heights 0.66, 0 and -0.66. Slots
        // past the View's rows show Empty.
        for (int row = 0; row < 6; row++) {
            double x = row < 3 ? -0.98 : 0.98;
            double y = 0.66 - (row % 3) * 0.66;
            String id = "row-" + row;
            panel(menu, id + "-panel", x, y, 1.74F, 0.60F,
                    StashPalettes.model(453, palette));
            if (row >= v.rows().size()) {
                word(menu, id + "-empty", "Empty", x, y - 0.025, 0.18F, 0x6899AE, 180);
                continue;
            }
            var data = v.rows().get(row).data();
            var stack = class_1799.method_7915(data.method_10562("item"));
            menu.item(id + "-icon", stack.method_7972(), x - 0.61, y(x, y), depth(x) - 0.045, 0.28F)
                    .itemMode("gui").spin(180 + tilt(x)).light(15);
            String name = stack.method_7964().getString();
            if (name.length() > 38) name = name.substring(0, 35) + "...";
            word(menu, id + "-name", name, x + 0.15, y + 0.12, 0.22F, INK, 170);
            word(menu, id + "-quantity", "× " + stack.method_7947() + "  ·  Withdraw", x + 0.15,
                    y - 0.135, 0.17F, MUTED, 185);
            // Eight 0.2-wide buttons centred at lane minus 3.5 cover x ± 0.8, and all send the
            // same row command.
            for (int lane = 0; lane < 8; lane++) {
                String buttonId = lane == 0 ? id : id + "-" + lane;
                menu.button(buttonId, "row:" + row, x + (lane - 3.5) * 0.2, y(x, y),
                        depth(x) - 0.09, 0.20F, 0.54F)
                        .hover(id + "-name").hoverLift(id + "-icon", 0.008);
            }
        }

        nav(menu, "all", "ALL", -1.63, -1.055, 0.48F, category == 0, palette);
        nav(menu, "weapons", "WEAPONS", -1.00, -1.055, 0.70F,
                category == 2, palette);
        nav(menu, "armor", "ARMOR", -0.36, -1.055, 0.50F, category == 7, palette);
        nav(menu, "deposit", "STORE HELD", 0.46, -1.055, 0.80F, false, palette);
        nav(menu, "deposit-bag", "STORE BAG", 1.22, -1.055, 0.60F, false, palette);
        nav(menu, "export", "EXPORT", 1.86, -1.055, 0.50F, false, palette);
        // v.page() is zero-based. Previous and next appear only when a page exists on that side.
        if (v.page() > 0) nav(menu, "previous", "< PREVIOUS", -0.98, -1.240, 0.90F, false, palette);
        nav(menu, "close", "CLOSE", 0, -1.240, 0.68F, false, palette);
        if (v.page()+1 < v.pages()) nav(menu, "next", "NEXT >", 0.98, -1.240, 0.90F, false, palette);
    }
}
