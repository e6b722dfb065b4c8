/*
 * Runs a forge menu in which a player picks a workbench tool, browses gear blueprints by shelf or
 * by search, pages through six recipes at a time, reviews one recipe's material plan and forges
 * it. Each player's browsing state lives in a View kept in VIEWS by UUID. prepare fills that View
 * and must run before render, which only reads it. choose turns a clicked choice id into View
 * changes and a new page score, then asks for a rerender. Page -29 is handed to HunterForgeBench,
 * and command and bench are entry points that check the player first and then open a page through
 * show.
 */
package dev.prince.grimwake;

import dev.prince.grimwake.blacksmith.BlacksmithForgeCrafting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class HunterForgeCraft {
    /**
     * Page ids for the pages this class draws, and BASE, the first button id: BASE..BASE+5 are the
     * six recipe slots, BASE+6 is previous, BASE+7 is next and BASE+8 is forge on the review page.
     */
    public static final int WORKBENCH = -11, BROWSE = -22, REVIEW = -23, BASE = 29100;
    /**
     * Choice ids for the other buttons; CATEGORY..CATEGORY+5 select a shelf, and none of these
     * ranges overlap the BASE..BASE+8 buttons.
     */
    static final int BENCH = 29118, TABLE = 29110, ANVIL = 29111, SMITHING = 29112, BLUEPRINTS = 29113,
            STORAGE = 29114, MASTERY = 29115, TO_CATEGORIES = 29116, TO_WORKBENCH = 29117,
            CATEGORY = 29120;
    /**
     * Six shelves: indexes 0 to 4 match what category() returns, and 5 is the catch-all shelf;
     * CATEGORY_ICONS and CATEGORY_TEXT are parallel arrays read with the same index.
     */
    private static final String[] CATEGORIES = {
            "WEAPONS","RANGED","ARMOR","TOOLS","OTHER GEAR","ALL BLUEPRINTS"
    };
    private static final net.minecraft.class_1792[] CATEGORY_ICONS = {
            net.minecraft.class_1802.field_8371,net.minecraft.class_1802.field_8399,net.minecraft.class_1802.field_8523,
            net.minecraft.class_1802.field_8403,net.minecraft.class_1802.field_8868,
            net.minecraft.class_1802.field_8465
    };
    private static final String[] CATEGORY_TEXT = {
            "Swords · tridents · modded blades","Bows · crossbows · launchers",
            "Helmets · chestplates · shields","Pickaxes · axes · shovels · hoes",
            "Shears · rods · brushes · the rest","Every gear blueprint you know"
    };

    /**
     * The checks run in order, so a stack that counts as a shooter is always ranged (1) even if
     * its item would also pass a later test; anything matching no test falls to 4, and 5 is never
     * returned.
     */
    static int category(net.minecraft.class_1799 stack) {
        var item=stack.method_7909();
        return dev.prince.grimwake.blacksmith.BlacksmithSoulShots.shooter(stack)?1
                :item instanceof net.minecraft.class_1738||item instanceof net.minecraft.class_1770||item instanceof net.minecraft.class_1819?2
                :item instanceof net.minecraft.class_1766?3
                :item instanceof net.minecraft.class_1829||item instanceof net.minecraft.class_1835||dev.prince.grimwake.blacksmith.BlacksmithGear.weapon(stack)?0:4;
    }

    private HunterForgeCraft() {}
    /**
     * One View per player, created on demand by prepare, choose and command and dropped by clear.
     */
    private static final Map<UUID, View> VIEWS = new HashMap<>();

    /**
     * True for every page id this class handles, including -29, the forge bench page drawn by
     * HunterForgeBench.
     */
    public static boolean page(int value) {
        return value == WORKBENCH || value == BROWSE || value == REVIEW || value == -29;
    }
    /**
     * Dropping a player's state also clears their bench state, so leaving the menu resets both.
     */
    public static void clear(UUID id) { VIEWS.remove(id); HunterForgeBench.clear(id); }
    public static void clear() { VIEWS.clear(); HunterForgeBench.clear(); }
    public static String title(int page) {
        return page == WORKBENCH ? "WORKBENCH" : page == BROWSE ? "BLUEPRINTS"
                : page == -29 ? "FORGE BENCH" : "BLUEPRINT";
    }
    /**
     * Writes the page id into the player's "ht.page" score, the same scoreboard score() reads.
     */
    private static void setPage(net.minecraft.class_3222 player, int value) {
        player.method_7327().method_1180(player.method_5820(), player.method_7327().method_1165("ht.page")).method_1128(value);
    }
    /**
     * A missing objective reads as 0, so show falls back to opening a fresh menu.
     */
    private static int score(net.minecraft.class_3222 player, String name) {
        var objective = player.method_7327().method_1165(name);
        return objective == null ? 0 : player.method_7327().method_1180(player.method_5820(), objective).method_1126();
    }

    /**
     * A search wins over the shelf and matches against recipes(player, false), while shelves
     * filter recipes(player, true); a category of -1 or 5 returns the whole gear list unfiltered.
     */
    private static List<net.minecraft.class_3955> listed(net.minecraft.class_3222 player, View view) {
        if (view.search != null) return match(player, dev.prince.grimwake.blacksmith.BlacksmithForgeCrafting.recipes(player, false), view.search);
        var gear = dev.prince.grimwake.blacksmith.BlacksmithForgeCrafting.recipes(player, true);
        if (view.category < 0 || view.category == 5) return gear;
        var registry = player.method_37908().method_30349();
        return gear.stream().filter(recipe -> category(recipe.method_8110(registry)) == view.category).toList();
    }

    /**
     * Fills the View for the page about to be drawn; render has nothing to draw for a player until
     * this has run once.
     */
    public static void prepare(net.minecraft.class_3222 player, int page) {
        View view = VIEWS.computeIfAbsent(player.method_5667(), id -> new View());
        if (page == -29) { HunterForgeBench.prepare(player); return; }
        // Shelf overview: each gear recipe adds one to its own shelf and one to shelf 5, so shelf
        // 5 always holds the total; shown is emptied so a stale slot click finds index >= size in
        // choose.
        if (page == BROWSE && view.search == null && view.category < 0) {
            var registry = player.method_37908().method_30349();
            int[] counts = new int[6];
            for (var recipe : dev.prince.grimwake.blacksmith.BlacksmithForgeCrafting.recipes(player, true)) {
                counts[category(recipe.method_8110(registry))]++;
                counts[5]++;
            }
            view.counts = counts;
            view.shown = List.of();
            return;
        }
        if (page == BROWSE) {
            List<net.minecraft.class_3955> recipes = listed(player, view);
            // Clamps the offset to the start of the last page: with 14 recipes, ((14 - 1) / 6) * 6
            // = 12, so an offset of 18 becomes 12; with none, (-1 / 6) truncates to 0.
            view.offset = Math.min(view.offset, Math.max(0, ((recipes.size() - 1) / 6) * 6));
            // Takes at most six recipes from the offset; the copy keeps shown fixed even if the
            // source list later changes.
            view.shown = List.copyOf(recipes.subList(view.offset, Math.min(recipes.size(), view.offset + 6)));
            // Stock is read once and passed to every plan call, so all six readiness flags are
            // judged against the same materials.
            var stock = dev.prince.grimwake.blacksmith.BlacksmithForgeCrafting.stock(player);
            var ready = new ArrayList<Boolean>();
            for (var recipe : view.shown) ready.add(dev.prince.grimwake.blacksmith.BlacksmithForgeCrafting
                    .plan(player, recipe, stock).allowed());
            view.ready = ready;
            // Clearing plan here means returning to review always rebuilds it from selected.
            view.plan = null;
        } else if (page == REVIEW) {
            // The review plan is recomputed on every prepare, so readiness reflects what the
            // player holds right now.
            view.plan = dev.prince.grimwake.blacksmith.BlacksmithForgeCrafting.plan(player, view.selected);
        }
    }

    /**
     * Lays out six slots as three columns by two rows: x = 350.5 + col * 423, y = 212 + row * 347;
     * slot 4 is col 1, row 1, giving x = 773.5, y = 559, and the body text sits 120 below the
     * title.
     */
    private static void label(net.minecraft.class_2168 source, int slot, String title, String body) {
        double x = 350.5 + (slot % 3) * 423, y = 212 + (slot / 3) * 347;
        HunterBestiaryJournal.text(source, x, y, net.minecraft.class_2561.method_43470(title), 0.23F, 215);
        if (!body.isEmpty()) HunterBestiaryJournal.text(source, x, y + 120, net.minecraft.class_2561.method_43470(body), 0.18F, 215);
    }

    /**
     * Maps a point on a 1536 by 1024 canvas to an offset from the player's eyes at depth 2.2; the
     * canvas center (768, 512) gives x = 0, and px = 350.5 gives about (0.5 - 0.228) * 4.2 * 2.2 /
     * 2.4941 * 1.12 ≈ 1.13 to the side. Empty stacks draw nothing.
     */
    static void item(net.minecraft.class_2168 source, double px, double py,
            net.minecraft.class_1799 stack, float scale) {
        if (stack.method_7960()) return;
        double z = 2.2, x = (0.5 - px / 1536) * 4.2 * z / 2.4941 * 1.12,
                y = ((0.5 - py / 1024) * 2.8 + 0.05) * z / 2.4941 * 1.12;
        var nbt = stack.method_46651(1).method_7953(new net.minecraft.class_2487());
        // Summons a GUI item display tagged ht.menu and ht.new carrying the stack's NBT; x and y
        // scale get the same 1.12 factor as the position, depth scale does not, and the stamp
        // function runs right after the summon.
        HunterBestiaryJournal.run(source, String.format(Locale.ROOT,
                "execute anchored eyes positioned ^%.5f ^%.5f ^%.5f run summon minecraft:item_display ~ ~ ~ {Tags:[\"ht.menu\",\"ht.new\"],item:%s,item_display:\"gui\",billboard:\"center\",brightness:{sky:15,block:15},transformation:{translation:[0f,0f,0f],left_rotation:[0f,0f,0f,1f],right_rotation:[0f,0f,0f,1f],scale:[%.5ff,%.5ff,%.5ff]}}",
                x, y, z, nbt, scale * 1.12, scale * 1.12, scale));
        HunterBestiaryJournal.run(source, "function hunter:menu/stamp");
    }

    private static String plural(int n, String name) {
        return n + " " + name;
    }

    /**
     * Draws the page from the View that prepare left; pages are tested in order bench, workbench,
     * shelf overview, recipe list, and anything else draws as the review page.
     */
    public static void render(net.minecraft.class_2168 source, int page) {
        net.minecraft.class_3222 player = source.method_44023();
        if (page == -29) {
            HunterForgeBench.render(source); return;
        }
        View view = VIEWS.get(player.method_5667());
        if (view == null) return;
        var registry = player.method_37908().method_30349();

        // Workbench cards fill slots 0 to 5; Quick Forge passes -1 as its choice, the same value
        // empty shelves get below.
        if (page == WORKBENCH) {
            HunterForgeArtwork.card(source, 0, "FORGE BENCH", "Crafting grid + anvil\nbuilt from your bag", 0,
                    net.minecraft.class_1802.field_8782, BENCH, "Open");
            HunterForgeArtwork.card(source, 1, "CLASSIC TABLE", "The usual crafting window\nwith the recipe book", 0,
                    net.minecraft.class_1802.field_8465, TABLE, "Open");
            HunterForgeArtwork.card(source, 2, "SMITHING TABLE", "Netherite upgrades · trims\nNo table needed", 0,
                    net.minecraft.class_1802.field_16308, SMITHING, "Open");
            HunterForgeArtwork.card(source, 3, "GEAR BLUEPRINTS", "Forge gear with mastery perks\nForged gear comes to you", 25,
                    null, BLUEPRINTS, "Browse");
            HunterForgeArtwork.card(source, 4, "FIELD SUPPLIES", "Your ability storage. Forging\nuses your bag, then this", 26,
                    null, STORAGE, "Open");
            HunterForgeArtwork.card(source, 5, "QUICK FORGE", "Type /hunter forge and an item\nname to open its blueprint here", 0,
                    net.minecraft.class_1802.field_8674, -1, "");
            return;
        }

        // This condition must match the one in prepare, because the counts drawn here are only
        // filled in that branch.
        if (page == BROWSE && view.search == null && view.category < 0) {
            for (int i = 0; i < 6; i++) {
                // Empty shelves get -1 instead of CATEGORY + i; the label adds "s" unless the
                // count is exactly 1.
                HunterForgeArtwork.card(source, i, CATEGORIES[i],
                        CATEGORY_TEXT[i] + "\n" + view.counts[i] + " blueprint" + (view.counts[i] == 1 ? "" : "s"), 0,
                        CATEGORY_ICONS[i], view.counts[i] > 0 ? CATEGORY + i : -1, "Browse");
            }
            return;
        }

        if (page == BROWSE) {
            // Uses the same grid as label(); a recipe whose output throws is skipped, leaving a
            // blank slot instead of aborting the page.
            for (int i = 0; i < view.shown.size(); i++) {
                var recipe = view.shown.get(i);
                net.minecraft.class_1799 output;
                try { output = recipe.method_8110(registry); }
                catch (RuntimeException broken) { continue; }
                double x = 350.5 + (i % 3) * 423, y = 212 + (i / 3) * 347;
                // The size check covers a ready list shorter than shown.
                boolean ready = i < view.ready.size() && view.ready.get(i);
                HunterBestiaryJournal.text(source, x, y, net.minecraft.class_2561.method_43470(
                        (output.method_7947() > 1 ? output.method_7947() + " × " : "")
                        + output.method_7964().getString()), 0.22F, 215);
                item(source, x, y + 115, output, 0.19F);
                HunterBestiaryJournal.text(source, x, y + 206, net.minecraft.class_2561.method_43470(
                        ready ? "◆ Ready to forge" : "Missing materials"), 0.18F, 210);
                HunterBestiaryJournal.text(source, x, y + 270, net.minecraft.class_2561.method_43470("Open ▶"), 0.21F, 180);
                // Button id BASE + i is decoded back to index i by choose.
                HunterBestiaryJournal.button(source, x, y + 155, 390, 295, BASE + i);
            }
            // An empty list shows one message in slot 1, naming the search text when there is one.
            if (view.shown.isEmpty()) label(source, 1, "NO BLUEPRINTS",
                    view.search == null ? "No gear recipes are installed"
                    : "Nothing craftable matches\n\"" + view.search + "\"");
            // Previous and Next are always drawn; choose floors Previous at 0 and prepare pulls an
            // oversized offset back to the last page.
            HunterBestiaryJournal.text(source, 325, 902.5, net.minecraft.class_2561.method_43470("◀ Previous"), 0.21F, 185);
            HunterBestiaryJournal.button(source, 325, 902.5, 330, 57, BASE + 6);
            HunterBestiaryJournal.text(source, 1220, 902.5, net.minecraft.class_2561.method_43470("Next ▶"), 0.21F, 185);
            HunterBestiaryJournal.button(source, 1220, 902.5, 330, 57, BASE + 7);
            return;
        }

        // Review page: with no plan a fallback stack is shown and the forge button is withheld.
        var plan = view.plan;
        boolean ready = plan != null && plan.allowed();
        net.minecraft.class_1799 output = plan == null ? net.minecraft.class_1799.field_8037 : plan.output();
        label(source, 0, "RESULT", "");
        item(source, 350.5, 334, output, 0.23F);
        HunterBestiaryJournal.text(source, 350.5, 451, net.minecraft.class_2561.method_43470(
                (output.method_7947() > 1 ? output.method_7947() + " × " : "") + output.method_7964().getString()), 0.2F, 215);
        label(source, 1, "MATERIAL GRID", "");
        // At most nine ingredients, placed in a 3 by 3 grid at x = 673.5 + col * 100, y = 290 +
        // row * 68; ingredient 5 lands at (873.5, 358), and counts above one get a label.
        if (plan != null) for (int i = 0; i < Math.min(9, plan.grid().size()); i++) {
            var ingredient = plan.grid().get(i);
            double x = 673.5 + (i % 3) * 100, y = 290 + (i / 3) * 68;
            item(source, x - 8, y - 4, ingredient, 0.1F);
            if (ingredient.method_7947() > 1) HunterBestiaryJournal.text(source, x + 27, y + 20,
                    net.minecraft.class_2561.method_43470("×" + ingredient.method_7947()), 0.15F, 55);
        }
        HunterBestiaryJournal.text(source, 773.5, 482, net.minecraft.class_2561.method_43470(
                plan == null ? "Pick a blueprint" : plan.doubled() ? "Forge level I: double materials until level II"
                : "Bag first, then Field Supplies"), 0.15F, 330);
        HunterBestiaryJournal.text(source, 1196.5, 212, net.minecraft.class_2561.method_43470("FORGE"), 0.23F, 215);
        // Lists at most four needs: the fifth pass of count++ == 4 appends an ellipsis and stops;
        // have is capped at the need, so holding 7 of 3 prints "3 / 3".
        StringBuilder lines = new StringBuilder();
        if (plan != null) {
            int count = 0;
            for (var need : plan.needs()) {
                if (count++ == 4) { lines.append("…\n"); break; }
                lines.append(need.met() ? "✔ " : "✘ ").append(need.item().method_7964().getString())
                        .append("  ").append(Math.min(need.have(), need.count())).append(" / ")
                        .append(need.count()).append("\n");
            }
        }
        // With no need lines, the plan's denial text fills this space instead.
        HunterBestiaryJournal.text(source, 1196.5, 330, net.minecraft.class_2561.method_43470(
                lines.length() == 0 ? (plan == null ? "" : plan.denial()) : lines.toString().trim()), 0.16F, 300);
        // The forge button exists only when the plan allows it, and choose acts on BASE + 8 only
        // on the review page.
        if (ready) {
            HunterBestiaryJournal.text(source, 1196.5, 482, net.minecraft.class_2561.method_43470("Forge ▶"), 0.22F, 180);
            HunterBestiaryJournal.button(source, 1196.5, 367, 390, 295, BASE + 8);
        } else HunterBestiaryJournal.text(source, 1196.5, 470, net.minecraft.class_2561.method_43470(plan == null ? "" : plan.denial()), 0.15F, 330);
        HunterForgeArtwork.card(source, 3, "FIELD SUPPLIES", "Your ability storage. Forging\nuses your bag, then this", 26, null, STORAGE, "Open");
        HunterForgeArtwork.card(source, 4, "MATERIAL SAVING",
                "IV+ · " + dev.prince.grimwake.blacksmith.BlacksmithLavaForge.conservationChance(player) + "% chance now\nLava nearby improves it", 27, null, MASTERY, "Mastery");
        HunterForgeArtwork.card(source, 5, "WORKBENCH", "Forge bench · classic table\nsmithing table", 0, net.minecraft.class_1802.field_8465, TO_WORKBENCH, "Open");
    }

    /**
     * Handles a clicked choice: bench-page clicks go to HunterForgeBench except TO_WORKBENCH;
     * table, anvil, smithing and storage return their own results; branches that change the View
     * fall through to one rerender; an unknown choice returns 0 without redrawing.
     */
    public static int choose(net.minecraft.class_2168 source, int page, int choice) {
        net.minecraft.class_3222 player = source.method_44023();
        View view = VIEWS.computeIfAbsent(player.method_5667(), id -> new View());
        if (page == -29 && choice != TO_WORKBENCH) return HunterForgeBench.choose(source, choice);
        if (choice == BENCH) {
            setPage(player, -29);
            return HunterBestiaryJournal.run(source, "function hunter:menu/rerender");
        }
        if (choice == TABLE) return dev.prince.grimwake.blacksmith.BlacksmithForgeCrafting.openTable(player);
        if (choice == ANVIL) return dev.prince.grimwake.blacksmith.BlacksmithForgeCrafting.openAnvil(player);
        if (choice == SMITHING) return dev.prince.grimwake.blacksmith.BlacksmithForgeCrafting.openSmithing(player);
        if (choice == STORAGE) {
            HunterBestiaryJournal.run(source, "function hunter:menu/close");
            return dev.prince.grimwake.OriginAbilityStorage.open(player);
        }
        // Entering blueprints resets search, shelf and offset, so the shelf overview is shown.
        if (choice == BLUEPRINTS || choice == TO_CATEGORIES) {
            view.search = null;
            view.category = -1;
            view.offset = 0;
            setPage(player, BROWSE);
        }
        else if (page == BROWSE && choice >= CATEGORY && choice < CATEGORY + 6) {
            view.category = choice - CATEGORY;
            view.offset = 0;
        } else if (choice == MASTERY) setPage(player, -14);
        else if (choice == TO_WORKBENCH) {
            view.search = null;
            view.category = -1;
            setPage(player, WORKBENCH);
        }
        else if (page == BROWSE && choice >= BASE && choice < BASE + 6) {
            int index = choice - BASE;
            if (index >= view.shown.size()) return 0;
            view.selected = view.shown.get(index);
            setPage(player, REVIEW);
        }
        else if (page == BROWSE && choice == BASE + 6) view.offset = Math.max(0, view.offset - 6);
        else if (page == BROWSE && choice == BASE + 7) view.offset += 6;
        else if (page == REVIEW && choice == BASE + 8) {
            String result = dev.prince.grimwake.blacksmith.BlacksmithForgeCrafting.forge(player, view.selected);
            player.method_7353(net.minecraft.class_2561.method_43470(result)
                    .method_27694(style -> style.method_36139(result.startsWith("Forged") ? 0xF3D079 : 0xD6C49C)), false);
        } else return 0;
        return HunterBestiaryJournal.run(source, "function hunter:menu/rerender");
    }

    // Choice id sent by the back button on the given page.
    public static int back(net.minecraft.class_2168 source, int page) {
        if (page == WORKBENCH) return 245;
        if (page == REVIEW) return 29109;
        if (page == -29) return TO_WORKBENCH;
        // With no player or no View, back leads to the workbench; an active search or shelf leads
        // back to the shelves instead.
        View view = source.method_44023() == null ? null : VIEWS.get(source.method_44023().method_5667());
        return view != null && (view.search != null || view.category >= 0) ? TO_CATEGORIES : TO_WORKBENCH;
    }

    /**
     * The label is derived from back(), so the text always names the page the button returns to.
     */
    public static String backLabel(net.minecraft.class_2168 source, int page) {
        int to = back(source, page);
        return to == 245 ? "Back to Forge"
                : to == 29109 ? "Back to Blueprints" : to == TO_CATEGORIES ? "Back to Shelves" : "Back to Workbench";
    }

    public static int browse(net.minecraft.class_2168 source) {
        setPage(source.method_44023(), BROWSE);
        return HunterBestiaryJournal.run(source, "function hunter:menu/rerender");
    }

    /**
     * Only a player passing both HunterRain.eligible and VillageBlacksmith.active gets the bench
     * page; others get a message and 0.
     */
    public static int bench(net.minecraft.class_2168 source) {
        net.minecraft.class_3222 player = source.method_44023();
        if (player == null) return 0;
        if (!dev.prince.grimwake.HunterRain.eligible(player) || !dev.prince.grimwake.blacksmith.VillageBlacksmith.active(player)) {
            player.method_7353(net.minecraft.class_2561.method_43470(
                    "The Forge bench belongs to an active Hunter."), false);
            return 0;
        }
        return show(source, -29);
    }

    /**
     * Exact matches come first, then partial ones, each in input order. For "Iron Sword" the text
     * is "iron sword" and the slug "iron_sword": an item whose path is iron_sword, or whose name
     * equals the text, is exact, while "iron" alone would be partial.
     */
    static List<net.minecraft.class_3955> match(net.minecraft.class_3222 player,
            List<net.minecraft.class_3955> all, String query) {
        String lower = query.trim().toLowerCase(java.util.Locale.ROOT), slug = lower.replace(' ', '_');
        var registry = player.method_37908().method_30349();
        var exact = new ArrayList<net.minecraft.class_3955>();
        var partial = new ArrayList<net.minecraft.class_3955>();
        for (var recipe : all) {
            var result = recipe.method_8110(registry);
            var itemId = net.minecraft.class_7923.field_41178.method_10221(result.method_7909());
            String name = result.method_7964().getString().toLowerCase(java.util.Locale.ROOT);
            if (itemId.toString().equals(lower) || itemId.method_12832().equals(slug) || name.equals(lower)) exact.add(recipe);
            else if (name.contains(lower) || itemId.method_12832().contains(slug)) partial.add(recipe);
        }
        exact.addAll(partial);
        return exact;
    }

    /**
     * Uses a TreeSet, so output names come back sorted with duplicates merged.
     */
    public static List<String> names(net.minecraft.class_3222 player) {
        var registry = player.method_37908().method_30349();
        var names = new java.util.TreeSet<String>();
        for (var recipe : dev.prince.grimwake.blacksmith.BlacksmithForgeCrafting.recipes(player, false)) {
            names.add(recipe.method_8110(registry).method_7964().getString());
        }
        return List.copyOf(names);
    }

    /**
     * Same eligibility gate as bench: blank query opens the workbench, no hits send a hint, one
     * distinct output item opens its review, and several open the browse list filtered by the
     * query.
     */
    public static int command(net.minecraft.class_2168 source, String query) {
        net.minecraft.class_3222 player = source.method_44023();
        if (player == null) return 0;
        if (HunterRain.eligible(player) && dev.prince.grimwake.blacksmith.VillageBlacksmith.active(player)) {
            View view = VIEWS.computeIfAbsent(player.method_5667(), id -> new View());
            view.offset = 0;
            if (query == null || query.isBlank()) {
                view.search = null;
                return show(source, WORKBENCH);
            }
            var hits = match(player, dev.prince.grimwake.blacksmith.BlacksmithForgeCrafting.recipes(player, false), query);
            if (hits.isEmpty()) {
                player.method_7353(net.minecraft.class_2561.method_43470(
                        "Nothing craftable is called \"" + query.trim() + "\". Try part of the name, like /hunter forge axe.")
                        .method_27694(style -> style.method_36139(0xD6C49C)), false);
                return 0;
            }
            var registry = player.method_37908().method_30349();
            // Counts distinct output items, so several recipes for the same item still count as
            // one.
            long families = hits.stream().map(recipe -> recipe.method_8110(registry).method_7909()).distinct().count();
            if (families == 1) {
                var stock = dev.prince.grimwake.blacksmith.BlacksmithForgeCrafting.stock(player);
                // Prefers the first recipe the player can forge now, else the first hit.
                view.selected = hits.stream().filter(recipe -> dev.prince.grimwake.blacksmith.BlacksmithForgeCrafting
                        .plan(player, recipe, stock).allowed()).findFirst().orElse(hits.get(0));
                // Search is kept even on review so the back button returns to the filtered
                // shelves.
                view.search = query.trim();
                return show(source, REVIEW);
            }
            view.search = query.trim();
            return show(source, BROWSE);
        }
        player.method_7353(net.minecraft.class_2561.method_43470(
                "The Forge workbench belongs to an active Hunter."), false);
        return 0;
    }

    /**
     * Sets the page, then rerenders in place when "ht.ui" is 1; otherwise closes the hoarder UI
     * and draws the forge menu fresh.
     */
    private static int show(net.minecraft.class_2168 source, int page) {
        net.minecraft.class_3222 player = source.method_44023();
        setPage(player, page);
        if (score(player, "ht.ui") == 1) {
            return HunterBestiaryJournal.run(source, "function hunter:menu/rerender");
        }
        HunterBestiaryJournal.run(source, "function hoarder:ui/close");
        return HunterForgeMenu.render(source);
    }

    /**
     * Per-player browsing state shared by prepare, render, choose and command.
     */
    private static final class View {
        int offset;
        /**
         * -1 means the shelf overview; 0 to 5 pick a shelf.
         */
        int category=-1;
        List<net.minecraft.class_3955> shown = List.of();
        List<Boolean> ready = List.of();
        net.minecraft.class_3955 selected;
        BlacksmithForgeCrafting.Plan plan;
        String search;
        /**
         * Per-shelf recipe counts, indexed like CATEGORIES, refilled by prepare on the shelf
         * overview.
         */
        int[] counts = new int[6];
    }
}
