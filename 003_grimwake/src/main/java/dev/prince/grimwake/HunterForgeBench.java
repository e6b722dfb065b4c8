/*
 * Runs a per-player forge menu with a 3x3 crafting grid and a two-slot anvil, drawn in front of
 * the player as item displays and clickable buttons. Each player's choices live in a Bench kept in
 * a static map by UUID. prepare re-checks that state against the live bag, computes the craft and
 * anvil previews, and writes readiness flags to the board tag. render draws what prepare last
 * stored. choose turns a button id into a state change or an action, then runs the rerender
 * function. Grid and anvil slots only point at bag slots or hold copies, so the bag changes only
 * when Craft or Apply succeeds.
 */
package dev.prince.grimwake;

import dev.prince.grimwake.blacksmith.BlacksmithForgeCrafting;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1706;
import net.minecraft.class_1714;
import net.minecraft.class_1715;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3914;
import net.minecraft.class_3955;
import net.minecraft.class_3956;

public final class HunterForgeBench {
    public static final int PAGE = -29;
    /**
     * Button ids sent back to choose. Bag ids span BAG..BAG+35 and grid ids span GRID..CRAFT-1, so
     * there is one id per bag slot and one per grid cell.
     */
    static final int BAG = 29140, GRID = 29180, CRAFT = 29189, CLEAR = 29190;
    static final int LEFT = 29191, RIGHT = 29192, APPLY = 29193, ANVIL_CLEAR = 29194;
    /**
     * Per-player bench state, created on first use by of and dropped only by the clear methods.
     */
    private static final Map<UUID, Bench> BENCHES = new HashMap<>();
    /**
     * Positions in the same 1536x1024 menu pixel space that item maps onto the view.
     */
    public static final double RESULT_X = 1225.0, RESULT_Y = 392.0;
    public static final double LEFT_X = 880.0, RIGHT_X = 1010.0, ANVIL_Y = 718.0, ANVIL_OUT_X = 1140.0;

    private HunterForgeBench() {}

    public static void clear(UUID id) { BENCHES.remove(id); }
    public static void clear() { BENCHES.clear(); }
    private static Bench of(class_3222 player) { return BENCHES.computeIfAbsent(player.method_5667(), id -> new Bench()); }
    /**
     * Nine columns 62 px apart, for example slot 10 gives 196 + 1*62 = 258.
     */
    public static double bagX(int slot) { return 196 + slot % 9 * 62; }
    /**
     * Slots 0-8 form the bottom row at y 514, and slots 9-35 fill rows at 300, 362 and 424 above
     * it. For example, slot 35 gives 300 + (3-1)*62 = 424.
     */
    public static double bagY(int slot) { return slot < 9 ? 514 : 300 + (slot / 9 - 1) * 62; }
    /**
     * Cell 5 maps to x 880 + 2*80 = 1040 and y 312 + 1*80 = 392, the same y as RESULT_Y.
     */
    public static double gridX(int cell) { return 880 + cell % 3 * 80; }
    public static double gridY(int cell) { return 312 + cell / 3 * 80; }

    /**
     * Any index outside 0..35, including the -1 "none" marker, yields the empty stack, so callers
     * can pass unset slot fields directly.
     */
    private static class_1799 bag(class_3222 player, int slot) {
        return slot >= 0 && slot < 36 ? player.method_31548().field_7547.get(slot) : class_1799.field_8037;
    }

    /**
     * Empty stacks draw nothing, so callers may pass unset slots without checking.
     */
    private static void item(class_2168 source, double px, double py, class_1799 stack, float scale) {
        if (stack.method_7960()) {
            return;
        }
        // Map the 1536x1024 menu pixel position to an offset in front of the player's eyes.
        double distance = 2.2, x = (0.5 - px / 1536.0) * 4.2 * distance / 2.4941 * 1.12,
                y = ((0.5 - py / 1024.0) * 2.8 + 0.05) * distance / 2.4941 * 1.12;
        class_2487 nbt = stack.method_46651(1).method_7953(new class_2487());
        // The horizontal and vertical scale are multiplied by 1.12, the same factor as the
        // position, but the depth scale is left as is.
        HunterBestiaryJournal.run(source, String.format(Locale.ROOT, "execute anchored eyes positioned ^%.5f ^%.5f ^%.5f run summon minecraft:item_display ~ ~ ~ {Tags:[\"ht.menu\",\"ht.new\"],item:%s,item_display:\"gui\",billboard:\"center\",brightness:{sky:15,block:15},transformation:{translation:[0f,0f,0f],left_rotation:[0f,0f,0f,1f],right_rotation:[0f,0f,0f,1f],scale:[%.5ff,%.5ff,%.5ff]}}", x, y, distance, nbt, scale * 1.12, scale * 1.12, scale));
        HunterBestiaryJournal.run(source, "function hunter:menu/stamp");
    }
    private static void count(class_2168 source, double px, double py, int n) {
        // A count is only drawn for stacks of two or more, offset toward the lower right of the
        // item.
        if (n > 1) {
            HunterBestiaryJournal.text(source, px + 15, py + 12, class_2561.method_43470(String.valueOf(n)), 0.12f, 40);
        }
    }

    public static void prepare(class_3222 player) {
        Bench bench = of(player);
        // Drops the carried slot once its bag slot has been emptied, so the hint text and the grid
        // never use a vanished item.
        if (bench.carried >= 0 && bag(player, bench.carried).method_7960()) {
            bench.carried = -1;
        }
        bench.recipe = null;
        bench.craftOut = class_1799.field_8037;
        bench.craftNote = "";
        boolean any = false;
        // The recipe lookup runs only when at least one grid cell is filled. Otherwise the note
        // stays empty and render shows its default hint.
        for (class_1799 cell : bench.grid) {
            any |= !cell.method_7960();
        }
        if (any) {
            // Builds a throwaway 3x3 crafting inventory with id -1 and fills it with copies, so
            // lookup and result assembly never touch the grid's own stacks.
            class_1715 inv = new class_1715(new class_1714(-1, player.method_31548()), 3, 3);
            for (int i = 0; i < 9; i++) {
                inv.method_5447(i, bench.grid[i].method_7972());
            }
            bench.recipe = player.method_5682().method_3772().method_8132(class_3956.field_17545, inv, player.method_37908()).orElse(null);
            if (bench.recipe == null) {
                bench.craftNote = "That pattern doesn't make anything";
            } else {
                // If the matched recipe throws while building its result, the preview falls back
                // to empty but the recipe stays set, so the Craft button still shows.
                try {
                    bench.craftOut = bench.recipe.method_8116(inv, player.method_37908().method_30349());
                } catch (RuntimeException broken) {
                    bench.craftOut = class_1799.field_8037;
                }
                var plan = BlacksmithForgeCrafting.plan(player, bench.recipe);
                // The note shows BlacksmithForgeCrafting's denial text whenever its plan refuses
                // the recipe.
                bench.craftNote = plan.allowed() ? "Ready · bag, then Field Supplies" : plan.denial();
            }
        }
        bench.anvilOut = class_1799.field_8037;
        bench.cost = 0;
        bench.anvilNote = "";
        // An anvil side is cleared when its bag slot no longer equals the snapshot taken when it
        // was laid, so a moved or used item is never previewed.
        if (bench.left >= 0 && !class_1799.method_7973(bag(player, bench.left), bench.leftSeen)) {
            bench.left = -1;
            bench.anvilNote = "Your bag changed";
        }
        if (bench.right >= 0 && !class_1799.method_7973(bag(player, bench.right), bench.rightSeen)) {
            bench.right = -1;
            bench.anvilNote = "Your bag changed";
        }
        // The preview needs only a left item. The right side is optional and is handled inside
        // anvil.
        if (bench.left >= 0) {
            class_1706 anvilMenu = anvil(player, bench);
            bench.anvilOut = anvilMenu.method_7611(2).method_7677().method_7972();
            bench.cost = anvilMenu.method_17369();
            if (bench.anvilOut.method_7960()) {
                bench.anvilNote = bench.right < 0 ? "Add a second item: material, book or the same gear" : "These two don't combine";
            } else {
                // Example: a cost of 1 gives "1 level". A cost of 5 with 3 levels and the flag
                // unset gives "5 levels · you have 3".
                bench.anvilNote = bench.cost + " level" + (bench.cost == 1 ? "" : "s") + (!player.method_31549().field_7477 && player.field_7520 < bench.cost ? " · you have " + player.field_7520 : "");
            }
        }
        boolean craftReady = bench.recipe != null && BlacksmithForgeCrafting.plan(player, bench.recipe).allowed();
        boolean anvilReady = !bench.anvilOut.method_7960() && (player.method_31549().field_7477 || player.field_7520 >= bench.cost);
        // These flags are read back elsewhere through the board tag. carried stays -1 when nothing
        // is held.
        HunterMenuGeometry.boardTag(player, tag -> {
            tag.method_10569("carried", bench.carried);
            tag.method_10556("craft_ready", craftReady);
            tag.method_10556("anvil_ready", anvilReady);
        });
    }

    /**
     * Builds a fresh anvil menu on copies of the bag items, so previews and apply never change the
     * bag through the menu. The right item is left out when it points at the same slot as the
     * left.
     */
    private static class_1706 anvil(class_3222 player, Bench bench) {
        class_1706 menu = new class_1706(-1, player.method_31548(), class_3914.field_17304);
        class_1799 left = bag(player, bench.left).method_7972();
        class_1799 right = bench.right >= 0 && bench.right != bench.left ? bag(player, bench.right).method_7972() : class_1799.field_8037;
        menu.method_7611(0).method_48931(left);
        menu.method_7611(1).method_48931(right);
        // Passes the left item's current name as the menu's name text.
        menu.method_7625(left.method_7964().getString());
        return menu;
    }

    /**
     * Only draws state. Previews and notes come from the last prepare call, so prepare must run
     * first for them to be current.
     */
    public static void render(class_2168 source) {
        class_3222 player = source.method_44023();
        Bench bench = of(player);
        HunterBestiaryJournal.text(source, 444, 225, class_2561.method_43470("YOUR BAG"), 0.23f, 300);
        for (int i = 0; i < 36; i++) {
            class_1799 st = bag(player, i);
            double x = bagX(i), y = bagY(i);
            if (!st.method_7960()) {
                item(source, x, y - 2, st, 0.062f);
                count(source, x, y, st.method_7947());
            }
            HunterBestiaryJournal.button(source, x, y, 56, 56, BAG + i);
        }
        // carried may be -1, and then bag gives empty and the pick-up hint is shown.
        class_1799 held = bag(player, bench.carried);
        HunterBestiaryJournal.text(source, 444, 600, class_2561.method_43470(held.method_7960() ? "Click an item to pick it up,\nthen click a grid or anvil slot" : "Holding " + held.method_7964().getString() + "\nclick slots to lay it · click it again to put it down"), 0.15f, 520);
        HunterBestiaryJournal.text(source, 444, 700, class_2561.method_43470("Nothing leaves your bag until you\npress Craft or Apply"), 0.14f, 520);
        HunterBestiaryJournal.text(source, 444, 770, class_2561.method_43470("Crafting also pulls from Field Supplies\nand earns forge mastery"), 0.14f, 520);
        HunterBestiaryJournal.text(source, 1100, 225, class_2561.method_43470("CRAFTING"), 0.23f, 300);
        for (int i = 0; i < 9; i++) {
            double x = gridX(i), y = gridY(i);
            item(source, x, y - 2, bench.grid[i], 0.08f);
            HunterBestiaryJournal.button(source, x, y, 72, 72, GRID + i);
        }
        HunterBestiaryJournal.text(source, RESULT_X - 100, RESULT_Y, class_2561.method_43470("▶"), 0.30f, 60);
        if (!bench.craftOut.method_7960()) {
            item(source, RESULT_X, RESULT_Y - 4, bench.craftOut, 0.12f);
            count(source, RESULT_X + 12, RESULT_Y + 12, bench.craftOut.method_7947());
            HunterBestiaryJournal.text(source, RESULT_X, RESULT_Y + 70, class_2561.method_43470(bench.craftOut.method_7964().getString()), 0.13f, 230);
        }
        // The note sits where the item name would go when there is no result, and moves below the
        // name otherwise.
        HunterBestiaryJournal.text(source, RESULT_X, bench.craftOut.method_7960() ? RESULT_Y + 70 : RESULT_Y + 108, class_2561.method_43470(bench.craftNote.isEmpty() ? "Lay a pattern\nfrom your bag" : bench.craftNote), 0.12f, 250);
        // Craft appears for any matched recipe, even when the plan denies it. The denial then
        // comes back as a chat message from choose.
        if (bench.recipe != null) {
            HunterBestiaryJournal.text(source, RESULT_X, RESULT_Y - 75, class_2561.method_43470("Craft ▶"), 0.17f, 150);
            HunterBestiaryJournal.button(source, RESULT_X, RESULT_Y, 110, 110, CRAFT);
        }
        HunterBestiaryJournal.text(source, 960, 548, class_2561.method_43470("Clear grid"), 0.15f, 150);
        HunterBestiaryJournal.button(source, 960, 548, 150, 40, CLEAR);
        HunterBestiaryJournal.text(source, 1100, 612, class_2561.method_43470("ANVIL"), 0.23f, 300);
        item(source, LEFT_X, ANVIL_Y - 2, bag(player, bench.left), 0.085f);
        HunterBestiaryJournal.button(source, LEFT_X, ANVIL_Y, 80, 80, LEFT);
        HunterBestiaryJournal.text(source, LEFT_X + 65, ANVIL_Y - 6, class_2561.method_43470("+"), 0.30f, 40);
        item(source, RIGHT_X, ANVIL_Y - 2, bench.right >= 0 ? bag(player, bench.right) : class_1799.field_8037, 0.085f);
        // Only the right side shows a count, since apply requires exactly one item on the left.
        if (bench.right >= 0) {
            count(source, RIGHT_X, ANVIL_Y, bag(player, bench.right).method_7947());
        }
        HunterBestiaryJournal.button(source, RIGHT_X, ANVIL_Y, 80, 80, RIGHT);
        HunterBestiaryJournal.text(source, LEFT_X + 195, ANVIL_Y - 6, class_2561.method_43470("▶"), 0.26f, 50);
        // Apply is offered only when the preview has an output. Missing levels are reported by
        // apply.
        if (!bench.anvilOut.method_7960()) {
            item(source, ANVIL_OUT_X, ANVIL_Y - 2, bench.anvilOut, 0.10f);
            HunterBestiaryJournal.text(source, ANVIL_OUT_X + 150, ANVIL_Y - 40, class_2561.method_43470("Apply ▶"), 0.17f, 150);
            HunterBestiaryJournal.button(source, ANVIL_OUT_X + 150, ANVIL_Y - 30, 150, 60, APPLY);
        }
        HunterBestiaryJournal.text(source, 1010, 788, class_2561.method_43470(bench.anvilNote.isEmpty() ? "Gear left · material, book or matching gear right" : bench.anvilNote), 0.12f, 420);
        HunterBestiaryJournal.text(source, 1290, 800, class_2561.method_43470("Clear anvil"), 0.15f, 150);
        HunterBestiaryJournal.button(source, 1290, 800, 150, 40, ANVIL_CLEAR);
    }

    public static int choose(class_2168 source, int choice) {
        class_3222 player = source.method_44023();
        Bench bench = of(player);
        if (choice >= BAG && choice < BAG + 36) {
            int slot = choice - BAG;
            // Clicking the held slot again, or an empty slot, sets carried to -1. Example: carried
            // 4 and a click on 4 gives -1, while a click on a filled slot 7 gives 7.
            bench.carried = bench.carried != slot && !bag(player, slot).method_7960() ? slot : -1;
        } else if (choice >= GRID && choice < CRAFT) {
            int cell = choice - GRID;
            class_1799 held = bag(player, bench.carried);
            // Carried is not cleared here, so one held item can be laid into several cells. A
            // click while holding nothing empties the cell.
            bench.grid[cell] = held.method_7960() ? class_1799.field_8037 : held.method_46651(1);
        } else if (choice == CLEAR) {
            Arrays.fill(bench.grid, class_1799.field_8037);
        } else if (choice == LEFT || choice == RIGHT) {
            class_1799 held = bag(player, bench.carried);
            // Clicking an anvil side with nothing held takes that side out.
            if (held.method_7960()) {
                if (choice == LEFT) {
                    bench.left = -1;
                } else {
                    bench.right = -1;
                }
            } else if (choice == LEFT) {
                bench.left = bench.carried;
                bench.leftSeen = held.method_7972();
                // One bag slot can't feed both sides, so laying it on one side unsets the other if
                // they match.
                if (bench.right == bench.left) {
                    bench.right = -1;
                }
                bench.carried = -1;
            } else {
                bench.right = bench.carried;
                bench.rightSeen = held.method_7972();
                if (bench.left == bench.right) {
                    bench.left = -1;
                }
                bench.carried = -1;
            }
        } else if (choice == ANVIL_CLEAR) {
            bench.left = -1;
            bench.right = -1;
        } else if (choice == CRAFT) {
            // Re-runs prepare so the recipe and notes reflect the current grid and bag before
            // forging.
            prepare(player);
            if (bench.recipe == null) {
                say(player, bench.craftNote.isEmpty() ? "Lay a pattern first." : bench.craftNote + ".", false);
            } else {
                String result = BlacksmithForgeCrafting.forge(player, bench.recipe);
                // Message colour depends on the result text starting with "Forged".
                say(player, result, result.startsWith("Forged"));
            }
        } else if (choice == APPLY) {
            String applied = apply(player, bench);
            say(player, applied, applied.startsWith("Anvil: "));
        } else {
            // Unknown ids return 0 and skip the rerender.
            return 0;
        }
        // Every handled click rerenders and returns the command's result.
        return HunterBestiaryJournal.run(source, "function hunter:menu/rerender");
    }

    private static String apply(class_3222 player, Bench bench) {
        if (bench.left < 0) {
            return "Put gear in the anvil's left slot first.";
        }
        // Both snapshots are checked again here, because the bag may have changed since the last
        // prepare.
        if (!class_1799.method_7973(bag(player, bench.left), bench.leftSeen) || bench.right >= 0 && !class_1799.method_7973(bag(player, bench.right), bench.rightSeen)) {
            return "Your bag changed. Lay the anvil again.";
        }
        if (bag(player, bench.left).method_7947() != 1) {
            return "The anvil takes one item on the left.";
        }
        class_1706 anvilMenu = anvil(player, bench);
        class_1799 out = anvilMenu.method_7611(2).method_7677().method_7972();
        int cost = anvilMenu.method_17369();
        if (out.method_7960()) {
            return "These two don't combine.";
        }
        // The output slot decides whether the player may take the result. A refusal is reported as
        // the level cost.
        if (!anvilMenu.method_7611(2).method_7674(player)) {
            return "You need " + cost + " level" + (cost == 1 ? "" : "s") + ".";
        }
        // The menu works on copies, so the count it takes from its right slot is measured and then
        // removed from the real bag. Example: right holds 3, menu leaves 1, so used is 2.
        int rightBefore = anvilMenu.method_7611(1).method_7677().method_7947();
        anvilMenu.method_7611(2).method_7667(player, out);
        int used = bench.right >= 0 ? rightBefore - anvilMenu.method_7611(1).method_7677().method_7947() : 0;
        // The left item was a single item (checked above), so its bag slot is simply emptied.
        player.method_31548().field_7547.set(bench.left, class_1799.field_8037);
        if (bench.right >= 0 && used > 0) {
            bag(player, bench.right).method_7934(used);
        }
        String made = out.method_7964().getString();
        // The result goes into the inventory only after both inputs are removed, which keeps it
        // from landing in a slot about to be cleared.
        player.method_31548().method_7398(out);
        player.method_31548().method_5431();
        player.field_7512.method_7623();
        // Both anvil sides are reset because their snapshots no longer match the bag.
        bench.left = -1;
        bench.right = -1;
        player.method_17356(class_3417.field_14559, class_3419.field_15248, 0.7f, 1.0f);
        // choose colours the message by this "Anvil: " prefix.
        return "Anvil: " + made + " for " + cost + " level" + (cost == 1 ? "" : "s") + ".";
    }

    private static void say(class_3222 player, String text, boolean good) {
        // good picks the brighter gold colour. Failures and hints use the muted tone.
        player.method_7353(class_2561.method_43470(text).method_27694(style -> style.method_36139(good ? 0xF3D079 : 0xD6C49C)), false);
    }

    /**
     * One player's bench. carried, left and right are bag slot indices with -1 meaning none. The
     * grid holds its own item copies, while the anvil sides refer to bag slots checked against the
     * leftSeen and rightSeen snapshots.
     */
    private static final class Bench {
        int carried = -1, left = -1, right = -1;
        final class_1799[] grid = new class_1799[9];
        class_1799 leftSeen = class_1799.field_8037, rightSeen = class_1799.field_8037;
        class_3955 recipe;
        class_1799 craftOut = class_1799.field_8037, anvilOut = class_1799.field_8037;
        String craftNote = "", anvilNote = "";
        /**
         * Level cost of the last anvil preview, 0 when there is none.
         */
        int cost;
        Bench() { Arrays.fill(grid, class_1799.field_8037); }
    }
}
