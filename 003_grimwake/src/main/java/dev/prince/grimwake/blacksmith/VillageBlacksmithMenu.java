/*
 * Runs a server-side, in-world menu for the village blacksmith feature, with one Open session per
 * player UUID holding the menu, the aimed block, the dimension, a private 3x3 grid and all view
 * state. Clicks arrive through the menu's click callback and are routed by string id in click(),
 * which changes Open fields or calls the forge, crafting, disassembly and golem helpers. page()
 * then redraws the whole menu from that state. Each redraw rebuilds the rows map of item
 * snapshots, which later withdraw and sort clicks compare against live storage before acting. A
 * periodic tick check and the close callback tie each session's lifetime to its menu, and closing
 * hands the grid items back to the player.
 */
package dev.prince.grimwake.blacksmith;

import dev.prince.grimwake.worldmenu.Button;
import dev.prince.grimwake.worldmenu.WorldMenu;
import dev.prince.grimwake.worldmenu.WorldMenus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.item.v1.FabricItemSettings;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1703;
import net.minecraft.class_1715;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3955;
import net.minecraft.class_3956;
import net.minecraft.class_3965;
import net.minecraft.class_7923;

public final class VillageBlacksmithMenu {
    /**
     * Ids for the two menu items. register() reuses an entry that already exists under the same id
     * instead of registering it again.
     */
    public static final class_2960 PLATE_ID = new class_2960("grimwake_reborn:forge_menu_plate");
    public static final class_2960 NODE_ID = new class_2960("grimwake_reborn:forge_menu_node");
    /**
     * Set only by init(), so both stay null until it runs; plate() and part() depend on PLATE
     * being filled.
     */
    public static class_1792 PLATE;
    public static class_1792 NODE;

    /**
     * A colour scheme given as 0xRRGGBB integers. plate() writes rim, surface and ember into each
     * plate's tag, ink colours ordinary text, ember marks highlighted nodes and the current
     * mastery level, and card() uses rim for titles.
     */
    public record Treatment(String name, int rim, int surface, int ember, int ink) { }

    /**
     * Open.theme indexes this list by position, and both open(player, n) and the theme button wrap
     * around its size of five.
     */
    public static final List<Treatment> TREATMENTS = List.of(
        new Treatment("Blacksteel", 0xAFBCCB, 0x111419, 0xD96734, 0xF0F4FA),
        new Treatment("Dusk Steel", 0xA9BED3, 0x202633, 0xA9A1F0, 0xE8F3FF),
        new Treatment("Copperheart", 0xDC9966, 0x2E211D, 0x4DAFA5, 0xFFE5D0),
        new Treatment("Ashen Ivory", 0xD9CEAE, 0x37342F, 0xD9A552, 0xFFF9E5),
        new Treatment("Brimstone", 0xE6A14B, 0x211A20, 0xE34C37, 0xFFE1B7)
    );

    /**
     * Per-player session state: section, storage filter, selected upgrade path and a one-shot
     * status message, plus the storage page, the TREATMENTS index, the slot picked for sorting (-1
     * for none), the whole-set toggle and the confirm flag that gates the upgrade-confirm button.
     */
    private static final class Open {
        final WorldMenu menu;
        /**
         * Fixed when the menu opens. Claim, link and unlink all act on this position, so targeting
         * a different block means reopening the menu.
         */
        final class_2338 aimed;
        /**
         * Captured as a string at open time; valid() fails once the owner's current dimension
         * string differs.
         */
        final String dimension;
        final class_1715 grid;
        String section = "home";
        String category = "all";
        String selected = "armor";
        String message = "";
        int page;
        int theme;
        int sortSlot = -1;
        boolean set;
        boolean confirm;
        /**
         * Copies of drawn storage stacks, keyed by the real storage slot index as a decimal
         * string. home() and storage() clear and refill it on every draw, so clicks only act on
         * slots whose live stack still matches what was shown.
         */
        final Map<String, class_1799> rows = new HashMap<>();
        /**
         * Non-empty only after an allowed disassembly quote. It then holds a copy of the held
         * item, and the next disassemble click performs the attempt instead of quoting again.
         */
        class_1799 disassemblyQuote = class_1799.field_8037;

        Open(WorldMenu menu, class_2338 aimed) {
            this.menu = menu;
            this.aimed = aimed;
            // Stored as a string so valid() can compare it with plain equals later.
            this.dimension = menu.owner().method_37908().method_27983().method_29177().toString();
            // Screen-less handler so the 3x3 crafting grid can exist without an open container screen
            this.grid = new class_1715(new class_1703(null, -1) {
                // Both overrides return fixed values, false here and an empty stack below, so this
                // handler does nothing beyond hosting the grid.
                public boolean method_7597(class_1657 player) {
                    return false;
                }

                public class_1799 method_7601(class_1657 player, int slot) {
                    return class_1799.field_8037;
                }
            }, 3, 3);
        }
    }

    /**
     * Holds at most one session per player UUID. A new open() replaces the entry, and the old
     * menu's click callback closes that menu once it finds it is no longer the registered session.
     */
    private static final Map<UUID, Open> OPEN = new HashMap<>();
    private static boolean initialized;

    public static void init() {
        // open() calls init() every time, so this guard keeps the items and event listeners from
        // being registered more than once.
        if (initialized) {
            return;
        }
        initialized = true;
        WorldMenus.init();
        PLATE = register(PLATE_ID);
        NODE = register(NODE_ID);
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Sessions are checked every tenth tick rather than every tick. A session whose menu
            // closed, whose owner lost blacksmith access or whose owner changed dimension is shut.
            if (server.method_3780() % 10 == 0) {
                // Works on a copy so that removals from OPEN made while closing, such as by the
                // onClose handler, cannot disturb the loop.
                for (Open open : List.copyOf(OPEN.values())) {
                    if (!valid(open)) {
                        open.menu.closeNow();
                    }
                }
            }
        });
        // Drops all sessions when the server stops, so none carry over to a later server started
        // in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> OPEN.clear());
    }

    private static class_1792 register(class_2960 id) {
        // Returns the item already registered under the id, if there is one, so a repeated call
        // does not register a duplicate. New items have a max count of 1.
        return class_7923.field_41178.method_10250(id)
            ? class_7923.field_41178.method_10223(id)
            : class_2378.method_10230(class_7923.field_41178, id, new class_1792(new FabricItemSettings().maxCount(1)));
    }

    /**
     * A session stays usable only while all three hold: the menu is open, the owner still has
     * blacksmith access, and the owner is in the dimension where the menu was opened.
     */
    private static boolean valid(Open open) {
        class_3222 player = open.menu.owner();
        return open.menu.isOpen()
            && VillageBlacksmith.active(player)
            && open.dimension.equals(player.method_37908().method_27983().method_29177().toString());
    }

    public static boolean open(class_3222 player) {
        return open(player, 0);
    }

    /**
     * Returns false without opening anything when the player lacks blacksmith access. Otherwise
     * the result is whether the menu is still open after the first draw.
     */
    public static boolean open(class_3222 player, int treatment) {
        if (!VillageBlacksmith.active(player)) {
            return false;
        }
        init();
        // A ray of range 100.0 is cast. A block hit supplies the aimed position, and any other
        // result falls back to the player's own block position.
        class_239 hit = player.method_5745(100.0D, 1.0F, false);
        class_2338 aimed = hit instanceof class_3965 block && hit.method_17783() == class_239.class_240.field_1332
            ? block.method_17777()
            : player.method_24515();
        WorldMenu menu = WorldMenus.open(player, 3.25D);
        Open open = new Open(menu, aimed);
        // floorMod keeps any input in range: treatment -1 gives theme 4 and treatment 7 gives
        // theme 2.
        open.theme = Math.floorMod(treatment, TREATMENTS.size());
        OPEN.put(player.method_5667(), open);
        menu.clickSound(class_3417.field_24062, 1.4F).hoverGrow(1.035F);
        // The two-argument remove deletes only this session, so closing a replaced menu cannot
        // drop a newer one. Grid contents go back to the player on every close.
        menu.onClose(() -> {
            OPEN.remove(player.method_5667(), open);
            returnGrid(open);
        });
        menu.onClick(click -> {
            // Stale clicks, from a menu that is no longer the registered session or that fails
            // valid(), close the menu instead of acting.
            if (OPEN.get(player.method_5667()) == open && valid(open)) {
                click(open, click.button(), click.left(), click.sneaking());
            } else {
                menu.closeNow();
            }
        });
        menu.onHover((ignored, id) -> {
            // Tree buttons report their click id, "rank:<path>:<rank>".
            String[] bits = id == null ? new String[0] : id.split(":");
            // Hovering a rank node only previews that path's cost and description. It resets
            // confirm, so the confirm button is never armed by hovering alone.
            if (valid(open) && bits.length == 3 && bits[0].equals("rank")
                    && Set.of("armor","toughness","durability","damage").contains(bits[1])) {
                open.selected = bits[1];
                open.confirm = false;
                detail(open);
            }
        });
        // First draw. open() reports isOpen() afterwards because page() skips drawing for an
        // invalid session.
        page(open);
        VillageBlacksmithSounds.play(player, VillageBlacksmithSounds.Cue.OPEN);
        return menu.isOpen();
    }

    /**
     * The owner's record inside the saved blacksmith state, looked up fresh on every call.
     */
    private static BlacksmithState.State state(Open open) {
        return BlacksmithState.get(open.menu.owner()).player(open.menu.owner().method_5667());
    }

    /**
     * Routes one button id, and every handled branch ends by redrawing. The message is cleared
     * first so only the branch that sets one shows text. Any click other than disassemble drops a
     * pending quote, so a disassembly needs two disassemble clicks in a row.
     */
    private static void click(Open open, String id, boolean left, boolean shift) {
        class_3222 player = open.menu.owner();
        open.message = "";
        if (!id.equals("disassemble")) {
            open.disassemblyQuote = class_1799.field_8037;
        }
        if (id.equals("close")) {
            open.menu.close();
            return;
        }
        if (id.equals("back")) {
            open.section = "home";
            open.confirm = false;
            page(open);
            return;
        }
        if (id.equals("theme")) {
            open.theme = (open.theme + 1) % TREATMENTS.size();
            page(open);
            return;
        }
        if (id.startsWith("section:")) {
            // The text after the prefix becomes the section as is; names that page() does not
            // recognise render the home view.
            open.section = id.substring(8);
            open.page = 0;
            open.confirm = false;
            page(open);
            return;
        }
        if (id.equals("piece") || id.equals("set")) {
            open.set = id.equals("set");
            open.confirm = false;
            page(open);
            return;
        }
        if (id.startsWith("node:")) {
            // Arms confirmation directly. detail() still shows the confirm button only when the
            // cost is above zero.
            open.selected = id.substring(5);
            open.confirm = true;
            detail(open);
            return;
        }
        if (id.startsWith("rank:")) {
            String[] bits = id.split(":");
            if (bits.length != 3 || !Set.of("armor","toughness","durability","damage").contains(bits[1])) {
                return;
            }
            try {
                int next = Integer.parseInt(bits[2]);
                open.selected = bits[1];
                // Arms only for the next rank. If the held item has armor rank 2, clicking rank 3
                // arms it, while rank 2 or rank 4 does not. Damage is never armed in whole-set
                // mode.
                open.confirm = next == BlacksmithGear.rank(player.method_6047(), open.selected) + 1
                    && (!open.set || !open.selected.equals("damage"));
                detail(open);
            } catch (NumberFormatException ignored) {
            }
            return;
        }
        // The slot is accepted only if its drawn snapshot still equals the live stack. A slot
        // index outside storage throws and is ignored, and sortSlot is left unchanged.
        if (id.startsWith("select-sort:")) {
            try {
                int slot = Integer.parseInt(id.substring(12));
                class_1799 preview = open.rows.get(Integer.toString(slot));
                if (preview != null && class_1799.method_7973(preview,
                    state(open).inventory.get(slot))) {
                    open.sortSlot = slot;
                } else {
                    open.message = "Storage changed; select the item again.";
                }
            } catch (IndexOutOfBoundsException | NumberFormatException ignored) {
            }
            page(open);
            return;
        }
        // Send-selected passes the drawn snapshot for sortSlot, which is null when sortSlot is -1
        // because rows has no "-1" key. Send-all passes null.
        if (id.equals("send-selected") || id.equals("send-all")) {
            // -1 requests every stack, -2 signals that nothing is selected
            open.message = BlacksmithForge.requestSorting(player, id.equals("send-all")
                ? -1
                : open.sortSlot < 0 ? -2 : open.sortSlot,
                id.equals("send-all") ? null : open.rows.get(Integer.toString(open.sortSlot)));
            page(open);
            return;
        }
        if (id.equals("anvil-strike")) {
            open.message = BlacksmithHammerfall.activate(player);
            page(open);
            return;
        }
        // Does nothing unless confirm is armed. The set flag chooses between upgrading every
        // equipped piece and only the held item, and confirm is cleared either way, so each
        // upgrade needs a fresh selection.
        if (id.equals("upgrade-confirm")) {
            if (!open.confirm) {
                return;
            }
            boolean changed = open.set
                ? BlacksmithCrafting.upgradeEquippedSet(player, open.selected)
                : BlacksmithCrafting.upgradeHeld(player, open.selected);
            open.message = changed
                ? "Metalwork complete. Your original gear was upgraded."
                : "Upgrade refused. Check the gear, iron cost and rank.";
            open.confirm = false;
            VillageBlacksmithSounds.play(player, changed
                ? VillageBlacksmithSounds.Cue.FORGE
                : VillageBlacksmithSounds.Cue.DENIED);
            page(open);
            return;
        }
        if (id.startsWith("category:")) {
            open.category = id.substring(9);
            open.page = 0;
            page(open);
            return;
        }
        if (id.equals("previous")) {
            // Clamped at zero here.
            open.page = Math.max(0, open.page - 1);
            page(open);
            return;
        }
        if (id.equals("next")) {
            // Not bounded here; storage() clamps page to the last page on the redraw that follows.
            open.page++;
            page(open);
            return;
        }
        // The id carries the raw storage slot, and the withdraw proceeds only when the drawn
        // snapshot still equals the live stack. A copy is offered to the player inventory, and
        // taken is the live count minus what is left of the copy. For example, 64 stored with room
        // for 40 leaves the copy at 24, so 40 is taken and storage keeps 24.
        if (id.startsWith("withdraw:")) {
            String snapshotId = id.substring(9);
            class_1799 snapshot = open.rows.get(snapshotId);
            int raw;
            try {
                raw = Integer.parseInt(snapshotId);
            } catch (NumberFormatException invalid) {
                return;
            }
            BlacksmithState.State owned = state(open);
            if (snapshot != null && raw >= 0 && raw < owned.inventory.size()
                    && class_1799.method_7973(snapshot, owned.inventory.get(raw))) {
                class_1799 moved = owned.inventory.get(raw).method_7972();
                player.method_31548().method_7394(moved);
                int taken = owned.inventory.get(raw).method_7947() - moved.method_7947();
                if (taken > 0) {
                    owned.inventory.get(raw).method_7934(taken);
                    // method_80 is called on the saved state only when storage actually changed.
                    BlacksmithState.get(player).method_80();
                }
                open.message = taken == 0
                    ? "Your inventory is full. Items remain in the forge."
                    : "Withdrew " + taken + " item(s).";
            } else {
                open.message = "Storage changed. Refresh and try again.";
            }
            page(open);
            return;
        }
        if (id.equals("deposit")) {
            deposit(open);
            page(open);
            return;
        }
        if (id.startsWith("grid:")) {
            try {
                gridSlot(open, Integer.parseInt(id.substring(5)), left, shift);
            } catch (NumberFormatException ignored) {
            }
            page(open);
            return;
        }
        if (id.equals("disassemble")) {
            // The second click of a quote/confirm pair attempts the disassembly with the quoted
            // copy, not whatever is held at that moment, and then clears the quote.
            if (!open.disassemblyQuote.method_7960()) {
                open.message = BlacksmithDisassembly.attempt(player, open.disassemblyQuote);
                open.disassemblyQuote = class_1799.field_8037;
            } else {
                BlacksmithDisassembly.Quote quote =
                    BlacksmithDisassembly.quote(player, player.method_6047());
                open.message = BlacksmithDisassembly.summary(quote);
                if (quote.allowed()) {
                    // A copy of the held item is stored only when the quote is allowed, so a
                    // refused quote leaves the button in its quote state.
                    open.disassemblyQuote = player.method_6047().method_7972();
                }
            }
            page(open);
            return;
        }
        if (id.equals("craft")) {
            open.disassemblyQuote = class_1799.field_8037;
            // Crafts from this session's grid. BlacksmithCrafting.craft decides the recipe, the
            // cost and where the output goes.
            boolean crafted = BlacksmithCrafting.craft(player, open.grid);
            open.message = crafted
                ? "Crafted into your linked forge inventory."
                : "Cannot craft: check recipe, material cost and storage space.";
            VillageBlacksmithSounds.play(player, crafted
                ? VillageBlacksmithSounds.Cue.FORGE : VillageBlacksmithSounds.Cue.DENIED);
            page(open);
            return;
        }
        if (id.equals("return-grid")) {
            returnGrid(open);
            open.message = "Ingredients returned; nothing was consumed.";
            page(open);
            return;
        }
        if (id.startsWith("link:")) {
            // The category name after the prefix is passed together with the block aimed at when
            // the menu opened.
            open.message = BlacksmithForge.link(player, open.aimed, id.substring(5));
        } else {
            switch (id) {
                case "claim" -> open.message = BlacksmithForge.claim(player, open.aimed);
                case "unlink" -> open.message = BlacksmithForge.unlink(player, open.aimed);
                case "sort" -> open.message = BlacksmithForge.sortOne(player)
                    ? "Moved one original stack into its assigned storage."
                    : "Nothing can move. Check linked categories, access and free space.";
                case "build-iron" -> open.message = VillageBlacksmith.build(player, false);
                case "build-copper" -> open.message = VillageBlacksmith.build(player, true);
                case "follow" -> open.message = VillageBlacksmith.mode(player, false);
                case "roam" -> open.message = VillageBlacksmith.mode(player, true);
                case "recall" -> open.message = VillageBlacksmith.recall(player);
                case "store" -> open.message = VillageBlacksmith.store(player);
                case "restore" -> open.message = VillageBlacksmith.restore(player);
                case "iron" -> open.message = VillageBlacksmith.depositIron(player);
                // Ids that are not recognised return without a redraw.
                default -> { return; }
            }
        }
        page(open);
    }

    /**
     * Stores the held stack in forge storage, topping up partial stacks before new slots are used.
     * Each slot takes at most the held item's max stack size minus what it already holds. For
     * example, holding 40 with a max of 64, a matching slot of 50 takes 14 and the first empty
     * slot takes the remaining 26.
     */
    private static void deposit(Open open) {
        class_3222 player = open.menu.owner();
        BlacksmithState.State owned = state(open);
        class_1799 held = player.method_6047();
        if (held.method_7960()) {
            open.message = "Hold the stack you want to store.";
            return;
        }
        int initialCount = held.method_7947();
        // First pass tops up matching stacks, second pass fills empty slots
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < owned.inventory.size() && !held.method_7960(); i++) {
                class_1799 destination = owned.inventory.get(i);
                if (pass == 0 && destination.method_7960()
                        || pass == 1 && !destination.method_7960()) {
                    continue;
                }
                // Empty slots reach this check only in pass 1. In pass 0 the slot must hold a
                // stack that combines with the held one.
                if (destination.method_7960() || class_1799.method_31577(destination, held)) {
                    int capacity = held.method_7914() - (destination.method_7960()
                        ? 0 : destination.method_7947());
                    int amount = Math.min(capacity, held.method_7947());
                    if (amount > 0) {
                        if (destination.method_7960()) {
                            // The held stack is copied so storage gets its own object, which is
                            // then trimmed to the moved amount.
                            destination = held.method_7972();
                            destination.method_7939(amount);
                            owned.inventory.set(i, destination);
                        } else {
                            destination.method_7933(amount);
                        }
                        held.method_7934(amount);
                    }
                }
            }
        }
        // Saves only if something moved. The message comes from the count difference, and an
        // unchanged count means every slot was full or incompatible.
        if (held.method_7947() < initialCount) {
            BlacksmithState.get(player).method_80();
        }
        open.message = held.method_7947() == initialCount
            ? "Forge storage is full; your held stack was not changed."
            : "Stored " + (initialCount - held.method_7947()) + " original item(s).";
    }

    /**
     * Slots outside 0..8 are ignored. A left click empties the slot back to the player. Any other
     * click adds from the held stack, one item or with shift the whole held count, and only onto
     * an empty or matching slot with room left.
     */
    private static void gridSlot(Open open, int slot, boolean left, boolean shift) {
        if (slot < 0 || slot >= 9) {
            return;
        }
        class_3222 player = open.menu.owner();
        class_1799 current = open.grid.method_5438(slot);
        if (left) {
            if (!current.method_7960()) {
                // The copy is offered to the player inventory and then written back, so whatever
                // did not fit stays in the grid slot.
                class_1799 returned = current.method_7972();
                player.method_31548().method_7394(returned);
                open.grid.method_5447(slot, returned);
            }
            return;
        }
        class_1799 held = player.method_6047();
        if (held.method_7960() || !current.method_7960()
                && !class_1799.method_31577(current, held)) {
            return;
        }
        // For example, holding 10 onto a slot of 60 with a max of 64, a shift click adds min(10,
        // 4) = 4.
        int amount = Math.min(shift ? held.method_7947() : 1,
            held.method_7914() - (current.method_7960() ? 0 : current.method_7947()));
        if (amount <= 0) {
            return;
        }
        if (current.method_7960()) {
            current = held.method_7972();
            current.method_7939(amount);
            open.grid.method_5447(slot, current);
        } else {
            current.method_7933(amount);
        }
        held.method_7934(amount);
        // Called after counts were changed in place on existing stacks.
        open.grid.method_5431();
    }

    /**
     * Removes each of the nine stacks from the grid and hands every non-empty one to the player
     * inventory through method_7398. Called on every close and by the return-grid button.
     */
    private static void returnGrid(Open open) {
        class_3222 player = open.menu.owner();
        for (int i = 0; i < 9; i++) {
            class_1799 stack = open.grid.method_5441(i);
            if (!stack.method_7960()) {
                player.method_31548().method_7398(stack);
            }
        }
        open.grid.method_5431();
    }

    /**
     * Rebuilds the page in a fixed order: frame, title and navigation, then the section body, then
     * the footer buttons and the status line. An empty message shows the mastery level and iron
     * reserve instead. Nothing is drawn for an invalid session.
     */
    private static void page(Open open) {
        if (!valid(open)) {
            return;
        }
        BlacksmithState.State owned = state(open);
        Treatment theme = TREATMENTS.get(open.theme);
        open.menu.page(builder -> {
            builder.item("frame", part(open, "frame"), 0, 0, 0.11D, 1).itemMode("gui")
                .scale(5, 3, 0.025F);
            builder.item("title-plate", part(open, "header"), 0, 1.18D, 0.025D, 1)
                .itemMode("gui").scale(3.48F, 0.33F, 0.025F);
            label(open, "title", "VILLAGE BLACKSMITH", 0, 1.16D, 0.17F, 390, theme.ink);
            // Only these four sections have nav buttons. Forge, crafting and upgrades are reached
            // through buttons inside the pages.
            String[] sections = {"home","storage","golems","mastery"};
            String[] labels = {"FORGE","STASH","GOLEMS","MASTERY"};
            for (int i = 0; i < 4; i++) {
                // The four buttons are spaced 1.03 apart around the centre: i = 0 sits at x =
                // -1.545 and i = 3 at x = 1.545.
                button(open,"nav-"+i,"section:"+sections[i],labels[i],(i-1.5D)*1.03D,.87D,.98f,.23f);
            }
            switch (open.section) {
                case "forge" -> forge(open);
                case "storage" -> storage(open);
                case "golems" -> golems(open);
                case "crafting" -> crafting(open);
                case "upgrades" -> tree(open);
                case "mastery" -> mastery(open);
                default -> home(open);
            }
            // On home, the left footer button opens the forge linking section; on every other
            // section it returns to home.
            button(open,"back",open.section.equals("home")?"section:forge":"back",
                open.section.equals("home")?"LINK STORAGE":"< FORGE",-1.65D,-1.22D,1.12f,.2f);
            button(open,"theme","theme",theme.name,0,-1.22D,1.2f,.2f);
            button(open,"close","close","CLOSE",1.65D,-1.22D,.65f,.2f);
            label(open,"message",open.message.isEmpty()?"Mastery "+owned.level+" / 5  ·  "+
                "Iron reserve "+owned.ironReserve:open.message,0,-1.42D,.083f,620,theme.ink);
        });
        open.menu.flush();
    }

    /**
     * Three cards, holding a 12-slot stash preview, a compact crafting grid with its predicted
     * result, and the sorter controls, plus a bottom row of upgrade, disassemble and anvil
     * buttons.
     */
    private static void home(Open open) {
        BlacksmithState.State owned = state(open);
        Treatment theme = TREATMENTS.get(open.theme);

        for (int i=0;i<3;i++) {
            open.menu.item("bay-"+i,part(open,"card"),(i-1)*1.4D,-.02D,.04D,1).itemMode("gui")
                .scale(1.29f,1.46f,.018f);
        }
        label(open,"stash-title","STASH",-1.4D,.57D,.115f,200,theme.ink);
        label(open,"craft-title","CRAFT",0,.57D,.115f,200,theme.ink);
        label(open,"sorter-title","COPPER SORTER",1.4D,.57D,.105f,220,theme.ink);

        // rows is rebuilt here, so sort selection only accepts stacks drawn in this preview.
        open.rows.clear();
        int drawn = 0;
        // Shows the first 12 non-empty stacks in a 4x3 layout. drawn counts the placed previews,
        // while i is the real slot index used in the click id. For example, drawn 5 is column 1 at
        // x = -1.4 + (1 - 1.5) * .28 = -1.54 and row 1 at y = .34 - .28 = .06.
        for (int i = 0; i < owned.inventory.size() && drawn < 12; i++) {
            class_1799 stack = owned.inventory.get(i);
            if (stack.method_7960()) continue;
            double x = -1.4D + ((drawn % 4) - 1.5D) * .28D;
            double y = .34D - (drawn / 4) * .28D;
            String item = "stash-preview-" + drawn;
            open.menu.item(item,part(open,"slot"),x,y,.018D,1).itemMode("gui").scale(.245f,.245f,.012f);
            open.menu.item(item+"-icon",stack,x,y,-.035D,.18f).itemMode("gui");
            label(open,item+"-count",""+stack.method_7947(),x+.08D,y-.075D,.055f,30,theme.ink);
            open.rows.put(Integer.toString(i),stack.method_7972());
            open.menu.button(item,"select-sort:"+i,x,y,-.12D,.245f,.245f).hover(item);
            if (i == open.sortSlot) label(open,item+"-selected","◆",x,y+.093D,.045f,30,theme.ember);
            drawn++;
        }
        // Pads the rest with empty slot plates so the card always shows 12 positions.
        while (drawn < 12) {
            double x = -1.4D + ((drawn % 4) - 1.5D) * .28D;
            double y = .34D - (drawn / 4) * .28D;
            open.menu.item("stash-preview-" + drawn,part(open,"slot"),x,y,.018D,1)
                .itemMode("gui").scale(.245f,.245f,.012f);
            drawn++;
        }
        button(open,"open-vault","section:storage","OPEN STASH",-1.4D,-.53D,1.05f,.22f);

        renderGrid(open,-.15D,.30D,.23D);
        open.menu.item("craft-output-slot",part(open,"slot"),.43D,.07D,.018D,1)
            .itemMode("gui").scale(.23f,.23f,.012f);
        // The recipe lookup here only drives the preview icon; the actual craft goes through
        // BlacksmithCrafting.craft.
        Optional<class_3955> home = open.menu.owner().method_37908().method_8433()
            .method_8132(class_3956.field_17545, open.grid,
                open.menu.owner().method_37908());
        if (home.isPresent()) {
            class_1799 predicted = home.get().method_8116(open.grid,
                open.menu.owner().method_37908().method_30349());
            if (!predicted.method_7960()) {
                open.menu.item("craft-output",predicted,.43D,.07D,-.035D,.17f)
                    .itemMode("gui");
            }
        }
        label(open,"craft-arrow",">",.23D,.05D,.067f,20,theme.ink);
        button(open,"craft","craft","CRAFT",0,-.53D,1.05f,.22f);

        open.menu.item("steward-icon",part(open,"steward"),1.13D,.10D,-.035D,.54f)
            .itemMode("gui");
        label(open,"sorter-home",owned.forge==null?"NO HOME FORGE":"HOME FORGE",
            1.57D,.35D,.064f,105,theme.ink);
        button(open,"send-selected","send-selected","SEND SELECTED",1.61D,.13D,.75f,.2f);
        button(open,"send-all","send-all","SEND ALL",1.61D,-.13D,.75f,.2f);
        label(open,"queue","Queued: "+owned.sortQueue.size()+" stacks",1.4D,-.36D,.073f,190,theme.ink);
        button(open,"sorter-manage","section:golems","MANAGE GOLEMS",1.4D,-.53D,1.05f,.22f);
        button(open,"upgrades","section:upgrades","UPGRADE",-1.4D,-.92D,1.29f,.25f);
        // The label shows the two-click state: CONFIRM while a quote is pending.
        button(open,"disassemble","disassemble",
            open.disassemblyQuote.method_7960() ? "DISASSEMBLE" : "CONFIRM",0,-.92D,1.29f,.25f);
        button(open,"anvil-strike","anvil-strike","ANVIL STRIKE",1.4D,-.92D,1.29f,.25f);
    }

    private static void forge(Open open) {
        BlacksmithState.State owned = state(open);
        // Shows whether a forge is recorded and how many containers are linked to it.
        label(open,"forge-info",owned.forge==null
            ? "No forge yet. Aim at a location before opening this menu."
            : "Forge: "+owned.forge.method_23854()+"  ·  "+owned.links.size()+" linked containers",
            0,.59D,.105f,510,TREATMENTS.get(open.theme).ink);
        label(open,"target","Selected: "+open.aimed.method_23854()+" · protected/unloaded containers are never bypassed",
            0,.43D,.085f,550,TREATMENTS.get(open.theme).ink);
        button(open,"claim","claim","CLAIM FORGE",-1.35D,.19D,1.04f,.24f);
        button(open,"unlink","unlink","UNLINK TARGET",0,.19D,1.04f,.24f);
        button(open,"sort","sort","SORT ONE STACK",1.35D,.19D,1.04f,.24f);
        String[] categories = {"uncategorized","metal","stone","wood","food","equipment","magic","other"};
        // Eight link buttons in two rows of four. i % 4 picks the column, and i / 4 moves the
        // second row down by .28.
        for(int i=0;i<categories.length;i++) {
            button(open,"link-"+i,"link:"+categories[i],categories[i].toUpperCase(Locale.ROOT),
                (i%4-1.5D)*.86D,-.16D-((i/4)*.28D),.78f,.22f);
        }
        label(open,"forge-guide","Open an unlocked chest/barrel first, aim at it, then reopen this page to link it. Uncategorized is the input; named categories are destinations. FTB claims require confirmed ownership and interaction permission.",
            0,-.70D,.09f,610,TREATMENTS.get(open.theme).ink);
    }

    /**
     * Filters non-empty slots by the chosen category and pages them 24 at a time in a 6x4 grid,
     * recording each drawn stack in rows. total counts every non-empty slot regardless of the
     * filter.
     */
    private static void storage(Open open) {
        BlacksmithState.State owned = state(open);
        ArrayList<Integer> visible = new ArrayList<>();
        int total = 0;
        for(int i=0;i<owned.inventory.size();i++) {
            if(!owned.inventory.get(i).method_7960()) total++;
            else continue;
            if(open.category.equals("all") ||
                    BlacksmithForge.category(owned.inventory.get(i)).equals(open.category)) visible.add(i);
        }
        // Ceiling division with a floor of one page, so 25 visible stacks give 2 pages and 0 give
        // 1. The clamp then moves an overshooting page, from next or a shrinking list, onto the
        // last page.
        int pages = Math.max(1,(visible.size()+23)/24);
        open.page=Math.min(open.page,pages-1);
        open.rows.clear();
        label(open,"vault-title","LINKED VAULT · "+total+" / 108 stacks · page "+(open.page+1)+" / "+pages,
            0,.60D,.11f,500,TREATMENTS.get(open.theme).ink);
        String[] filters={"all","metal","equipment","magic","other"};
        for(int i=0;i<filters.length;i++)
            button(open,"cat-"+i,"category:"+filters[i],filters[i].toUpperCase(Locale.ROOT),(i-2)*.67D,.40D,.61f,.18f);
        int start=open.page*24;
        // For example, i = 7 is column 1 at x = (1 - 2.5) * .53 = -.795 and row 1 at y = .13 - .22
        // = -.09.
        for(int i=0;i<24;i++){
            double x=(i%6-2.5D)*.53D, y=.13D-(i/6)*.22D; String id="slot-"+i;
            open.menu.item(id,plate(open,PLATE),x,y,.035D,1).itemMode("gui").scale(.49f,.20f,.016f);
            if(start+i<visible.size()) {
                int realSlot=visible.get(start+i); class_1799 stack=owned.inventory.get(realSlot);
                open.rows.put(Integer.toString(realSlot),stack.method_7972());
                open.menu.item(id+"-item",stack.method_7972(),x-.10D,y,-.045D,.16f).itemMode("gui");
                label(open,id+"-count",""+stack.method_7947(),x+.11D,y,.085f,35,TREATMENTS.get(open.theme).ink);
                // The withdraw id carries the real slot index, not the on-page position, so
                // filtering and paging do not change which slot is withdrawn.
                open.menu.button(id,"withdraw:"+realSlot,x,y,-.12D,.49f,.20f).hover(id);
            }
        }
        button(open,"deposit","deposit","STORE HELD",0,-.79D,.9f,.19f);
        if(open.page>0) button(open,"previous","previous","<",-1.57D,-.79D,.38f,.19f);
        if(open.page+1<pages) button(open,"next","next",">",1.57D,-.79D,.38f,.19f);
    }

    private static void golems(Open open) {
        BlacksmithState.State owned = state(open);
        label(open,"golem-info","Owned: "+owned.golems.size()+" · Stored: "+owned.stored.size()+" · "+
            (owned.roam?"ROAM":"CLOSE PROXIMITY"),0,.60D,.105f,490,TREATMENTS.get(open.theme).ink);
        String[] ids={"build-iron","build-copper","iron","follow","roam","recall","store","restore"};
        String[] names={"BUILD GUARDIAN","BUILD STEWARD","FEED IRON RESERVE","CLOSE PROXIMITY","ROAM / WORK",
            "RECALL ORIGINALS","DESUMMON / STORE","RESUMMON ORIGINALS"};
        // Even indices go in the left column and odd ones in the right, two per row, with rows .27
        // apart.
        for(int i=0;i<ids.length;i++)
            button(open,ids[i],ids[i],names[i],(i%2==0?-.87D:.87D),.33D-(i/2)*.27D,1.6f,.22f);
        label(open,"golem-help","Iron guardians defend their smith. Copper stewards sort only permitted linked storage. Iron repairs hurt companions automatically. Storage keeps the exact original UUID, health and equipment.",
            0,-.73D,.085f,570,TREATMENTS.get(open.theme).ink);
    }

    private static void crafting(Open open) {
        label(open,"craft-guide","Right click: add one held ingredient · Shift-right: add a stack · Left click: return a slot",
            0,.58D,.090f,560,TREATMENTS.get(open.theme).ink);
        renderGrid(open,-.48D,.25D,.35D);
        // The cost text follows the owner's mastery level.
        label(open,"craft-cost",penalty(state(open).level),.94D,.19D,.105f,240,TREATMENTS.get(open.theme).ink);
        button(open,"craft","craft","HAMMER / CRAFT",.94D,-.23D,1.12f,.26f);
        button(open,"disassemble","disassemble",open.disassemblyQuote.method_7960()
            ? "DISASSEMBLE HELD" : "CONFIRM DISASSEMBLE",
            .94D,-.53D,1.45f,.22f);
        button(open,"return-grid","return-grid","RETURN INGREDIENTS",0,-.72D,1.45f,.23f);
    }

    /**
     * Draws the 3x3 grid around cx with row 0 at top. Each slot's button action equals its grid:n
     * id, which click() routes to gridSlot. The slot size is step minus .04, so a step of .23
     * gives .19.
     */
    private static void renderGrid(Open open,double cx,double top,double step){
        for(int i=0;i<9;i++){
            double x=cx+((i%3)-1)*step, y=top-(i/3)*step; String id="grid:"+i;
            float scale=(float)(step-.04D); open.menu.item(id,part(open,"slot"),x,y,.04D,1)
                .itemMode("gui").scale(scale,scale,.02f);
            class_1799 stack=open.grid.method_5438(i);
            if(!stack.method_7960()) {
                open.menu.item(id+"-item",stack,x,y,-.025D,scale*.72f).itemMode("gui");
                label(open,id+"-count",""+stack.method_7947(),x+scale*.30D,y-scale*.30D,.052f,30,TREATMENTS.get(open.theme).ink);
            }
            open.menu.button(id,id,x,y,-.12D,scale,scale).hover(id);
        }
    }

    /**
     * Levels 0 and 1 share one text, and any level above 4 gets the Legend text.
     */
    private static String penalty(int level){
        return switch(level){case 0,1->"Apprentice: stackable recipe ingredients cost twice as much.";
            case 2->"Journeyman: normal ingredient cost; crafted durability may be reduced.";
            case 3->"Smith: normal materials and full crafted durability.";
            case 4->"Master: 30% chance to save materials on eligible work.";
            default->"Legend: master savings and a bonus gear improvement."; };
    }

    /**
     * Draws four upgrade paths, each a chain of five rank nodes joined by segments and coloured
     * against the held item's rank for that path. It then shows the held item, or the equipped
     * armour in set mode, and ends with detail().
     */
    private static void tree(Open open) {
        button(open,"piece","piece","PIECE / WEAPON",-.64D,.57D,1.07f,.2f);
        button(open,"set","set","FULL EQUIPPED SET",.64D,.57D,1.24f,.2f);
        String[] paths={"armor","toughness","durability","damage"};
        String[] names={"ARMOR","TOUGHNESS","DURABILITY","DAMAGE"};
        class_1792[] icons={class_1802.field_8523,class_1802.field_8255,class_1802.field_8620,class_1802.field_8371};
        // Ranks come from the held item even in set mode.
        for(int b=0;b<4;b++){ double ox=(b-1.5D)*1.10D,ay=-.65D; int rank=BlacksmithGear.rank(open.menu.owner().method_6047(),paths[b]);
        boolean disabled=open.set&&paths[b].equals("damage"); double previousX=0D,previousY=ay;
        label(open,"node-label-"+b,names[b],ox,.37D,.073f,170,TREATMENTS.get(open.theme).ink);
            // Nodes spread outward with rank. For the leftmost path ox = -1.65, so rank 1 sits at
            // x = -1.65 * .37 = -.6105 and rank 5 at -1.65 * .97 = -1.6005. y rises .15 per rank,
            // plus a lift that is larger for the inner paths.
            for(int r=1;r<=5;r++){ double x=ox*(.22D+r*.15D), y=-.57D+r*.15D+(1D-Math.abs(ox)/1.8D)*.075D;
            // The first segment of every path starts at (0, -.65), so all four paths branch from
            // one point.
            line(open,"branch-"+b+"-"+r,previousX,previousY,x,y); previousX=x; previousY=y;
            // Grey marks ranks more than one above the current rank, and every rank of damage in
            // set mode. Ember marks owned ranks and near white the next one. At rank 2, ranks 1-2
            // are ember, 3 is white and 4-5 are grey.
            int color=disabled||r>rank+1?0x535E6B:(r<=rank?TREATMENTS.get(open.theme).ember:0xF1F5FB); String id="node-"+b+"-"+r;
            class_1799 node=part(open,"node"); node.method_7948().method_10569("ForgeRim",color);
            open.menu.item(id,node,x,y,.012D,.145f).itemMode("gui");
            label(open,id+"-rank",""+r,x,y-.02D,.052f,25,color);
            open.menu.button(id,"rank:"+paths[b]+":"+r,x,y,-.12D,.145f,.145f).hover(id); }
            open.menu.item("node-icon-"+b,new class_1799(icons[b]),ox,.45D,-.03D,.115f).itemMode("gui"); }
        // slot advances even for empty pieces, so each equipped piece keeps a fixed position.
        if(open.set){int slot=0;for(class_1799 stack:open.menu.owner().method_5661()){if(!stack.method_7960())open.menu.item("equipment-"+slot,stack,(slot-1.5D)*.25D,-.61D,-.04D,.23f).itemMode("gui");slot++;}}
        else if(!open.menu.owner().method_6047().method_7960())open.menu.item("equipment",open.menu.owner().method_6047(),0,-.61D,-.04D,.34f).itemMode("gui");
        label(open,"equipment-label",open.set?"FULL EQUIPPED ARMOR SET":open.menu.owner().method_6047().method_7960()
            ?"HOLD YOUR WEAPON OR ARMOR PIECE":open.menu.owner().method_6047().method_7964().getString(),
            0,-.82D,.087f,500,TREATMENTS.get(open.theme).ink);
        detail(open);
    }

    /**
     * Draws a segment as a plate centred on its midpoint and scaled to its width and height, with
     * a floor of .008 so horizontal or vertical segments stay visible. ForgeLineDown is true when
     * dx and dy have opposite signs, meaning the segment descends from left to right.
     */
    private static void line(Open open, String id, double ax, double ay, double bx, double by) {
        class_1799 line = part(open,"line");
        line.method_7948().method_10556("ForgeLineDown", (bx-ax)*(by-ay)<0.0D);
        open.menu.item(id,line,(ax+bx)/2.0D,(ay+by)/2.0D,.045D,1).itemMode("gui")
            .scale((float)Math.max(.008D,Math.abs(bx-ax)),
                (float)Math.max(.008D,Math.abs(by-ay)),.01f);
    }

    /**
     * Acts only in the upgrades section. Shows the cost and description of the selected path for
     * the set or the single item, then either the confirm button, when armed with a cost above
     * zero, or the colour hint, removing the other element by id. It flushes itself because hover
     * calls it outside page().
     */
    private static void detail(Open open){
        if(!open.section.equals("upgrades")||!valid(open))return;class_3222 player=open.menu.owner();int cost=open.set?BlacksmithCrafting.upgradeSetCost(player,open.selected):BlacksmithCrafting.upgradeCost(player,open.selected);
        String description=open.set?BlacksmithCrafting.upgradeSetDescription(player,open.selected):BlacksmithCrafting.upgradeDescription(player,open.selected);
        label(open,"upgrade-detail",open.selected.toUpperCase(Locale.ROOT)+" · "+cost+" iron\n"+
            description,0,-.90D,.075f,470,TREATMENTS.get(open.theme).ink);
        if(open.confirm&&cost>0){open.menu.remove("upgrade-hint");button(open,"upgrade-confirm","upgrade-confirm","CONFIRM "+(open.set?"WHOLE SET":"THIS ITEM")+
            " · "+cost+" IRON",0,-1.10D,2.4f,.18f);}
        else{open.menu.remove("upgrade-confirm");open.menu.remove("upgrade-confirm-label");
            label(open,"upgrade-hint","Ember: purchased · White: next · Steel: locked",0,-1.09D,.072f,520,TREATMENTS.get(open.theme).ink);}
        open.menu.flush();
    }

    private static void mastery(Open open) {
        BlacksmithState.State owned = state(open);
        // The level matching owned.level is drawn in ember; a level outside 0..5 highlights none.
        String[] levels = {"0 · Untrained: double stackable materials.",
            "1 · Apprentice: double stackable materials.",
            "2 · Journeyman: normal cost, imperfect durability.",
            "3 · Smith: no crafting durability penalties.",
            "4 · Master: 30% material savings on eligible work.",
            "5 · Legend: crafted gear gains a random enhancement."};
        for(int i=0;i<levels.length;i++)
            label(open,"mastery-"+i,levels[i],0,.50D-i*.21D,.107f,510,
                i==owned.level?TREATMENTS.get(open.theme).ember:TREATMENTS.get(open.theme).ink);
    }

    /**
     * A clickable card: a plate, an icon, a title in the rim colour, help text, and a button area
     * sharing the card's id.
     */
    private static void card(Open open,String id,String action,String title,String body,class_1792 icon,
                             double x,double y){
        open.menu.item(id,plate(open,PLATE),x,y,.04D,1).itemMode("gui").scale(1.12f,.54f,.02f);
        open.menu.item(id+"-icon",new class_1799(icon),x,y+.13D,-.02D,.18f).itemMode("gui");
        label(open,id+"-title",title,x,y-.035D,.100f,190,TREATMENTS.get(open.theme).rim);
        label(open,id+"-help",body,x,y-.17D,.072f,240,TREATMENTS.get(open.theme).ink);
        open.menu.button(id,action,x,y,-.12D,1.12f,.54f).hover(id);
    }

    /**
     * Each button is three parts sharing an id: a plate, a label stored as id-label, and the
     * clickable area that carries the action. The label wrap width scales with the button width,
     * so w = .75 gives 157, with a floor of 60 for small buttons.
     */
    private static void button(Open open,String id,String action,String label,double x,double y,
                               float w,float h){
        open.menu.item(id,part(open,"button"),x,y,.02D,1).itemMode("gui").scale(w,h,.014f);
        label(open,id+"-label",label,x,y-.025D,.075f,Math.max(60,(int)(w*210f)),
            TREATMENTS.get(open.theme).ink);
        open.menu.button(id,action,x,y,-.12D,w,h).hover(id);
    }

    /**
     * Centred text at a fixed depth in front of the plates, coloured by the given RGB value and
     * wrapped at the given width.
     */
    private static void label(Open open,String id,String text,double x,double y,float scale,int wrap,int color){
        open.menu.text(id,class_2561.method_43470(text).method_27694(style->
            style.method_36139(color)),x,y,-.07D,scale).lineWidth(wrap).align("center");
    }

    private static class_1799 plate(Open open,class_1792 item){
        // A new stack on every call, so each element gets its own tag to carry theme colours.
        class_1799 stack=new class_1799(item); Treatment theme=TREATMENTS.get(open.theme);
        stack.method_7948().method_10569("ForgeRim",theme.rim);
        stack.method_7948().method_10569("ForgeSurface",theme.surface);
        stack.method_7948().method_10569("ForgeEmber",theme.ember); return stack;
    }

    /**
     * A themed plate with ForgePart naming the shape to draw, such as frame, slot, button, node or
     * line.
     */
    private static class_1799 part(Open open,String id){class_1799 stack=plate(open,PLATE);
        stack.method_7948().method_10582("ForgePart",id); return stack;}

    /**
     * Returns the current session's menu entities, or an empty list when the player has no
     * session.
     */
    public static List<class_1297> partsForTests(class_3222 player) {
        Open open = OPEN.get(player.method_5667());
        return open == null ? List.of() : open.menu.entities();
    }

    /**
     * Returns the first entity of the named button that passes method_5805, or null when there is
     * no session, no such button or no such entity.
     */
    public static class_1297 buttonForTests(class_3222 player,String id) {
        Open open=OPEN.get(player.method_5667()); Button found=open==null?null:open.menu.findButton(id);
        return found==null?null:found.entities().stream().filter(class_1297::method_5805).findFirst().orElse(null);
    }

    private VillageBlacksmithMenu() { }
}
