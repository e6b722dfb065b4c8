/*
 * Drives a scoreboard-paged forge menu. The commands open it, render draws the page stored in the
 * player's ht.page score, and choose acts on the button value stored as #choice in ht.tmp. Pages
 * have negative ids and buttons carry BASE plus an offset. Pages that HunterForgeHome,
 * HunterForgeCraft, HunterForgeBinding or HunterForgeThemes recognise through their page checks
 * are handed to those classes. render stores the held item in QUOTES, and choose checks it before
 * chest labelling, upgrading or disassembling, so render must run before choose for those actions.
 * Per-player state here and in three helper classes is dropped on disconnect, and all of it is
 * dropped on server stop.
 */
package dev.prince.grimwake;

import dev.prince.grimwake.blacksmith.BlacksmithChestCategories;
import dev.prince.grimwake.blacksmith.BlacksmithCrafting;
import dev.prince.grimwake.blacksmith.BlacksmithDisassembly;
import dev.prince.grimwake.blacksmith.BlacksmithGear;
import dev.prince.grimwake.blacksmith.BlacksmithHunterStash;
import dev.prince.grimwake.blacksmith.BlacksmithLavaForge;
import dev.prince.grimwake.blacksmith.BlacksmithSortingNetwork;
import dev.prince.grimwake.blacksmith.BlacksmithSoulLedger;
import dev.prince.grimwake.blacksmith.BlacksmithState;
import dev.prince.grimwake.blacksmith.VillageBlacksmith;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * Registered as a mod initializer. All menu logic is static, so shared state lives only in QUOTES
 * and the helper classes.
 */
public final class HunterForgeMenu implements ModInitializer {
    /**
     * Page ids are negative so they can share the ht.page score with the other ids accepted in
     * render. HUB is the page that open selects.
     */
    public static final int HUB = -10;
    public static final int UPGRADES = -12;
    public static final int GOLEMS = -13;
    public static final int MASTERY = -14;
    public static final int DISASSEMBLY = -15;
    public static final int CHESTS = -16;
    public static final int CHESTS_MORE = -17;
    /**
     * Raw choice value that non-hub, non-chest, non-craft pages give their back button. It lies
     * outside the BASE range, so no branch of choose in this class reacts to it.
     */
    public static final int OPEN = 245;
    /**
     * Button values are BASE plus an offset: +0 to +5 hub cards, +20 to +23 upgrade branches, +30
     * to +35 golem actions, +40 disassembly, +50 to +59 chest categories, +60 and +61 chest paging
     * and exit, +90 and +118 hub side buttons, and +109 craft browse.
     */
    public static final int BASE = 29000;
    /**
     * Keyed by player UUID. It holds the held item captured during the latest render, which choose
     * reads for chest labelling, upgrades and disassembly. Entries stay until disconnect or server
     * stop.
     */
    private static final Map<UUID, class_1799> QUOTES = new HashMap<>();

    @Override
    public void onInitialize() {
        HunterForgeThemes.initialize();
        // Every subcommand sits under one literal whose requires predicate calls method_9259(2) on
        // the source. The workbench subcommand passes null as the second argument to
        // HunterForgeCraft.command.
        CommandRegistrationCallback.EVENT.register((d, r, e) -> d.register(class_2170.method_9247("grimwake_hunter_forge")
                .requires(s -> s.method_9259(2))
                .then(class_2170.method_9247("open").executes(c -> open(c.getSource())))
                .then(class_2170.method_9247("chests").executes(c -> openChests(c.getSource())))
                .then(class_2170.method_9247("render").executes(c -> render(c.getSource())))
                .then(class_2170.method_9247("choose").executes(c -> choose(c.getSource())))
                .then(class_2170.method_9247("workbench").executes(c -> HunterForgeCraft.command(c.getSource(), null)))));
        // Drops the leaving player's stored item and their entries in the home, craft and binding
        // helpers, so nothing keyed by that UUID lingers after they leave.
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> { QUOTES.remove(h.field_14140.method_5667()); HunterForgeHome.clear(h.field_14140.method_5667()); HunterForgeCraft.clear(h.field_14140.method_5667()); HunterForgeBinding.clear(h.field_14140.method_5667()); });
        // On server stop, every map is cleared wholesale rather than per player.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> { QUOTES.clear(); HunterForgeHome.clear(); HunterForgeCraft.clear(); HunterForgeBinding.clear(); });
    }

    /**
     * A source passes only when it yields a player and that player passes both the HunterRain and
     * VillageBlacksmith checks. The null test comes first, so the later calls never receive a null
     * player.
     */
    private static boolean eligible(class_2168 s) {
        return s.method_44023() != null && HunterRain.eligible(s.method_44023()) && VillageBlacksmith.active(s.method_44023());
    }

    /**
     * Reads the player's score in the named objective. A missing objective yields 0, which render
     * rejects unless a helper's page check accepts 0.
     */
    private static int score(class_3222 p, String name) {
        var o = p.method_7327().method_1165(name);
        return o == null ? 0
                : p.method_7327().method_1180(p.method_5820(), o).method_1126();
    }

    /**
     * Writes the page id. If ht.page does not exist, the write is skipped silently and the next
     * render sees whatever value was there before.
     */
    private static void page(class_3222 p, int value) {
        var o = p.method_7327().method_1165("ht.page");
        if (o != null)
            p.method_7327().method_1180(p.method_5820(), o).method_1128(value);
    }

    /**
     * Closes the hoarder UI and points ht.page at the hub. When ht.ui is 1, it runs the rerender
     * function instead of calling render directly.
     */
    public static int open(class_2168 s) {
        if (!eligible(s))
            return 0;
        HunterBestiaryJournal.run(s, "function hoarder:ui/close");
        page(s.method_44023(), HUB);
        return score(s.method_44023(), "ht.ui") == 1 ? HunterBestiaryJournal.run(s, "function hunter:menu/rerender")
                : render(s);
    }

    /**
     * Same flow as open, but it lands on the first chest-label page.
     */
    public static int openChests(class_2168 s) {
        if (!eligible(s))
            return 0;
        HunterBestiaryJournal.run(s, "function hoarder:ui/close");
        page(s.method_44023(), CHESTS);
        return score(s.method_44023(), "ht.ui") == 1 ? HunterBestiaryJournal.run(s, "function hunter:menu/rerender")
                : render(s);
    }

    /**
     * Convenience overload whose action label defaults to "Open".
     */
    private static void card(class_2168 s, int slot, String title, String body, int choice) {
        card(s, slot, title, body, choice, "Open");
    }

    static void card(class_2168 s, int slot, String title, String body, int choice, String label) {
        // Cards sit on a three-column grid. For slot 4, x = 350.5 + 1·423 = 773.5 and y = 212 +
        // 1·347 = 559, the same point heldGear uses for its sealed-beast text.
        double x = 350.5 + slot % 3 * 423, y = 212 + slot / 3 * 347;
        HunterBestiaryJournal.text(s, x, y, class_2561.method_43470(title), .24f, 220);
        HunterBestiaryJournal.text(s, x, y + 120, class_2561.method_43470(body), .18f, 215);
        // A negative choice makes the card display-only: there is no action label and no button. A
        // button spans 390×295, centred 155 below the title.
        if (choice >= 0) {
            HunterBestiaryJournal.text(s, x, y + 270, class_2561.method_43470(label + " ▶"), .21f, 180);
            HunterBestiaryJournal.button(s, x, y + 155, 390, 295, choice);
        }
    }

    private static void action(class_2168 s, int slot, String title, String body, int choice) {
        card(s, slot, title, body, choice);
    }

    /**
     * Fills slot 4 of the upgrade page. When the soul ledger finds no valid soul on the held item,
     * it draws an artwork card, using a fixed icon if the hand is empty. Otherwise it draws the
     * bound creature and its soul damage bonus at slot 4's coordinates.
     */
    private static void heldGear(class_2168 s) {
        class_3222 p = s.method_44023();
        class_1799 held = p.method_6047();
        BlacksmithSoulLedger.Soul soul = BlacksmithSoulLedger.get(p.method_5682()).valid(held);
        if (soul == null) {
            HunterForgeArtwork.card(s, 4, "HELD GEAR", held.method_7960() ? "Hold the gear to upgrade"
                    : held.method_7964().getString() + "\nPick a branch to upgrade", 0,
                    held.method_7960() ? class_1802.field_8694 : held.method_7909(), -1, "");
            return;
        }
        HunterBestiaryJournal.text(s, 773.5, 559, class_2561.method_43470("SEALED BEAST"), .24f, 220);
        HunterBestiaryJournal.text(s, 773.5, 611, held.method_7964(), .18f, 215);
        HunterForgeBinding.creature(s, 773.5, 708, soul.type, .85f);
        HunterBestiaryJournal.text(s, 773.5, 811,
                class_2561.method_43470(soul.name + " · +" + HunterBestiaryDetails.number(soul.damageBonus()) + " soul damage"), .17f,
                220);
    }

    public static int render(class_2168 s) {
        if (!eligible(s))
            return 0;
        class_3222 p = s.method_44023();
        int current = score(p, "ht.page");
        // Refuses any page id that neither this class nor a helper recognises, so a stale or unset
        // ht.page draws nothing and returns 0.
        if (!Set.of(HUB, UPGRADES, GOLEMS, MASTERY, DISASSEMBLY, CHESTS, CHESTS_MORE).contains(current)
                && !HunterForgeHome.page(current) && !HunterForgeCraft.page(current)
                && !HunterForgeBinding.page(current) && !HunterForgeThemes.page(current))
            return 0;
        BlacksmithState.State st = BlacksmithState.get(p).player(p.method_5667());
        // Captured before drawing, so choose can later tell whether the held item changed between
        // viewing the page and clicking.
        QUOTES.put(p.method_5667(), p.method_6047().method_7972());
        // Preparation runs outside the sequence callback. HunterForgeHome.prepare is called for
        // every page, while the craft and binding helpers prepare only on their own pages.
        HunterForgeHome.prepare(p, current);
        if (HunterForgeCraft.page(current))
            HunterForgeCraft.prepare(p, current);
        if (HunterForgeBinding.page(current))
            HunterForgeBinding.prepare(p, current);
        // All drawing happens inside HunterBestiaryJournal.sequence. The begin function runs
        // first, and ht.page is set again to current before the HUD decoration.
        return HunterBestiaryJournal.sequence(s, () -> {
            HunterBestiaryJournal.run(s, "function hunter:menu/begin");
            HunterBestiaryJournal.run(s, "scoreboard players set @s ht.page " + current);
            HunterBestiaryJournal.run(s, "function hunter:hud/decorate");
            // Theme pages draw everything themselves and skip the shared title and back button.
            if (HunterForgeThemes.page(current)) {
                HunterForgeThemes.render(s, current);
                return;
            }
            // Binding pages supply their own header and footer, so the return also skips the
            // shared back button below.
            if (HunterForgeBinding.page(current)) {
                HunterForgeBinding.header(s, current);
                HunterForgeBinding.render(s, current);
                HunterForgeBinding.footer(s, current);
                return;
            } else {
                // Craft and home titles are checked first. Any remaining id not matched explicitly
                // falls through to "DISASSEMBLE".
                HunterBestiaryJournal.text(s, 358, 126,
                class_2561.method_43470(HunterForgeCraft.page(current) ? HunterForgeCraft.title(current)
                        : HunterForgeHome.page(current) ? HunterForgeHome.title(current)
                        : current == HUB ? "FORGE"
                                : current == UPGRADES ? "UPGRADE"
                                        : current == GOLEMS ? "GOLEMS"
                                                : current == MASTERY ? "MASTERY"
                                                        : current == CHESTS || current == CHESTS_MORE ? "CHEST LABELS"
                                                                : "DISASSEMBLE"),
                .32f, 190);
        switch (current) {
            case CHESTS, CHESTS_MORE -> {
                // The categories are split five per page: CHESTS shows ORDER entries 0–4 and
                // CHESTS_MORE shows entries 5–9.
                int offset = current == CHESTS ? 0 : 5;
                boolean held = BlacksmithChestCategories.isChest(p.method_6047());
                for (int i = 0; i < 5; i++) {
                    String category = BlacksmithChestCategories.ORDER.get(offset + i);
                    // Category buttons exist only while a chest is held. For example, slot 2 on
                    // CHESTS_MORE gets 29000 + 50 + 5 + 2 = 29057, which choose maps back to ORDER
                    // index 7.
                    HunterForgeArtwork.category(s, i,
                            BlacksmithChestCategories.title(category).toUpperCase(Locale.ROOT),
                            held
                                    ? "Categorize held chest\n×" + p.method_6047().method_7947() + " held"
                                    : "Hold a chest stack",
                            category, held ? BASE + 50 + offset + i : -1);
                }
                // Slot 5 flips between the two chest pages through BASE + 60. Its title names the
                // page it leads to.
                HunterForgeArtwork.card(s, 5, current == CHESTS ? "MORE CATEGORIES" : "FIRST CATEGORIES",
                        "Full stack kept\nNames saved on placement", 0, class_1802.field_8107, BASE + 60,
                        "Next");
            }
            // Hub cards use BASE + 0 to BASE + 5, and choose turns them into page ids.
            case HUB -> {
                HunterForgeArtwork.card(s, 0, "WORKBENCH", "Bench · blueprints · smithing\nor type /hunter forge <item>",
                        25, null, BASE, "Open");
                HunterForgeArtwork.card(s, 1, "UPGRADE", "Improve the gear you hold\nFour branches · five ranks", 0,
                        class_1802.field_8523, BASE + 1, "Open");
                HunterForgeArtwork.card(s, 2, "BEAST BINDING", "Seal a captured beast into\nany weapon · summon it later", 0,
                        class_1802.field_22016, BASE + 2, "Open");
                HunterForgeArtwork.card(s, 3, "DISASSEMBLE", "Take gear apart for its\nmaterials · review first", 0,
                        class_1802.field_16311, BASE + 3, "Open");
                HunterForgeArtwork.card(s, 4, "HOME & SORTING", "Remembered chests, golem\nsorting and stash dispatch",
                        29, null, BASE + 4, "Open");
                HunterForgeArtwork.card(s, 5, "FORGE MASTERY", "Level " + st.level + " / 5 · " + st.mastery
                        + " points\nEarned through metalwork", 28, null, BASE + 5, "Open");
            }
            case UPGRADES -> {
                // Branch order here must match the array in choose, because button BASE + 20 + i
                // is turned back into paths[i] there.
                String[] paths = {
                        "armor", "toughness", "durability", "damage"
                };
                class_1792[] icons = {
                        class_1802.field_8523, class_1802.field_8058, class_1802.field_8281, class_1802.field_8371
                };
                class_1799 held = p.method_6047();
                // used is the higher of the mastery tier and the held gear's tier, and it only
                // feeds the bonus text. Cost and re-temper checks use the mastery tier alone.
                int tier = BlacksmithCrafting.level(p), used = Math.max(tier, BlacksmithGear.tier(held));
                for (int i = 0; i < 4; i++) {
                    String branch = paths[i];
                    int cost = BlacksmithCrafting.upgradeCost(p, branch);
                    boolean re = BlacksmithCrafting.retemper(held, branch, tier);
                    String bonus = BlacksmithCrafting.bonus(branch, used);
                    // A negative cost means the held item cannot be upgraded on this branch, so
                    // the card gets no button. Otherwise the card offers a re-temper or the next
                    // rank, which is one past the current BlacksmithGear rank.
                    String info = cost < 0 ? "Hold eligible gear\nFive ranks per branch"
                            : re ? "Re-temper · " + cost + " iron\nEvery rank: " + bonus
                            : "Rank " + (BlacksmithGear.rank(held, branch) + 1) + " · " + cost + " iron\n" + bonus + " per rank";
                    HunterForgeArtwork.card(s, i, branch.toUpperCase(Locale.ROOT), info, 0, icons[i],
                            cost < 0 ? -1 : BASE + 20 + i, re ? "Re-temper" : "Upgrade");
                }
                // Slot 4 is left to heldGear, between the four branch cards in slots 0–3 and the
                // mastery card in slot 5.
                heldGear(s);
                HunterForgeArtwork.card(s, 5, "MASTERY " + BlacksmithCrafting.roman(tier),
                        "Damage per rank: I 1 · II 2\nIII 4 · IV 7 · V 12", 0, class_1802.field_8287, -1, "");
            }
            // Every card on the mastery page passes -1, so the page is purely informational.
            case MASTERY -> {
                HunterForgeArtwork.card(s, 0, "CURRENT LEVEL", "Level " + st.level + " / 5\nMastery " + st.mastery
                        + " / 1000", 28, null, -1, "");
                HunterForgeArtwork.card(s, 1, "FORGING", "+20 mastery per craft\nany item, no daily limit", 0,
                        class_1802.field_8465, -1, "");
                HunterForgeArtwork.card(s, 2, "UPGRADING", "+10 mastery per new rank\nHigher mastery: far stronger ranks",
                        0, class_1802.field_8782, -1, "");
                HunterForgeArtwork.card(s, 3, "LEVEL THRESHOLDS", "II: 50 · III: 200\nIV: 500 · V: 1000", 0,
                        class_1802.field_8287, -1, "");
                HunterForgeArtwork.card(s, 4, "MATERIAL SAVING", "Level IV+: 30% chance\n40% with lava within 4 blocks",
                        27, null, -1, "");
                HunterForgeArtwork.card(s, 5, "WEAPON DURABILITY",
                        "Forge or upgrade at III+\nIII ×3 · IV ×4 · V ×5", 0, class_1802.field_8802, -1, "");
            }
            case DISASSEMBLY -> {
                // The quote here is computed from the live held item, while choose acts on the
                // QUOTES copy. The confirm button BASE + 40 only appears when this quote is
                // allowed.
                BlacksmithDisassembly.Quote q = BlacksmithDisassembly.quote(p, p.method_6047());
                class_1799 held = p.method_6047();
                HunterForgeArtwork.card(s, 0, "HELD WEAPON", held.method_7960() ? "Hold the weapon to\ntake apart"
                        : held.method_7964().getString(), 0, held.method_7960() ? class_1802.field_8371 : held.method_7909(), -1, "");
                // Uses the local card rather than the artwork card, so the recovery summary is
                // drawn as plain text without an icon.
                card(s, 1, "RECOVERY", BlacksmithDisassembly.summary(p, q), -1);
                HunterForgeArtwork.card(s, 2, "CONFIRM", q.allowed()
                        ? "Success: materials back\nFailure: \u221210% durability" : "Not possible for\nthis item", 0,
                        class_1802.field_16311, q.allowed() ? BASE + 40 : -1, "Disassemble");
                HunterForgeArtwork.card(s, 3, "SAFE OUTPUT", "Room is checked first\nexact materials only", 0, class_1802.field_8106, -1, "");
                HunterForgeArtwork.card(s, 4, "NO RECYCLING LOOP", "Saved materials never turn\ninto free raw inputs", 0, class_1802.field_8077, -1, "");
                // The chance shown is read live from BlacksmithLavaForge on each render.
                HunterForgeArtwork.card(s, 5, "LAVA FORGE", "40% base \u00b7 50% near lava\nNow: " + BlacksmithLavaForge.disassemblyChance(p) + "%", 0, class_1802.field_8187, -1, "");
            }
            // Golem actions use BASE + 30 to BASE + 35, and choose resolves them directly.
            case GOLEMS -> {
                HunterForgeArtwork.card(s, 0, "COPPER STEWARD", "16 copper + carved pumpkin\nSort home storage", 31,
                        null, BASE + 30, "Build");
                HunterForgeArtwork.card(s, 1, "IRON GUARDIAN", "4 iron blocks + carved pumpkin\nUntamed nearby defender",
                        32, null, BASE + 31, "Build");
                HunterForgeArtwork.card(s, 2, "RECALL STEWARDS", "Recall loaded copper golems\nNo extra copies", 0,
                        class_1802.field_8251, BASE + 32, "Recall");
                HunterForgeArtwork.card(s, 3, "REST / RESTORE", "Click: rest\nSneak-click: restore", 0, class_1802.field_8557,
                        BASE + 33, "Select");
                HunterForgeArtwork.card(s, 4, "STEWARD MODE", "Click: follow / roam\nSneak: assign this floor", 0,
                        class_1802.field_8719, BASE + 34, "Select");
                HunterForgeArtwork.card(s, 5, "SHARED STASH",
                        "Send Selected / Send All\nQueued: " + BlacksmithHunterStash.queued(p), 0,
                        class_1802.field_8106, BASE + 35, "Open");
            }
            // Every other accepted id has already been handled or returned above, so what remains
            // belongs to the craft helper or is passed to HunterForgeHome.
            default -> {
                if (HunterForgeCraft.page(current))
                    HunterForgeCraft.render(s, current);
                else
                    HunterForgeHome.render(s, current);
            }
        }
            }
            boolean chests = current == CHESTS || current == CHESTS_MORE;
            boolean craft = HunterForgeCraft.page(current);
            HunterBestiaryJournal.text(s, 773.5, 902.5, class_2561.method_43470(chests ? "Back to Field Supplies"
                    : current == HUB ? "Back to Field Journal" : craft ? HunterForgeCraft.backLabel(s, current) : "Back to Forge"), .24f, 250);
            // Chest pages return through BASE + 61, the hub uses raw 230, and craft pages ask
            // HunterForgeCraft for the target and label. Every other page uses OPEN. The craft
            // button is 450 wide and the others are 500.
            HunterBestiaryJournal.button(s, 773.5, 902.5, craft ? 450 : 500, 57, chests ? BASE + 61
                    : current == HUB ? 230 : craft ? HunterForgeCraft.back(s, current) : OPEN);
            // The hub alone gets two side buttons, BASE + 90 and BASE + 118, which choose checks
            // before any other routing.
            if (current == HUB) {
                HunterBestiaryJournal.text(s, 1205, 902.5, class_2561.method_43470("Sin Themes ▶"), .21f, 200);
                HunterBestiaryJournal.button(s, 1205, 902.5, 350, 57, BASE + 90);
                HunterBestiaryJournal.text(s, 342, 902.5, class_2561.method_43470("◀ Forge Bench"), .21f, 200);
                HunterBestiaryJournal.button(s, 342, 902.5, 350, 57, BASE + 118);
            }
        });
    }

    /**
     * Acts only while ht.ui is 1 and ht.tmp exists, reading the clicked value from the #choice
     * entry in ht.tmp and routing by the current page. Unmatched clicks return 0 without a
     * rerender. Handled clicks switch page, delegate to a helper, or message the player and
     * rerender.
     */
    public static int choose(class_2168 s) {
        if (!eligible(s))
            return 0;
        class_3222 p = s.method_44023();
        if (score(p, "ht.ui") != 1)
            return 0;
        var o = p.method_7327().method_1165("ht.tmp");
        if (o == null)
            return 0;
        int c = p.method_7327().method_1180("#choice", o).method_1126();
        int current = score(p, "ht.page");
        // The hub side buttons are tested before theme routing and jump straight to page ids -27
        // and -29.
        if (current == HUB && c == BASE + 90) {
            page(p, -27);
            return HunterBestiaryJournal.run(s, "function hunter:menu/rerender");
        }
        if (current == HUB && c == BASE + 118) {
            page(p, -29);
            return HunterBestiaryJournal.run(s, "function hunter:menu/rerender");
        }
        // Theme pages take every click themselves, before the hub switch is consulted.
        if (HunterForgeThemes.page(current))
            return HunterForgeThemes.choose(s, current, c);
        if (current == HUB) {
            int next = switch (c) {
                case BASE -> -11;
                case BASE + 1 -> UPGRADES;
                case BASE + 2 -> -24;
                case BASE + 3 -> DISASSEMBLY;
                case BASE + 4 -> -18;
                case BASE + 5 -> MASTERY;
                default -> 0;
            };
            if (next == 0)
                return 0;
            // Entering the workbench or beast binding from the hub clears that helper's entry for
            // the player before the page changes.
            if (c == BASE) HunterForgeCraft.clear(p.method_5667());
            if (c == BASE + 2) HunterForgeBinding.clear(p.method_5667());
            page(p, next);
            return HunterBestiaryJournal.run(s, "function hunter:menu/rerender");
        }
        if (HunterForgeBinding.page(current))
            return HunterForgeBinding.choose(s, current, c);
        if (HunterForgeCraft.page(current)) {
            // BASE + 109 on a craft page goes to browse instead of the helper's choose.
            if (c == BASE + 109) return HunterForgeCraft.browse(s);
            return HunterForgeCraft.choose(s, current, c);
        }
        if (HunterForgeHome.page(current))
            return HunterForgeHome.choose(s, current, c);
        String msg;
        if (current == CHESTS || current == CHESTS_MORE) {
            if (c == BASE + 60) {
                page(p, current == CHESTS ? CHESTS_MORE : CHESTS);
                return HunterBestiaryJournal.run(s, "function hunter:menu/rerender");
            }
            if (c == BASE + 61) {
                HunterBestiaryJournal.run(s, "function hunter:menu/close");
                return HunterBestiaryJournal.run(s, "function hoarder:hunter/open");
            }
            // Inverse of the render formula: on CHESTS_MORE, 29057 − 29000 − 50 − 5 = 2, so ORDER
            // index 7 is labelled. Values outside 0–4 are ignored.
            int index = c - BASE - 50 - (current == CHESTS ? 0 : 5);
            if (index < 0 || index >= 5)
                return 0;
            // labelHeld receives the QUOTES entry, which is null if no render stored one for this
            // player.
            msg = BlacksmithChestCategories.labelHeld(p,
                    BlacksmithChestCategories.ORDER.get(current == CHESTS ? index : index + 5),
                    QUOTES.get(p.method_5667()));
        } else if (current == UPGRADES && c >= BASE + 20 && c <= BASE + 23) {
            class_1799 before = QUOTES.get(p.method_5667());
            // Upgrades only when a stored item exists and method_7973 reports it equal to the
            // current held item. Otherwise the player is told to review again and no upgrade is
            // attempted.
            if (before == null || !class_1799.method_7973(before, p.method_6047()))
                msg = "Your held gear changed. Review it again.";
            else
                msg = BlacksmithCrafting.upgradeHeld(p,
                        new String[] {
                                "armor", "toughness", "durability", "damage"
                        }[c - BASE - 20]) ? "Upgrade complete." : "Upgrade refused; gear and materials unchanged.";
        } else if (current == DISASSEMBLY && c == BASE + 40) {
            // Disassembly acts on the stored item rather than the live hand. With nothing stored,
            // the click is ignored.
            class_1799 before = QUOTES.get(p.method_5667());
            if (before == null)
                return 0;
            msg = BlacksmithDisassembly.attempt(p, before);
        } else if (current == GOLEMS) {
            msg = switch (c) {
                case BASE + 30 -> VillageBlacksmith.build(p, true);
                case BASE + 31 -> VillageBlacksmith.build(p, false);
                case BASE + 32 -> VillageBlacksmith.recall(p);
                // Sneaking switches each of these two buttons to its alternate action. The mode
                // button passes the negation of the player's current roam flag.
                case BASE + 33 -> p.method_5715() ? VillageBlacksmith.restore(p) : VillageBlacksmith.store(p);
                case BASE + 34 -> p.method_5715() ? BlacksmithSortingNetwork.assignStation(p)
                        : VillageBlacksmith.mode(p, !BlacksmithState.get(p).player(p.method_5667()).roam);
                // The shared stash maps to an empty string so it passes the null check below. It
                // then closes the menu and opens the hoarder stash instead of sending a message.
                case BASE + 35 -> "";
                default -> null;
            };
            if (msg == null)
                return 0;
            if (c == BASE + 35) {
                HunterBestiaryJournal.run(s, "function hunter:menu/close");
                return HunterBestiaryJournal.run(s, "function hoarder:hunter/open");
            }
        } else
            return 0;
        // Each handled action that reaches this point sends its result message and requests a
        // rerender, so the page shows the updated state.
        p.method_7353(class_2561.method_43470(msg), false);
        HunterBestiaryJournal.run(s, "function hunter:menu/rerender");
        return 1;
    }
}
