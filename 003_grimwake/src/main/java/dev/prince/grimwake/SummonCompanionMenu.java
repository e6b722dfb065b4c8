/*
 * Builds and drives an in-world companion command menu for a player whose summon companions are
 * active, in one of three looks chosen by the player's companion family. open closes the family's
 * own menu by command, opens a WorldMenu, registers a click handler and draws the first page. Each
 * click re-checks the family, acts on the button id, and redraws through page only when the action
 * returns a non-empty message. page either lays out a generic six-button grid or hands off to
 * courtPage for the styled court look, which sizes labels and panels through BeelzebubMenuPanels
 * helpers.
 */
package dev.prince.grimwake;

import dev.prince.grimwake.worldmenu.WorldMenu;
import dev.prince.grimwake.worldmenu.WorldMenus;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2168;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class SummonCompanionMenu {
    /**
     * Menu distance passed to WorldMenus.open only when the court family has the styled look on;
     * every other case uses the default open.
     */
    private static final double COURT_DISTANCE = 2.175D;

    /**
     * Returns 0 when companions are inactive, the sculk menu's own result for the sculk family,
     * and 1 once this menu has been opened and drawn.
     */
    public static int open(class_3222 player) {
        if (!SummonCompanions.active(player)) return 0;
        // Built once here and reused by every command the click handler runs later, so those
        // commands run with the source captured at open time.
        class_2168 source = player.method_5671().method_9206(2).method_9217();
        String family = SummonCompanions.family(player);
        // Sculk is handed off before the close command, so the ternary below never sees "sculk";
        // any family other than creation or court still falls through to the sculk_system close
        // function.
        if (family.equals("sculk")) return SculkRitualMenus.openCompanions(player);
        player.method_5682().method_3734().method_44252(source, "function "
                + (family.equals("creation") ? "frankenstein:menu/close" : family.equals("court") ? "royal_origins:menu/close" : "sculk_system:menu/close"));
        WorldMenu menu = family.equals("court") && styledCourt(player)
                ? WorldMenus.open(player, COURT_DISTANCE) : WorldMenus.open(player);
        // The handler outlives this call, so each click re-reads the player's state rather than
        // trusting what was true at open time.
        menu.onClick(click -> {
            // If companions were dismissed or the family changed since opening, the menu is closed
            // instead of acting on a stale page.
            if (!SummonCompanions.active(player) || !family.equals(SummonCompanions.family(player))) {
                WorldMenus.close(player);
                return;
            }
            // Non-empty results become the status message on a redrawn page; an empty result
            // leaves the page as it is, which suits the buttons that close the menu themselves.
            String result = switch (click.button()) {
                case "follow" -> {
                    SummonCompanions.mode(player, true);
                    yield "Close proximity follow enabled.";
                }
                case "roam" -> {
                    SummonCompanions.mode(player, false);
                    yield "Roam enabled. Companions wander near where you left them.";
                }
                case "recall" -> SummonCompanionStorage.recall(player);
                case "store" -> SummonCompanionStorage.get(player.method_5682()).store(player);
                case "restore" -> SummonCompanionStorage.get(player.method_5682()).restore(player);
                // The message is yielded even when the font toggle is skipped, so the page still
                // redraws and picks the styled or plain look from the current gw.ui value.
                case "font" -> {
                    if (family.equals("court") && styledCourt(player)) BeelzebubMenuPanels.toggleFont(player);
                    yield "Font preference updated.";
                }
                // The court-only buttons re-check the family and style on every click; if either
                // no longer holds, the click does nothing and the page stays.
                case "silk" -> {
                    if (family.equals("court") && styledCourt(player))
                        player.method_5682().method_3734().method_44252(source, "function royal_origins:beelzebub/silkbound");
                    yield "";
                }
                case "close" -> {
                    if (family.equals("court") && styledCourt(player)) {
                        player.method_7353(class_2561.method_43470("Menu closed."), false);
                        WorldMenus.closeNow(player);
                    }
                    yield "";
                }
                case "stash" -> {
                    if (family.equals("court") && styledCourt(player)) {
                        player.method_7353(class_2561.method_43470("Stash opened."), false);
                        WorldMenus.closeNow(player);
                        player.method_5682().method_3734().method_44252(source, "function grimwake:inventory/open");
                    }
                    yield "";
                }
                case "ui" -> {
                    if (family.equals("court") && styledCourt(player)) {
                        WorldMenus.closeNow(player);
                        player.method_5682().method_3734().method_44252(source, "function grimwake:ui/beelzebub_toggle");
                    }
                    yield "";
                }
                case "reliquary" -> {
                    if (family.equals("court") && styledCourt(player)) {
                        player.method_7353(class_2561.method_43470("Reliquary opened."), false);
                        WorldMenus.closeNow(player);
                        // The page score is set before open_current runs, so that function opens
                        // on page 7.
                        player.method_5682().method_3734().method_44252(source, "scoreboard players set @s ro.brpage 7");
                        player.method_5682().method_3734().method_44252(source, "function royal_origins:menu/open_current");
                    }
                    yield "";
                }
                // Closes this menu at once and reopens the family's main menu, using the same
                // three-way family choice as the close command in open.
                case "back" -> {
                    WorldMenus.closeNow(player);
                    player.method_5682().method_3734().method_44252(source, "function "
                            + (family.equals("creation") ? "frankenstein:menu/open" : family.equals("court") ? "royal_origins:menu/open" : "sculk_system:menu/open"));
                    yield "";
                }
                default -> "";
            };
            if (!result.isEmpty()) page(player, menu, result);
        });
        // First draw uses an empty message so the message line starts blank.
        page(player, menu, "");
        return 1;
    }

    /**
     * Reads the family again instead of taking it from open, so a redraw after a style or family
     * change picks the current colours and layout.
     */
    private static void page(class_3222 player, WorldMenu menu, String message) {
        String family = SummonCompanions.family(player);
        boolean creation = family.equals("creation"), court = family.equals("court");
        int color = creation ? 0xABD68C : court ? 0xEFB94F : 0x5ED8DE;
        // Styled court pages take a separate layout; the generic grid below is only for creation,
        // unstyled court and every other family.
        if (court && styledCourt(player)) {
            courtPage(player, menu, message);
            return;
        }
        String title = creation ? "GUARDIAN COMMANDS" : court ? "DEMON COURT" : "SCULK FAMILY";
        class_1792 emblem = creation ? class_1802.field_27051 : court ? class_1802.field_20414 : class_1802.field_37525;
        menu.page(builder -> {
            // Only the fallback family gets the large paper backdrop; creation and court draw
            // their cards without it.
            if (!creation && !court) builder.item("frame", paper(150002), 0, 0, .08, 1).itemMode("gui").scale(3.6f, 1.9f, .02f);
            builder.item("emblem", new class_1799(emblem), 0, 1.35, -.02, .23f);
            builder.text("title", class_2561.method_43470(title).method_27694(s -> s.method_36139(color).method_10982(true)), 0, 1.1, -.04, .14f);
            boolean close = SummonCompanions.Modes.get(player.method_5682()).close(player);
            // Mode and stored count are read at draw time, so each redraw after follow, roam,
            // store or restore shows the new state.
            builder.text("status", class_2561.method_43470((close ? "CLOSE PROXIMITY" : "ROAM") + "  \u00b7  Stored: "
                    + SummonCompanionStorage.get(player.method_5682()).count(player)).method_27694(s -> s.method_36139(0xE7DEC5)), 0, .9, -.04, .095f);
            // The three arrays are parallel by index, and each id doubles as the button id handled
            // by the click switch in open.
            String[] ids = {"follow", "roam", "recall", "store", "restore", "back"};
            String[] labels = {"Close Proximity", "Roam / Wander", "Recall Nearby", "Desummon / Store", "Resummon Original", "Back"};
            class_1792[] icons = {class_1802.field_8719, class_1802.field_8270, class_1802.field_8634, class_1802.field_8466, class_1802.field_8288, class_1802.field_8107};
            // Six entries fill two rows of three: i % 3 - 1 gives columns -1, 0, 1, and integer i
            // / 3 gives rows 0 and 1. For i = 4, x = 0 and y = 0.34 - 0.83 = -0.49.
            for (int i = 0; i < ids.length; i++) {
                double x = (i % 3 - 1) * 1.08;
                double y = .34 - i / 3 * .83;
                String key = ids[i];
                // Creation cards are a font glyph, court cards alternate between model data 158000
                // and 158001 by index parity, and other families use 158005.
                if (creation) builder.text(key + "-card", class_2561.method_43470("\uE001").method_27694(s -> s.method_27704(new net.minecraft.class_2960("frankenstein:laboratory"))), x, y, .04, .5f).shift(0, -.11f, 0);
                else if (court) builder.item(key + "-card", paper(158000 + (i % 2 == 0 ? 0 : 1)), x, y, .04, 1).itemMode("gui").scale(.99f, .65f, .02f);
                else builder.item(key + "-card", paper(158005), x, y, .03, .46f).itemMode("gui");
                builder.item(key + "-icon", new class_1799(icons[i]), x, y + .14, -.02, .21f);
                builder.text(key + "-label", class_2561.method_43470(labels[i]).method_27694(s -> s.method_36139(color)), x, y - .15, -.04, .12f).lineWidth(155);
                // The button shares the card's key prefix so hovering highlights the matching
                // card.
                builder.button(key, key, x, y, -.09, .95f, .64f).hover(key + "-card");
            }
            builder.text("message", class_2561.method_43470(message).method_27694(s -> s.method_36139(0xE7DEC5)), 0, -1.12, -.04, .095f).lineWidth(290);
        });
    }

    /**
     * True only when the gw.ui objective exists and the player's value on it is exactly 1; a
     * missing objective counts as unstyled.
     */
    private static boolean styledCourt(class_3222 player) {
        var objective = player.method_7327().method_1165("gw.ui");
        return objective != null && player.method_7327().method_1180(player.method_5820(), objective).method_1126() == 1;
    }

    /**
     * Makes a panel item whose tag carries centre, size and backdrop flag; the x centre is stored
     * negated while callers pass the plain x.
     */
    private static class_1799 panel(float x, float y, float w, float h, boolean backdrop) {
        class_1799 stack = new class_1799(BeelzebubMenuPanels.PANEL);
        class_2487 tag = stack.method_7948();
        tag.method_10548("cx", -x);
        tag.method_10548("cy", y);
        tag.method_10548("w", w);
        tag.method_10548("h", h);
        tag.method_10556("backdrop", backdrop);
        return stack;
    }

    /**
     * Scales both position and measured size by the same factor so labels shrink in step with the
     * sigils that use it.
     */
    private static void courtLabel(class_3222 player, WorldMenu menu, String key, String value, double x, double y, float size) {
        float factor = 0.9441964F;
        float width = BeelzebubMenuPanels.labelExtent(value, "width", size) * factor;
        float height = BeelzebubMenuPanels.labelExtent(value, "height", size) * factor;
        // Without the serif preference the label is a scaled item sized to the measured text
        // extent; with it, real text is drawn in the court font.
        if (!BeelzebubMenuPanels.serif(player)) menu.item(key, BeelzebubMenuPanels.label(value), x * factor, y * factor, -.06, 1).itemMode("gui").spin(180).scale(width, height, .02f);
        else menu.text(key, class_2561.method_43470(value).method_27694(s -> s.method_36139(0xFFF2D3).method_27704(new net.minecraft.class_2960("grimwake_reborn:beel_court"))),
                x * factor, (y - height / (2 * factor)) * factor, -.06, size * factor).lineWidth(600);
    }

    private static void courtPage(class_3222 player, WorldMenu menu, String message) {
        // Called before the page is built, so the label measurements below come after any
        // preparation for this player.
        BeelzebubMenuPanels.prepare(player);
        menu.page(builder -> {
            float factor = 1;
            builder.item("frame", panel(0, 0.332f, 6.16f, 3.752f, true), 0, 0.332 * factor, .065, 1).itemMode("gui").spin(180).scale(6.16f * factor, 3.752f * factor, .02f);
            class_1799 art = new class_1799(BeelzebubMenuPanels.ICON);
            art.method_7948().method_10569("icon", 14);
            art.method_7948().method_10569("opacity", 160);
            float artScale = 0.9620536F;
            builder.item("bee-corner", art, -2.2848 * artScale, 1.5192 * artScale, -.02, 1).itemMode("gui").spin(180).scale(1.0416f * artScale, 1.0416f * artScale, .02f);
            class_1799 closeGlyph = new class_1799(BeelzebubMenuPanels.PANEL);
            closeGlyph.method_7948().method_10556("closeSigil", true);
            float sigilScale = 0.9441964F;
            // Each sigil glyph is drawn at 0.24 while its button is 0.28 at the same point, so the
            // click area is slightly larger than the picture.
            builder.item("close-sigil", closeGlyph, -2.618 * sigilScale, 0.57588 * sigilScale, -.06, 1).itemMode("gui").spin(180).scale(0.24f * sigilScale, 0.24f * sigilScale, .02f);
            builder.button("close", "close", -2.618 * sigilScale, 0.57588 * sigilScale, -.09, 0.28f * sigilScale, 0.28f * sigilScale);
            class_1799 stashGlyph = new class_1799(BeelzebubMenuPanels.PANEL);
            stashGlyph.method_7948().method_10556("stashSigil", true);
            // Stash mirrors the close sigil across x = 0 at the same height.
            builder.item("stash-sigil", stashGlyph, 2.618 * sigilScale, 0.57588 * sigilScale, -.06, 1).itemMode("gui").spin(180).scale(0.24f * sigilScale, 0.24f * sigilScale, .02f);
            builder.button("stash", "stash", 2.618 * sigilScale, 0.57588 * sigilScale, -.09, 0.28f * sigilScale, 0.28f * sigilScale);
            // The four extra sigils go to fixed spots: ui at upper right, font upper middle-left,
            // reliquary lower left, silk lower middle-right, all scaled by sigilScale.
            for (int j = 0; j < 4; j++) {
                String key = j == 0 ? "ui" : j == 1 ? "reliquary" : j == 2 ? "font" : "silk";
                double x = j == 1 ? -2.464 : j == 2 ? -0.616 : j == 3 ? 1.232 : 2.464;
                double y = j == 1 || j == 3 ? -1.217576 : 1.896584;
                class_1799 glyph = new class_1799(BeelzebubMenuPanels.PANEL);
                glyph.method_7948().method_10556(j == 0 ? "uiSigil" : j == 1 ? "reliquarySigil" : j == 2 ? "fontSigil" : "silkSigil", true);
                builder.item(key + "-sigil", glyph, x * sigilScale, y * sigilScale, -.06, 1).itemMode("gui").spin(180).scale(0.24f * sigilScale, 0.24f * sigilScale, .02f);
                builder.button(key, key, x * sigilScale, y * sigilScale, -.09, 0.28f * sigilScale, 0.28f * sigilScale);
            }
            courtLabel(player, builder, "title", "DEMON COURT", 0, 1.48, 1);
            courtLabel(player, builder, "subtitle", "Companion Commands", 0, 1.18, 0.38f);
            boolean close = SummonCompanions.Modes.get(player.method_5682()).close(player);
            builder.text("status", class_2561.method_43470((close ? "Close proximity" : "Roam") + " \u00B7 Stored: "
                    + SummonCompanionStorage.get(player.method_5682()).count(player)).method_27694(s -> s.method_36139(0xFFF2D3).method_27704(new net.minecraft.class_2960("grimwake_reborn:beel_body"))), 0, 0.98, -.065, 0.24f).lineWidth(600);
            String[] ids = {"follow", "roam", "recall", "store", "restore", "back"};
            String[] labels = {"Close Proximity", "Roam / Wander", "Recall Nearby", "Desummon / Store", "Resummon Original", "Back"};
            class_1792[] icons = {class_1802.field_8719, class_1802.field_8270, class_1802.field_8634, class_1802.field_8466, class_1802.field_8288, class_1802.field_8107};
            // Same six-button set as the generic page, spread wider: columns at -1.68, 0 and 1.68,
            // rows at 0.52 and -0.43.
            for (int i = 0; i < ids.length; i++) {
                double x = (i % 3 - 1) * 1.68;
                double y = 0.52 - i / 3 * 0.95;
                String key = ids[i];
                float cardScale = 0.97991073F;
                // The panel tag gets the unscaled centre, while the item itself and the button
                // below are placed with their own different scale factors.
                builder.item(key + "-card", panel((float) x, (float) y, 1.48f, 0.73f, false), x * cardScale, y * cardScale, .02, 1).itemMode("gui").spin(180).scale(1.48f * cardScale, 0.73f * cardScale, .02f);
                builder.item(key + "-icon", new class_1799(icons[i]), x, y + 0.15, -.03, 0.26f);
                courtLabel(player, builder, key + "-label", labels[i], x, y - 0.17, 0.38f);
                float buttonScale = 0.9308036F;
                builder.button(key, key, x * buttonScale, y * buttonScale, -.09, 1.35f * buttonScale, 0.64f * buttonScale).hover(key + "-card");
            }
            builder.text("message", class_2561.method_43470(message).method_27694(s -> s.method_36139(0xFFF2D3).method_27704(new net.minecraft.class_2960("grimwake_reborn:beel_body"))), 0, -1.07, -.06, 0.23f).lineWidth(600);
        });
    }

    /**
     * Wraps the given number as CustomModelData on one fixed item, so the card and frame images
     * differ only by that number.
     */
    private static class_1799 paper(int model) {
        class_1799 stack = new class_1799(class_1802.field_8407);
        stack.method_7948().method_10569("CustomModelData", model);
        return stack;
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private SummonCompanionMenu() {
    }
}
