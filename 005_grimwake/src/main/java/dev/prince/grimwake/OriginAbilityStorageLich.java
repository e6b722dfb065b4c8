/*
 * Keeps one world-space storage menu per player in a static map keyed by UUID. The menu is opened
 * in front of the player, redrawn after each click and closed once it stops being valid. open()
 * checks eligibility and capacity, registers the tick, disconnect and stop handlers once, then
 * builds the menu and stores an Open record; that record's category, page and view carry over
 * between draws. Every tenth server tick each tracked menu is checked again against eligibility,
 * the realm recorded at open and its expiry tick. click() rate-limits input and either changes
 * category or page or runs a storage action. draw() then fetches a fresh view and renders it
 * through the optional reflected renderer or the fallback.
 */
package dev.prince.grimwake;

import dev.prince.grimwake.storage.StashPalettes;
import dev.prince.grimwake.storage.UniversalStash;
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
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_3222;
import net.minecraft.class_5321;

/**
 * World-space storage menu for Lich players.
 */
public final class OriginAbilityStorageLich {
    public static final int INK = 0xCEB878;
    public static final int CREAM = 0xD5E0CA;
    public static final int MUTED = 0xBDCCA9;
    public static final double LEAF_CENTER = 0.97;
    // Tangent of the 7° tile cant.
    public static final double LEAF_SLOPE = Math.tan(Math.toRadians(7.0));
    /**
     * Holds at most one entry per player UUID. open() refuses new players once 128 entries exist.
     * The onClose callback removes a player's entry only while it still maps to that same Open, so
     * an older menu's close cannot drop a newer entry.
     */
    private static final Map<UUID, Open> OPEN = new HashMap<>();
    /**
     * Set on the first successful open() and never reset. Clearing OPEN on server stop therefore
     * leaves the handlers registered once, without registering them again.
     */
    private static boolean initialized;

    /**
     * Holds the state of one open menu: the menu, plus the realm and expiry tick fixed at
     * construction. The mutable fields are category, page, the earliest tick the next click is
     * accepted and the last view fetched. nextClick starts at 0, so the first click always passes
     * the cooldown.
     */
    private static final class Open {
        final WorldMenu menu;
        final class_5321<class_1937> realm;
        final long expires;
        int category, page, nextClick;
        OriginAbilityStorage.View view;

        Open(WorldMenu menu) {
            this.menu = menu;
            realm = menu.owner().method_51469().method_27983();
            // Expires 1200 ticks (20 * 60) after construction; a menu opened at tick 5000 stops
            // being valid at tick 6200.
            expires = menu.owner().method_5682().method_3780() + 20 * 60L;
        }
    }

    private OriginAbilityStorageLich() {}

    /**
     * A missing objective yields 0 instead of failing, so an unset score counts as 0 in every
     * check below.
     */
    private static int score(class_3222 player, String name) {
        class_266 objective = player.method_7327().method_1165(name);
        return objective == null ? 0 : player.method_7327().method_1180(player.method_5820(), objective).method_1126();
    }

    /**
     * Requires the selected stash to be "lich:lich", LichBookmarks eligibility, an hr.job score
     * below 9 and an hr.craft score of exactly 0.
     */
    private static boolean eligible(class_3222 player) {
        if (!UniversalStash.matchesSelected(player, "lich:lich")) return false;
        return LichBookmarks.eligible(player) && score(player, "hr.job") < 9 && score(player, "hr.craft") == 0;
    }

    /**
     * Realms are compared by reference. The check fails as soon as the owner is somewhere other
     * than the realm recorded at open, or the tick reaches the expiry.
     */
    private static boolean valid(Open state) {
        class_3222 player = state.menu.owner();
        return state.menu.isOpen() && eligible(player)
                && player.method_51469().method_27983() == state.realm
                && player.method_5682().method_3780() < state.expires;
    }

    private static void initialize() {
        if (initialized) return;
        initialized = true;
        WorldMenus.init();
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Runs only on ticks divisible by 10. It iterates a copy so that OPEN can change
            // during the loop, for example through close callbacks, without breaking the
            // iteration.
            if (server.method_3780() % 10 != 0) return;
            for (Open state : List.copyOf(OPEN.values())) {
                // Checks only menus whose owner belongs to the server that is ticking.
                if (state.menu.owner().method_5682() == server && !valid(state)) {
                    state.menu.closeNow();
                }
            }
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                close(handler.field_14140));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> OPEN.clear());
    }

    /**
     * Returns false without side effects if the player is ineligible, storage is unavailable or
     * the cap is reached. Otherwise it returns whether the menu is still open after the first
     * draw.
     */
    public static boolean open(class_3222 player) {
        // At most 128 menus are tracked at once; a player who already has one may reopen.
        if (!eligible(player) || !OriginAbilityStorage.available(player)
                || (!OPEN.containsKey(player.method_5667()) && OPEN.size() >= 128)) return false;
        // Handlers are registered lazily, only once an open has passed the checks above.
        initialize();
        // Runs the hoarder:ui/close function from the player's command source, derived with level
        // 4. It then calls LichBookmarks.legacy with false before the new menu is placed.
        player.method_5682().method_3734().method_44252(
                player.method_5671().method_9206(4).method_9217(),
                "function hoarder:ui/close");
        LichBookmarks.legacy(player, false);

        // Builds a horizontal unit vector from the yaw as (-sin, 0, cos). Yaw 0 gives (0, 0, 1)
        // and yaw 90 gives (-1, 0, 0). The menu is placed 3 blocks along this vector and 2.2
        // blocks up.
        class_243 look = new class_243(-Math.sin(Math.toRadians(player.method_36454())), 0,
                Math.cos(Math.toRadians(player.method_36454())));
        WorldMenu menu = WorldMenus.openAt(player, player.method_19538().method_1019(look.method_1021(3))
                .method_1031(0, 2.2, 0), player.method_36454(), 5);
        // The entry is stored before the callbacks are attached. onClose uses the two-argument
        // remove so that only this exact state is removed.
        Open state = new Open(menu);
        OPEN.put(player.method_5667(), state);
        menu.hoverGrow(1).onClose(() -> OPEN.remove(player.method_5667(), state))
                .onClick(click -> click(state, click));
        // The first draw uses category 0 and page 0. If the storage view is null, draw closes the
        // menu and open() returns false.
        draw(state, "");
        return menu.isOpen();
    }

    /**
     * Removes the entry first, then closes only if this menu is still the player's current world
     * menu, so any other world menu is left alone.
     */
    public static void close(class_3222 player) {
        Open state = OPEN.remove(player.method_5667());
        if (state != null && WorldMenus.get(player) == state.menu) state.menu.closeNow();
    }
    /**
     * Does nothing unless the tracked menu is current and still valid; otherwise it redraws with
     * empty feedback.
     */
    public static void refreshTheme(class_3222 player) {
        Open state = OPEN.get(player.method_5667());
        if (state != null && WorldMenus.get(player) == state.menu && valid(state)) {
            draw(state, "");
        }
    }

    /** Depth of the canted surface at the given lateral offset. */
    public static double surfaceDepth(double bodyX) {
        return 0.035 + Math.abs(bodyX) * LEAF_SLOPE;
    }

    /**
     * Negative offsets turn -7 degrees and zero or positive offsets turn +7, matching the cant
     * that LEAF_SLOPE describes.
     */
    private static float yaw(double bodyX) {
        return bodyX < 0.0 ? -7.0f : 7.0f;
    }
    private static class_1799 sourcePanel(int custom) {
        class_1799 panel = new class_1799(class_1802.field_8407);
        panel.method_7948().method_10569("CustomModelData", custom);
        return panel;
    }


    /**
     * Places centred text at surfaceDepth(x) - 0.025, turned by yaw(x), with background 0, the
     * given wrap width and light level 15.
     */
    private static void text(WorldMenu menu, String name, String value, double x,
            double y, float scale, int color, int maxPixelWidth) {
        menu.text(name, class_2561.method_43470(value).method_27694(style -> style.method_36139(color)),
                x, y, surfaceDepth(x) - 0.025, scale).spin(yaw(x))
                .align("center").background(0).lineWidth(maxPixelWidth).light(15);
    }

    /**
     * Splits a button into ceil(width / 0.22) equal pieces centred on x. Each piece sits at the
     * depth of its own centre, so a wide button follows the cant, and every piece hovers the
     * shared label. Example: width 0.5 gives 3 pieces of about 0.167 each, at offsets -0.167, 0
     * and +0.167.
     */
    private static void control(WorldMenu menu, String name, String button, String label,
            double x, double y, float width, int color) {
        text(menu, name + "-label", label, x, y, 0.135f, color, 210);
        int pieces = (int) Math.ceil(width / 0.22);
        float pieceWidth = width / pieces;
        for (int i = 0; i < pieces; i++) {
            double xx = x + (i - (pieces - 1) / 2.0) * pieceWidth;
            menu.button(name + "-" + i, button, xx, y - 0.025,
                    surfaceDepth(xx) - 0.085, pieceWidth, 0.17f)
                    .hover(name + "-label");
        }
    }

    /**
     * Names longer than 45 characters are cut to 42 plus "...", then the count is appended. A
     * 50-character name becomes 45 characters followed by " x16".
     */
    private static String caption(class_1799 stack) {
        String name = stack.method_7964().getString();
        if (name.length() > 45) name = name.substring(0, 42) + "...";
        return name + " x" + stack.method_7947();
    }

    /**
     * A null view closes the menu without rendering. Otherwise the page is replaced by the one the
     * view reports, so page++ or page-- from a click is settled by the storage view, not here.
     */
    private static void draw(Open state, String feedback) {
        class_3222 player = state.menu.owner();
        state.view = OriginAbilityStorage.view(player, state.category, state.page);
        if (state.view == null) { state.menu.closeNow(); return; }
        state.page = state.view.page();
        state.menu.page(menu -> {
            // Probes for the renderer class on every draw, choosing the fallback whenever it
            // cannot be loaded.
            if (!menuPolishRendererAvailable()) {
                dev.prince.grimwake.menu.LichStorageFallback.render(menu,
                        state.view, state.category, state.page, feedback);
                return;
            }
            // The optional renderer is reached by reflection so this class never links it directly.
            try {
                Class.forName("dev.prince.grimwake.HollowHarvestLichStorage")
                        .getMethod("render", WorldMenu.class, OriginAbilityStorage.View.class,
                                int.class, int.class, String.class)
                        .invoke(null, menu, state.view, state.category, state.page, feedback);
            } catch (ReflectiveOperationException ignored) {
                // InvocationTargetException is also a ReflectiveOperationException, so an
                // exception thrown inside render closes the menu and sends the same message.
                menu.closeNow();
                player.method_7353(class_2561.method_43470(
                        "The glass storage page is unavailable. Your stored items are unchanged."), false);
            }
        });
        state.menu.flush();
    }

    /**
     * A click from anyone but the owner, or on a state no longer in OPEN, or on a menu that is no
     * longer current or valid, closes the owner's menu instead of acting.
     */
    private static void click(Open state, MenuClick click) {
        class_3222 player = click.player();
        if (player != state.menu.owner() || OPEN.get(player.method_5667()) != state
                || WorldMenus.get(player) != state.menu || !valid(state)) {
            close(state.menu.owner());
            return;
        }
        // Applies a 4-tick cooldown. A click at tick 100 sets nextClick to 104, so clicks at ticks
        // 101 to 103 are dropped without a redraw.
        int tick = player.method_5682().method_3780();
        if (tick < state.nextClick) return;
        state.nextClick = tick + 4;

        String button = click.button();
        // Handled before the switch so the message returned by StashPalettes.cycle becomes the
        // feedback for the redraw.
        if ("theme".equals(button)) {
            draw(state, StashPalettes.cycle(click.player()));
            return;
        }
        String feedback = "";
        switch (button) {
            case "close" -> { close(player); return; }
            case "back" -> { close(player); LichBookmarks.legacy(player, true); return; }
            // The category numbers 0, 2 and 7 are passed straight to OriginAbilityStorage.view;
            // each category change resets the page to 0.
            case "all" -> { state.category = 0; state.page = 0; }
            case "weapons" -> { state.category = 2; state.page = 0; }
            case "armor" -> { state.category = 7; state.page = 0; }
            case "previous" -> state.page--;
            case "next" -> state.page++;
            case "deposit" -> feedback = OriginAbilityStorage.depositHand(player);
            // Also echoes the result in chat in CREAM. If hr.job has reached 9, it passes
            // "grimwake.stash.return.native" to method_5780 and closes, with no redraw.
            case "deposit-bag" -> {
                feedback = OriginAbilityStorage.depositInventory(player);
                player.method_7353(class_2561.method_43470(feedback).method_27694(style -> style.method_36139(CREAM)), false);
                if (score(player, "hr.job") >= 9) {
                    player.method_5780("grimwake.stash.return.native");
                    close(player);
                    return;
                }
            }
            // An export result of 1 counts as success; any other value produces the refusal text.
            case "export" -> feedback = OriginAbilityStorage.export(player, state.category) == 1
                    ? "Exported original stacks. Overflow stays stored."
                    : "Export refused; every stack stays stored.";
            default -> {
                // Only names of the form "row:<n>" are acted on; any other name, a non-numeric n
                // or an n outside the last view's rows returns without a redraw. "row:3" withdraws
                // the fourth row of state.view.
                if (!button.startsWith("row:")) return;
                try {
                    int row = Integer.parseInt(button.substring(4));
                    if (row < 0 || row >= state.view.rows().size()) return;
                    feedback = OriginAbilityStorage.withdraw(player, state.view.rows().get(row));
                } catch (NumberFormatException ignored) {
                    return;
                }
            }
        }
        draw(state, feedback);
    }

    /**
     * Names starting with "row-" are looked up as given; any other name gets the "button-" prefix.
     * Returns the first of the button's entities that passes method_5805, or null.
     */
    public static class_1297 buttonForTests(class_3222 player, String button) {
        Open state = OPEN.get(player.method_5667());
        if (state == null) return null;
        Button control = state.menu.findButton(button.startsWith("row-") ? button : "button-" + button);
        return control == null ? null : control.entities().stream()
                .filter(class_1297::method_5805).findFirst().orElse(null);
    }

    public static List<class_1297> partsForTests(class_3222 player) {
        Open state = OPEN.get(player.method_5667());
        return state == null ? List.of() : state.menu.entities();
    }
    public static int categoryForTests(class_3222 player) {
        Open state = OPEN.get(player.method_5667());
        return state == null ? -1 : state.category;
    }
    public static int pageForTests(class_3222 player) {
        Open state = OPEN.get(player.method_5667());
        return state == null ? -1 : state.page;
    }

    /**
     * Returns true only if the renderer class can be loaded by name.
     */
    private static boolean menuPolishRendererAvailable() {
        try {
            Class.forName("dev.prince.grimwake.HollowHarvestLichStorage");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

}
