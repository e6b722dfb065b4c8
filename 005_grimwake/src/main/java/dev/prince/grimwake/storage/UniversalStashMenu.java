/*
 * Shows the generic stash as a WorldMenu panel floating in front of the player, tracked in the
 * static OPEN map by UUID with room for 128 players. open checks UniversalStash.prepare and
 * fallback and OriginAbilityStorage.available, registers the Fabric hooks once, builds the panel
 * and draws it through DefaultStashBook. A click is re-validated, throttled, applied to the
 * category, the page or a storage action, and then redrawn with a status line. A tick hook closes
 * panels that fail valid, and the onClose callback drops the map entry.
 */
package dev.prince.grimwake.storage;

import dev.prince.grimwake.OriginAbilityStorage;
import dev.prince.grimwake.worldmenu.Button;
import dev.prince.grimwake.worldmenu.MenuClick;
import dev.prince.grimwake.worldmenu.WorldMenu;
import dev.prince.grimwake.worldmenu.WorldMenus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_266;
import net.minecraft.class_3222;
import net.minecraft.class_5321;

/**
 * World-menu panel for the generic origin-ability stash.
 */
public final class UniversalStashMenu {
    /**
     * Entries are added in open, removed by close and by the onClose callback, and cleared when
     * the server stops.
     */
    private static final Map<UUID, Open> OPEN = new HashMap<>();
    /**
     * Makes init register the tick, disconnect and stop callbacks once, not once per opened panel.
     */
    private static boolean initialized;

    /**
     * world, origin and expires are fixed at creation, so valid can close the panel if the player
     * changes world or origin, or once method_3780() reaches creation plus 1200. nextClick is the
     * throttle tick. view caches the last drawn View, so page bounds and row indexes match what
     * the player sees.
     */
    private static final class Open {
        final WorldMenu menu;
        final class_5321<class_1937> world;
        final int expires;
        final String origin;
        int category;
        int page;
        int nextClick;
        OriginAbilityStorage.View view;

        Open(WorldMenu menu) {
            this.menu = menu;
            this.world = menu.owner().method_51469().method_27983();
            this.expires = menu.owner().method_5682().method_3780() + 20 * 60;
            this.origin = UniversalStash.selected(menu.owner());
        }
    }

    /**
     * A missing objective scores 0.
     */
    private static int score(class_3222 player, String name) {
        class_266 objective = player.method_7327().method_1165(name);
        return objective == null ? 0
                : player.method_7327().method_1180(player.method_5820(), objective).method_1126();
    }

    /**
     * Every condition must hold: the menu is open, prepare and fallback pass (prepare also
     * refreshes TAG), origin and world are unchanged, the expiry is not reached, hr.job is below 9
     * and hr.craft is 0. Missing objectives score 0 and so pass both score checks.
     */
    private static boolean valid(Open open) {
        class_3222 player = open.menu.owner();
        return open.menu.isOpen()
                && UniversalStash.prepare(player)
                && UniversalStash.fallback(player)
                && UniversalStash.selected(player).equals(open.origin)
                && player.method_51469().method_27983() == open.world
                && player.method_5682().method_3780() < open.expires
                && score(player, "hr.job") < 9 && score(player, "hr.craft") == 0;
    }

    private static void init() {
        if (initialized)
            return;
        initialized = true;
        WorldMenus.init();
        // Runs when method_3780() is a multiple of 10. It iterates a copy, so entries removed
        // while closing cannot disturb the loop. Panels owned by a different server are closed as
        // well.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (server.method_3780() % 10 != 0)
                return;
            for (Open open : List.copyOf(OPEN.values()))
                if (open.menu.owner().method_5682() != server || !valid(open))
                    open.menu.closeNow();
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> close(handler.field_14140));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> OPEN.clear());
    }

    /**
     * A player who already has a panel may reopen it even at 128 entries; only new players are
     * refused.
     */
    public static boolean open(class_3222 player) {
        if (!UniversalStash.prepare(player) || !UniversalStash.fallback(player)
                || !OriginAbilityStorage.available(player)
                || (!OPEN.containsKey(player.method_5667()) && OPEN.size() >= 128))
            return false;
        init();
        player.method_5682().method_3734().method_44252(
                player.method_5671().method_9206(4).method_9217(),
                "function hoarder:ui/close");
        // A horizontal unit vector from method_36454() in degrees: 0 gives (0,0,1) and 90 gives
        // (-1,0,0). The panel sits 3 units along it and 2.2 up from method_19538().
        class_243 direction = new class_243(-Math.sin(Math.toRadians(player.method_36454())), 0.0,
                Math.cos(Math.toRadians(player.method_36454())));
        WorldMenu menu = WorldMenus.openAt(player,
                player.method_19538().method_1019(direction.method_1021(3.0)).method_1031(0.0, 2.2, 0.0),
                player.method_36454(), 5.0);
        Open open = new Open(menu);
        OPEN.put(player.method_5667(), open);
        // The two-argument remove deletes only this Open, so a replaced panel that closes late
        // cannot drop its successor.
        menu.hoverGrow(1.0F).onClose(() -> OPEN.remove(player.method_5667(), open))
                .onClick(click -> click(open, click));
        draw(open, "");
        // Can be false when draw found no view and closed the panel.
        return menu.isOpen();
    }

    /**
     * closeNow runs only if WorldMenus still maps this very menu to the player, so an unrelated
     * menu is left open.
     */
    public static void close(class_3222 player) {
        Open open = OPEN.remove(player.method_5667());
        if (open != null && WorldMenus.get(player) == open.menu)
            open.menu.closeNow();
    }

    /**
     * Keeps the page reported by the view rather than the one requested. A null view closes the
     * panel.
     */
    private static void draw(Open open, String status) {
        class_3222 player = open.menu.owner();
        open.view = OriginAbilityStorage.view(player, open.category, open.page);
        if (open.view == null) {
            close(player);
            return;
        }
        open.page = open.view.page();
        open.menu.page(book -> DefaultStashBook.render(book, open.view, open.category, open.page, status));
        open.menu.flush();
    }

    /**
     * A click from another player, a replaced OPEN entry, a different WorldMenus menu, or a failed
     * valid closes the owner's panel instead of acting.
     */
    private static void click(Open open, MenuClick click) {
        class_3222 player = click.player();
        if (player != open.menu.owner() || OPEN.get(player.method_5667()) != open
                || WorldMenus.get(player) != open.menu || !valid(open)) {
            close(open.menu.owner());
            return;
        }
        int tick = player.method_5682().method_3780();
        // Clicks within 4 ticks of the last accepted one are dropped without a redraw.
        if (tick < open.nextClick)
            return;
        open.nextClick = tick + 4;
        String id = click.button();
        String status = "";
        switch (id) {
            case "close", "back" -> {
                close(player);
                return;
            }
            case "theme" -> status = StashPalettes.cycle(player);
            // Category numbers pass straight to OriginAbilityStorage.view and export, and
            // switching resets the page to 0.
            case "all" -> { open.category = 0; open.page = 0; }
            case "weapons" -> { open.category = 2; open.page = 0; }
            case "armor" -> { open.category = 7; open.page = 0; }
            case "previous" -> { if (open.page > 0) open.page--; }
            case "next" -> { if (open.page + 1 < open.view.pages()) open.page++; }
            case "deposit" -> status = OriginAbilityStorage.depositHand(player);
            // After depositing, an hr.job of 9 or more passes grimwake.stash.return.native to
            // method_5780 and closes without redrawing.
            case "deposit-bag" -> {
                status = OriginAbilityStorage.depositInventory(player);
                if (score(player, "hr.job") >= 9) {
                    player.method_5780("grimwake.stash.return.native");
                    close(player);
                    return;
                }
            }
            case "export" -> status = OriginAbilityStorage.export(player, open.category) == 1
                    ? "Exported original stacks. Overflow stays stored."
                    : "Export refused; your stored items are unchanged.";
            // "row:N" withdraws visible row N of the cached view. With three rows, "row:2"
            // withdraws the last one, while with two rows it is ignored. Unknown ids and bad
            // numbers return without a redraw.
            default -> {
                if (!id.startsWith("row:"))
                    return;
                try {
                    int visible = Integer.parseInt(id.substring(4));
                    if (visible < 0 || visible >= open.view.rows().size())
                        return;
                    status = OriginAbilityStorage.withdraw(player,
                            open.view.rows().get(visible));
                } catch (NumberFormatException ignored) {
                    return;
                }
            }
        }
        draw(open, status);
    }

    public static boolean isOpen(class_3222 player) {
        return OPEN.containsKey(player.method_5667());
    }

    public static class_1297 buttonForTests(class_3222 player, String id) {
        Open open = OPEN.get(player.method_5667());
        if (open == null)
            return null;
        // Ids starting with "row-" are used as is, and others get a prefix, so "next" becomes
        // "button-next". The result is the first entity passing method_5805, or null.
        Button button = open.menu.findButton(id.startsWith("row-") ? id : "button-" + id);
        return button == null ? null : button.entities().stream()
                .filter(class_1297::method_5805).findFirst().orElse(null);
    }

    public static List<class_1297> partsForTests(class_3222 player) {
        Open open = OPEN.get(player.method_5667());
        return open == null ? List.of() : open.menu.entities();
    }
}
