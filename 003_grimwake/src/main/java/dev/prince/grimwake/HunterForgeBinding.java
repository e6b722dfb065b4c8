/*
 * Builds and drives a three-page journal menu for binding a captured beast's soul to a held
 * weapon. prepare snapshots the held weapon, up to five captive tokens and a ledger quote into a
 * per-player View, and render reads that View to summon positioned text and item displays plus
 * clickable buttons. choose handles button actions, updating the selection, sealing through the
 * ledger, or switching pages by writing the page number to a scoreboard entry and asking for a
 * rerender. prepare must run for a player before render or choose will do anything, and the View
 * lives until clear is called.
 */
package dev.prince.grimwake;

import dev.prince.grimwake.blacksmith.BeastBindingRules;
import dev.prince.grimwake.blacksmith.BlacksmithSoulLedger;
import dev.prince.grimwake.blacksmith.BlacksmithSoulReturns;
import dev.prince.grimwake.blacksmith.BlacksmithSoulShots;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1304;
import net.minecraft.class_1322;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1826;
import net.minecraft.class_2168;
import net.minecraft.class_2487;
import net.minecraft.class_2519;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.class_5250;
import net.minecraft.class_7923;

public final class HunterForgeBinding {
    /**
     * Page ids are negative and contiguous, so page() accepts exactly -26 through -24; any other
     * value belongs to a different menu.
     */
    public static final int SPLIT = -24, CONFIRM = -25, LEDGER = -26;
    /**
     * Action ids are offsets from BASE: +0 to +4 pick a captive row, +5 opens the seal
     * confirmation, +6 opens the ledger, +7 seals, +8 is the footer's back button, and +20 to +26
     * are the ledger's seven ID buttons.
     */
    public static final int BASE = 29200;
    private static final class_2960 FONT = new class_2960(
            "grimwake_reborn", "beel_court");
    /**
     * Per-player menu state keyed by UUID; it is a plain HashMap, so all access is expected to
     * come from one thread.
     */
    private static final Map<UUID, View> VIEWS = new HashMap<>();

    private HunterForgeBinding() {}

    public static boolean page(int value) { return value <= SPLIT && value >= LEDGER; }

    public static String title(int value) {
        // Anything that is neither SPLIT nor CONFIRM gets the ledger title, including values
        // outside the page range.
        return value == SPLIT ? "BEAST BINDING" : value == CONFIRM ? "SEAL OATH" : "SEVEN SINBOUND";
    }

    public static void clear(UUID player) { VIEWS.remove(player); }

    public static void clear() { VIEWS.clear(); }

    /**
     * Stores the page number as the player's "ht.page" score, which is how the next rerender knows
     * which page to draw.
     */
    private static void setPage(class_3222 player, int page) {
        player.method_7327().method_1180(player.method_5820(),
                player.method_7327().method_1165("ht.page")).method_1128(page);
    }

    public static void prepare(class_3222 player, int page) {
        // A View is created for any page, but only the SPLIT page refreshes it; the CONFIRM and
        // LEDGER pages reuse the weapon, selection and quote captured when SPLIT was last
        // prepared.
        View view = VIEWS.computeIfAbsent(player.method_5667(), uuid -> new View());
        if (page != SPLIT) return;
        view.weapon = player.method_6047().method_7972();
        List<HunterSubdue.Captive> captives = HunterSubdue.list(player);
        // At most five captives are listed, matching the five row actions BASE+0 to BASE+4.
        view.shown = captives.stream().limit(5).map(HunterSubdue.Captive::token).toList();
        // Keeps the previous selection while it is still listed; otherwise falls back to the first
        // listed captive, or null when there are none.
        if (!view.shown.contains(view.selected))
            view.selected = view.shown.isEmpty() ? null : view.shown.get(0);
        // The quote is recomputed every time SPLIT is prepared, so it reflects the current weapon
        // and selection even when the selection is null.
        view.quote = BlacksmithSoulLedger.quote(player, view.selected);
    }

    /** Maps a point on the 1536x1024 journal to a command prefix positioned relative to the eyes. */
    private static String position(double x, double y, double z) {
        // Horizontal offset is zero at the page centre and grows towards the left edge; for x = 0
        // and z = 2.2 it is 0.5 * 4.2 * 2.2 / 2.4941 * 1.12, about 2.075 blocks.
        double jx = ((0.5 - x / 1536.0) * 4.2 * z / 2.4941)
                * 1.12;
        // Vertical offset includes a 0.05 lift; for y = 1024 and z = 2.2 it is (-1.4 + 0.05) *
        // 0.882 * 1.12, about -1.334 blocks.
        double jy = (((0.5 - y / 1024.0) * 2.8 + 0.05) * z / 2.4941)
                * 1.12;
        return String.format(Locale.ROOT,
                "execute anchored eyes positioned ^%.5f ^%.5f ^%.5f", jx, jy, z);
    }

    /**
     * Summons one centred, full-bright text display tagged ht.menu and ht.new in the journal font
     * and colour, then runs the stamp function on it.
     */
    static void light(class_2168 source, double x, double y, class_2561 rawText,
                      float maximumText, int width) {
        class_5250 text = rawText.method_27661()
                .method_10862(class_2583.field_24360
                        .method_27704(FONT).method_36139(0xE4D3AD));
        // The wrapped line count depends on the line width, so the same text drops lower when the
        // width is narrower.
        int lines = HunterBestiaryJournal.textLinesForTests(rawText.getString(), width);
        // Text sits slightly closer than items (2.2) and creature previews (2.24), but it is
        // placed with the same formula as position.
        double z = 2.1765;
        double jx = (0.5 - x / 1536.0) * 4.2 * z / 2.4941;
        double jy = ((0.5 - y / 1024.0) * 2.8 + 0.05) * z / 2.4941;
        double heightScale = 1.12;
        jx *= heightScale;
        jy *= heightScale;
        // Moves the anchor down by the text block's height; for scale 0.2 with two lines the drop
        // is 0.2 * (0.195 + 0.1375) * 1.12, about 0.0745 blocks.
        jy -= maximumText * (0.195 + 0.1375 * (lines - 1)) * heightScale;
        HunterBestiaryJournal.run(source, String.format(Locale.ROOT,
                "execute anchored eyes positioned ^%.5f ^%.5f ^%.5f run summon "
                        + "minecraft:text_display ~ ~ ~ {Tags:[\"ht.menu\",\"ht.new\"],"
                        + "text:%s,billboard:\"center\",background:0,line_width:%d,"
                        + "alignment:\"center\",brightness:{sky:15,block:15},"
                        + "transformation:{translation:[0f,0f,0f],left_rotation:[0f,0f,0f,1f],"
                        + "right_rotation:[0f,0f,0f,1f],scale:[%.5ff,%.5ff,%.5ff]}}",
                jx, jy, z, class_2519.method_10706(class_2561.class_2562.method_10867(text)),
                width, maximumText * heightScale, maximumText * heightScale, maximumText));
        HunterBestiaryJournal.run(source, "function hunter:menu/stamp");
    }

    private static void label(class_2168 source, double x, double y, String value,
                              float scale, int width) {
        light(source, x, y, class_2561.method_43470(value), scale, width);
    }

    private static void item(class_2168 source, double x, double y, class_1799 stack, float scale) {
        // An empty stack draws nothing and runs no stamp.
        if (stack.method_7960()) return;
        double z = 2.2;
        String command = position(x, y, z) + String.format(Locale.ROOT,
                " run summon minecraft:item_display ~ ~ ~ {Tags:[\"ht.menu\",\"ht.new\"],"
                        + "item:%s,item_display:\"gui\",billboard:\"center\","
                        + "brightness:{sky:15,block:15},transformation:{"
                        + "translation:[0f,0f,0f],left_rotation:[0f,0f,0f,1f],"
                        + "right_rotation:[0f,0f,0f,1f],scale:[%.5ff,%.5ff,%.5ff]}}",
                stack.method_46651(1).method_7953(new class_2487()),
                scale * 1.12, scale * 1.12, scale);
        HunterBestiaryJournal.run(source, command);
        HunterBestiaryJournal.run(source, "function hunter:menu/stamp");
    }

    /**
     * Draws a creature preview as a hunter_menu_panel item carrying poster 17, the entity type
     * string and a fallback item id; the extra ht.preview tag marks it apart from other menu
     * displays.
     */
    public static void creature(class_2168 source, double x, double y, String rawType, float size) {
        class_2960 type = class_2960.method_12829(rawType);
        // Unparseable ids and ids that are not registered entity types are skipped silently, so a
        // captive with no type draws no preview.
        if (type == null || !class_7923.field_41177.method_10250(type)) return;
        class_1826 egg = class_1826.method_8019(class_7923.field_41177.method_10223(type));
        // When the type has no spawn egg, a fixed default item id is stored as the fallback
        // instead.
        class_1792 fallback = egg == null ? class_1802.field_8448 : egg;
        class_2487 stack = new class_2487();
        stack.method_10582("id", "grimwake_reborn:hunter_menu_panel");
        stack.method_10567("Count", (byte) 1);
        class_2487 custom = new class_2487();
        custom.method_10569("poster", 17);
        custom.method_10582("entity_type", rawType);
        custom.method_10582("fallback", class_7923.field_41178.method_10221(fallback).toString());
        stack.method_10566("tag", custom);
        double z = 2.24;
        String command = position(x, y, z) + String.format(Locale.ROOT,
                " run summon minecraft:item_display ~ ~ ~ {"
                        + "Tags:[\"ht.menu\",\"ht.new\",\"ht.preview\"],item:%s,"
                        + "item_display:\"gui\",billboard:\"center\","
                        + "brightness:{sky:15,block:15},transformation:{"
                        + "translation:[0f,0f,0f],left_rotation:[0f,0f,0f,1f],"
                        + "right_rotation:[0f,0f,0f,1f],scale:[%.5ff,%.5ff,.35f]}}",
                stack, size, size);
        HunterBestiaryJournal.run(source, command);
        HunterBestiaryJournal.run(source, "function hunter:menu/stamp");
    }

    private static String n(double value) { return HunterBestiaryDetails.number(value); }

    private static class_1799 ledgerIcon(BlacksmithSoulLedger.Soul soul) {
        class_2487 root = soul.weapon.method_10553();
        root.method_10562("tag").method_10551("GrimwakeSoul");
        return class_1799.method_7915(root);
    }

    /**
     * Estimates damage from the weapon's main-hand attack modifiers: the first operation adds to a
     * base of 1, the second is summed into one factor, and each of the third multiplies on its
     * own. For a +6 modifier of the first kind and +0.5 of the second, the result is 7 * 1.5 =
     * 10.5.
     */
    private static double weaponDamage(class_1799 stack) {
        double base = 1, add = 0, multiply = 1;
        for (class_1322 modifier : stack.method_7926(class_1304.field_6173)
                .get(class_5134.field_23721))
            switch (modifier.method_6182()) {
                case field_6328 -> base += modifier.method_6186();
                case field_6330 -> add += modifier.method_6186();
                case field_6331 -> multiply *= 1 + modifier.method_6186();
                default -> { }
            }
        return base * (1 + add) * multiply;
    }

    private static void card(class_2168 source, int slot, String title, String body, int action) {
        // Cards form a three-column grid; slot 4 lands at x = 350.5 + 423 = 773.5 and y = 212 +
        // 347 = 559.
        double x = 350.5 + (slot % 3) * 423, y = 212 + (slot / 3) * 347;
        label(source, x, y, title, 0.23F, 220);
        label(source, x, y + 120, body, 0.18F, 215);
        // A negative action means an information-only card with no confirm label or button.
        if (action >= 0) {
            label(source, x, y + 270, "Confirm ▶", 0.21F, 180);
            HunterBestiaryJournal.button(source, x, y + 155, 390, 295, action);
        }
    }

    public static void render(class_2168 source, int page) {
        class_3222 player = source.method_44023();
        View view = VIEWS.get(player.method_5667());
        // Nothing is drawn for a player without a View, for example before prepare has run or
        // after clear.
        if (view == null) return;
        if (page == SPLIT) {
            label(source, 428.5, 215, "WEAPON", 0.25F, 270);
            if (view.weapon.method_7960()) label(source, 428.5, 430,
                    "Hold a durable weapon\nAny melee, bow, crossbow or modded weapon",
                    0.2F, 250);
            else {
                item(source, 428.5, 405, view.weapon, 0.48F);
                light(source, 428.5, 576, view.weapon.method_7964(),
                        0.23F, 280);
                label(source, 428.5, 649, "Weapon damage " + n(weaponDamage(view.weapon))
                                + "\nDurability " + Math.max(0, view.weapon.method_7936()
                                - view.weapon.method_7919()) + " / " + view.weapon.method_7936(),
                        0.19F, 270);
            }
            // A soul already sealed on the weapon takes priority: its stats replace the captive
            // list, and no seal description is drawn for the weapon.
            BlacksmithSoulLedger.Soul existing = BlacksmithSoulLedger.get(player.method_5682())
                    .valid(view.weapon);
            // The selected captive is looked up fresh in the bank, so a captive that has left
            // storage since prepare renders as no selection.
            HunterSubdue.Stored selected = HunterSubdue.Bank.get(player.method_5682())
                    .entry(player.method_5667()).creatures.stream()
                    .filter(value -> value.token.equals(view.selected)).findFirst().orElse(null);
            label(source, 1117, 215, existing == null ? "CAPTURED BEAST" : "SEALED BEAST",
                    0.25F, 260);
            if (existing != null) {
                creature(source, 1117, 410, existing.type, 1.48F);
                label(source, 1117, 563, existing.name, 0.23F, 255);
                label(source, 1117, 626, "Base HP " + n(existing.health) + " · Base damage " + n(existing.attack)
                        + "\nSummoned bonus HP +" + n(BeastBindingRules.summonHealthBonus(existing.health)),
                        0.18F, 255);
                // For a bound weapon, the sin name and soul damage go in the left column under the
                // weapon stats.
                label(source, 428.5, 729, BlacksmithSoulLedger.SINS.get(existing.sin)
                        + " · +" + n(existing.damageBonus()) + " soul damage", 0.2F, 265);
                label(source, 1117, 755, "Already bound\nBonded: " + existing.bondedName, 0.19F, 250);
            } else if (selected != null) {
                creature(source, 1117, 405, selected.type == null ? "" : selected.type.toString(),
                        1.4F);
                label(source, 1117, 541, selected.name, 0.23F, 250);
                // The selected captive's stats are shown only when the quote allows sealing; a
                // denied quote shows just the name and the row list.
                if (view.quote.allowed())
                    label(source, 1117, 593, "Base HP " + n(view.quote.health()) + " · Base damage "
                                    + n(view.quote.attack()) + "\nSummoned bonus HP +"
                                    + n(BeastBindingRules.summonHealthBonus(view.quote.health())),
                            0.18F, 255);
                for (int index = 0; index < view.shown.size(); index++) {
                    UUID token = view.shown.get(index);
                    HunterSubdue.Stored captive = HunterSubdue.Bank.get(player.method_5682())
                            .entry(player.method_5667()).creatures.stream()
                            .filter(value -> value.token.equals(token)).findFirst().orElse(null);
                    if (captive == null) continue;
                    // Names longer than 28 characters are cut to 27 plus an ellipsis so a row fits
                    // its 470-wide button.
                    String name = captive.name.length() > 28
                            ? captive.name.substring(0, 27) + "…" : captive.name;
                    // Rows are 31 units apart starting at 689, and the row index doubles as the
                    // action offset, so button BASE+i always selects shown.get(i).
                    label(source, 1117, 689 + index * 31,
                            (token.equals(view.selected) ? "◆ " : "") + name, 0.17F, 260);
                    HunterBestiaryJournal.button(source, 1117, 689 + index * 31,
                            470, 29, BASE + index);
                }
            } else label(source, 1117, 425, "No captured beasts\nUse Hunter Subdue first",
                    0.21F, 255);
            // The seal button appears only for an allowed quote, which choose checks again before
            // switching to CONFIRM.
            boolean ready = view.quote != null && view.quote.allowed();
            label(source, 773.5, 511, ready ? "SEAL" : "—", 0.23F, 70);
            if (ready) HunterBestiaryJournal.button(source, 773.5, 512, 115, 76, BASE + 5);
            if (existing == null) label(source, 428.5, 735, ready
                            ? "Adds +" + n(view.quote.damageBonus()) + (BlacksmithSoulShots.shooter(view.weapon)
                                    ? " damage to every shot" : " weapon damage")
                                    + "\nBase attack +8% HP +5"
                            : view.quote.denial(), 0.18F, 270);
            label(source, 773.5, 760, "LEDGER", 0.18F, 85);
            HunterBestiaryJournal.button(source, 773.5, 760, 115, 58, BASE + 6);
        } else if (page == CONFIRM) {
            BlacksmithSoulLedger.Quote quote = view.quote;
            boolean allowed = quote != null && quote.allowed();
            card(source, 0, "HELD WEAPON", allowed ? quote.weapon().method_7964().getString()
                    : "Unavailable", -1);
            card(source, 1, "SOUL STATS", allowed ? "Base HP " + n(quote.health())
                            + (BlacksmithSoulShots.shooter(quote.weapon()) ? "\nDamage per shot +"
                                    : "\nWeapon damage +") + n(quote.damageBonus())
                            + "\nSummoned HP +" + n(BeastBindingRules.summonHealthBonus(
                            quote.health()))
                    : "Select a captive again", -1);
            // Only this card carries an action, and only when the quote is allowed, so the other
            // five cards are text only.
            card(source, 2, "SEAL THE OATH", "Moves one original captive\nOne soul per weapon"
                    + "\nSeven active slots per smith", allowed ? BASE + 7 : -1);
            card(source, 3, "TRANSFERABLE", "Gift to other players\nReturns after 7 days offline"
                    + "\nWaits safely if storage is full", -1);
            card(source, 4, "SOUL SAFETY", "Weapon locked while summoned\nDeath: soul returns with"
                    + " cooldown\nWeapon break: beast released", -1);
            card(source, 5, "SUMMON CONTROLS", "Key: summon · close / roam\nShift + key: dismiss"
                    + "\nLasts 1 min, arrives fully healed", -1);
        } else {
            List<BlacksmithSoulLedger.Soul> created = BlacksmithSoulLedger.get(player.method_5682())
                    .created(player.method_5667());
            // Seven sin slots in fixed order: four on the top row and three below, shifted right
            // by half a column (452.5 = 292 + 160.5) to centre them.
            for (int sin = 0; sin < 7; sin++) {
                int xSlot = sin;
                // If the ledger holds more than one soul for the same sin, only the first one
                // found is shown.
                BlacksmithSoulLedger.Soul soul = created.stream()
                        .filter(value -> value.sin == xSlot).findFirst().orElse(null);
                double x = sin < 4 ? 292 + sin * 321 : 452.5 + (sin - 4) * 321;
                double y = sin < 4 ? 216 : 559;
                label(source, x, y, BlacksmithSoulLedger.SINS.get(sin), 0.23F, 190);
                if (soul == null) label(source, x, y + 145, "Unforged", 0.19F, 190);
                else {
                    item(source, x, y + 124, ledgerIcon(soul), 0.23F);
                    // A pending return makes the text smaller to fit the extra line.
                    boolean pending = BlacksmithSoulReturns.pending(player.method_5682(), soul.id);
                    label(source, x, y + 225, soul.bondedName + (pending ? "\nReturn pending" : ""),
                            pending ? 0.17F : 0.19F, 190);
                    // Only the first 8 characters of the soul id are printed; the button sends the
                    // full id to chat.
                    label(source, x, y + 275, soul.id.toString().substring(0, 8) + " · ID ▶",
                            0.14F, 180);
                    HunterBestiaryJournal.button(source, x, y + 275, 240, 35, BASE + 20 + sin);
                }
            }
        }
    }

    /**
     * Returns 0 when the action is not handled on the current page; otherwise it returns the
     * rerender result, or 1 for ledger ID requests, which print to chat without redrawing.
     */
    public static int choose(class_2168 source, int currentPage, int action) {
        class_3222 player = source.method_44023();
        View view = VIEWS.get(player.method_5667());
        if (view == null) return 0;
        // 29208 is BASE+8, the footer's back button on CONFIRM and LEDGER; it is checked before
        // the page tests so it works from either page.
        if (action == 29208) {
            setPage(player, SPLIT);
            return HunterBestiaryJournal.run(source, "function hunter:menu/rerender");
        }
        if (currentPage == SPLIT) {
            if (action >= BASE && action < BASE + 5) {
                int index = action - BASE;
                // A row index past the currently listed captives is ignored.
                if (index >= view.shown.size()) return 0;
                // Only the selection changes here; the quote shown with it comes from whatever
                // rebuilds the View.
                view.selected = view.shown.get(index);
            } else if (action == BASE + 5) {
                if (view.quote == null || !view.quote.allowed()) return 0;
                setPage(player, CONFIRM);
            } else if (action == BASE + 6) setPage(player, LEDGER);
            else return 0;
        } else if (currentPage == LEDGER && action >= BASE + 20 && action < BASE + 27) {
            int sin = action - BASE - 20;
            BlacksmithSoulLedger.Soul soul = BlacksmithSoulLedger.get(player.method_5682())
                    .created(player.method_5667()).stream()
                    .filter(value -> value.sin == sin).findFirst().orElse(null);
            if (soul == null) return 0;
            String weaponId = soul.id.toString();
            // The first message copies the full weapon id to the clipboard when clicked.
            player.method_7353(class_2561.method_43470(BlacksmithSoulLedger.SINS.get(sin)
                            + " weapon ID: " + weaponId)
                    .method_27694(style -> style.method_10958(new class_2558(
                            class_2558.class_2559.field_21462, weaponId))), false);
            // The second message puts a prefilled return command for this player and weapon into
            // the chat box when clicked.
            player.method_7353(class_2561.method_43470("Admin return: /grimwake_soul_return "
                            + player.method_5667() + " weapon " + weaponId)
                    .method_27694(style -> style.method_10958(new class_2558(
                            class_2558.class_2559.field_11745,
                            "/grimwake_soul_return " + player.method_5667()
                                    + " weapon " + weaponId))), false);
            return 1;
        } else if (currentPage == CONFIRM && action == BASE + 7) {
            // Seals using the quote captured on the SPLIT page, sends the resulting message to the
            // player, then returns to SPLIT.
            player.method_7353(class_2561.method_43470(BlacksmithSoulLedger.seal(player, view.quote)),
                    false);
            setPage(player, SPLIT);
        } else return 0;
        return HunterBestiaryJournal.run(source, "function hunter:menu/rerender");
    }

    public static void header(class_2168 source, int page) {
        label(source, 358, 126, title(page), 0.29F, 220);
    }

    public static void footer(class_2168 source, int page) {
        label(source, 773.5, 902.5, page == SPLIT ? "Back to Forge" : "Back to Beast Binding",
                0.24F, 250);
        // On SPLIT the button sends action 245, which choose here does not handle; on other pages
        // it sends BASE+8, which returns to SPLIT.
        HunterBestiaryJournal.button(source, 773.5, 902.5, 500, 57,
                page == SPLIT ? 245 : BASE + 8);
    }

    /**
     * Holds one player's SPLIT-page snapshot; the defaults (empty list, empty stack, null quote)
     * apply until prepare runs with SPLIT.
     */
    private static final class View {
        UUID selected;
        List<UUID> shown = List.of();
        class_1799 weapon = class_1799.field_8037;
        BlacksmithSoulLedger.Quote quote;
    }
}
