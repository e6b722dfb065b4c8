/*
 * Keeps at most one in-world storage menu per player in a UUID-keyed map, builds it in front of
 * the player, and closes it once it stops being valid. open checks eligibility and a 128-menu cap,
 * registers the shared tick, disconnect and stop hooks once, creates the menu and calls draw. draw
 * fetches a view from OriginAbilityStorage and hands rendering to HollowHarvestLichStorage through
 * reflection. Every click goes through click, which revalidates the state, rate-limits, changes
 * category or page or runs a storage action, then redraws. The map and the live menu are kept in
 * step through close and the menu's onClose hook.
 */
package dev.prince.grimwake;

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
 * In-world glass storage menu, one open menu per player. Pages are rendered by
 * HollowHarvestLichStorage, looked up at runtime.
 */
public final class OriginAbilityStorageLich {
    public static final int INK = 0xceb878, CREAM = 0xd5e0ca, MUTED = 0xbdcca9;
    /**
     * LEAF_SLOPE is tan(7°) ≈ 0.1228, the same angle yaw() turns each half by, so surfaceDepth
     * pushes elements back in step with that turn.
     */
    public static final double LEAF_CENTER = 0.97, LEAF_SLOPE = Math.tan(Math.toRadians(7.0));
    /**
     * Open menus keyed by player UUID. onClose removes with remove(key, value), so an old menu
     * closing late cannot delete a newer entry for the same player.
     */
    private static final Map<UUID, Open> OPEN = new HashMap<>();
    /**
     * Guards initialize so the hooks register once per process; SERVER_STOPPED clears OPEN but
     * does not reset this flag, so the hooks stay registered across a restart in the same JVM.
     */
    private static boolean initialized;

    /**
     * Per-menu state: realm and expires are fixed at open for valid(), category and page select
     * the view, nextClick holds the first tick a new click is accepted, and view is the last one
     * drawn.
     */
    private static final class Open {
        final WorldMenu menu;
        final class_5321<class_1937> realm;
        final long expires;
        int category, page, nextClick;
        OriginAbilityStorage.View view;
        Open(WorldMenu menu) {
            this.menu = menu;
            // Remembers the dimension at open so valid() fails once the player changes dimension.
            realm = menu.owner().method_51469().method_27983();
            // The menu closes itself one minute (in server ticks) after opening.
            expires = menu.owner().method_5682().method_3780() + 20 * 60;
        }
    }

    private OriginAbilityStorageLich() {
    }

    /**
     * A missing objective counts as 0, so a player without "hr.craft" still passes the == 0 check
     * in eligible.
     */
    private static int score(class_3222 player, String key) {
        class_266 objective = player.method_7327().method_1165(key);
        return objective == null ? 0
                : player.method_7327().method_1180(player.method_5820(), objective).method_1126();
    }

    /**
     * All three must hold: LichBookmarks.eligible, "hr.job" below 9, and "hr.craft" exactly 0. For
     * example, a job score of 9 makes the player ineligible.
     */
    private static boolean eligible(class_3222 player) {
        return LichBookmarks.eligible(player) && score(player, "hr.job") < 9 && score(player, "hr.craft") == 0;
    }

    /**
     * A state stays valid only while the menu is open, the owner is still eligible, is in the same
     * dimension (compared by reference), and the current tick is before expires.
     */
    private static boolean valid(Open state) {
        class_3222 player = state.menu.owner();
        return state.menu.isOpen() && eligible(player) && player.method_51469().method_27983() == state.realm
                && player.method_5682().method_3780() < state.expires;
    }

    private static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        WorldMenus.init();
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Checks only every tenth tick, so an invalid menu can stay up for up to ten ticks.
            if (server.method_3780() % 10 != 0) {
                return;
            }
            // Iterates a copy because closeNow runs the onClose hook, which removes from OPEN
            // during the loop.
            for (Open state : List.copyOf(OPEN.values())) {
                // The owner check skips states whose player belongs to another server instance.
                if (state.menu.owner().method_5682() == server && !valid(state)) {
                    state.menu.closeNow();
                }
            }
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, sender) -> close(handler.field_14140));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> OPEN.clear());
    }

    /**
     * Returns false and changes nothing when the player is ineligible, storage is unavailable, or
     * 128 other players already hold menus; a player already in the map may reopen even at the
     * cap.
     */
    public static boolean open(class_3222 player) {
        if (!eligible(player) || !OriginAbilityStorage.available(player)
                || !OPEN.containsKey(player.method_5667()) && OPEN.size() >= 128) {
            return false;
        }
        initialize();
        // Runs the datapack function from the player's command source at permission level 4 before
        // the new menu is built.
        player.method_5682().method_3734().method_44252(
                player.method_5671().method_9206(4).method_9217(), "function hoarder:ui/close");
        // Hide the legacy bookmark displays while this menu is open; "back" restores them.
        LichBookmarks.legacy(player, false);
        // Horizontal facing vector from the player's yaw: yaw 0 gives (0, 0, 1) and yaw 90 gives
        // (-1, 0, 0). The menu is placed 2.47 blocks along it and 2.2 blocks up.
        class_243 forward = new class_243(-Math.sin(Math.toRadians(player.method_36454())), 0.0,
                Math.cos(Math.toRadians(player.method_36454())));
        WorldMenu menu = WorldMenus.openAt(player,
                player.method_19538().method_1019(forward.method_1021(2.47)).method_1031(0.0, 2.2, 0.0),
                player.method_36454(), 5.0);
        Open state = new Open(menu);
        // put replaces any older state; that state's onClose uses remove(key, value), so it leaves
        // this new entry alone.
        OPEN.put(player.method_5667(), state);
        menu.hoverGrow(1.0f).onClose(() -> OPEN.remove(player.method_5667(), state)).onClick(click -> click(state, click));
        draw(state, "");
        // draw may already have closed the menu (null view or render failure), so the result
        // reflects that.
        return menu.isOpen();
    }

    /** Forgets the player's storage menu and closes it if it is still their active menu. */
    public static void close(class_3222 player) {
        // Removes first, then closes only if WorldMenus still reports this menu as active, so a
        // different menu opened since is not closed. The onClose that closeNow triggers then finds
        // nothing to remove.
        Open state = OPEN.remove(player.method_5667());
        if (state != null && WorldMenus.get(player) == state.menu) {
            state.menu.closeNow();
        }
    }

    /** Redraws the player's storage menu when it is open and still valid. */
    public static void refreshTheme(class_3222 player) {
        Open state = OPEN.get(player.method_5667());
        if (state != null && WorldMenus.get(player) == state.menu && valid(state)) {
            draw(state, "");
        }
    }

    /**
     * Depth grows linearly from the centre: x = 0 gives 0.035, and x = ±1 gives about 0.158.
     */
    public static double surfaceDepth(double x) {
        return 0.035 + Math.abs(x) * LEAF_SLOPE;
    }

    private static float yaw(double x) {
        // x = 0 falls on the positive side and gets +7.
        return x < 0 ? -7.0f : 7.0f;
    }

    private static class_1799 sourcePanel(int cmd) {
        class_1799 stack = new class_1799(class_1802.field_8407);
        // Tags the paper stack with the given CustomModelData integer.
        stack.method_7948().method_10569("CustomModelData", cmd);
        return stack;
    }

    private static void text(WorldMenu menu, String key, String value, double x, double y, float scale, int color,
                             int width) {
        // Text sits 0.025 less deep than the surface at its x, turned by the same ±7° as its half,
        // centred, fully lit, with no background.
        menu.text(key, class_2561.method_43470(value).method_27694(style -> style.method_36139(color)), x, y,
                        surfaceDepth(x) - 0.025, scale).spin(yaw(x)).align("center").background(0).lineWidth(width).light(15);
    }

    private static void control(WorldMenu menu, String key, String id, String title, double x, double y, float width,
                                int color) {
        text(menu, key + "-label", title, x, y, 0.135f, color, 210);
        // Splits the width into pieces no wider than 0.22. For example, width 0.5 gives count 3
        // and chunk ≈ 0.167, centred at x − chunk, x and x + chunk. All pieces share one id and
        // hover the shared label.
        int count = (int) Math.ceil(width / 0.22);
        float chunk = width / count;
        for (int i = 0; i < count; i++) {
            double px = x + (i - (count - 1) / 2.0) * chunk;
            menu.button(key + "-" + i, id, px, y - 0.025, surfaceDepth(px) - 0.085, chunk, 0.17f)
                    .hover(key + "-label");
        }
    }

    private static String caption(class_1799 stack) {
        String value = stack.method_7964().getString();
        // Names over 45 characters are cut to 42 plus "...", 45 in all. The count follows, e.g. a
        // 50-character name becomes 45 characters + " x3".
        return (value.length() > 45 ? value.substring(0, 42) + "..." : value) + " x" + stack.method_7947();
    }

    private static void draw(Open state, String message) {
        class_3222 player = state.menu.owner();
        state.view = OriginAbilityStorage.view(player, state.category, state.page);
        // A null view means nothing can be shown, so the menu closes without rendering.
        if (state.view == null) {
            state.menu.closeNow();
            return;
        }
        // Takes the page the view reports, so a previous or next step outside the view's range is
        // replaced by whatever page the view returned.
        state.page = state.view.page();
        state.menu.page(menu -> {
            try {
                // The renderer is looked up by name and invoked statically with menu, view,
                // category, page and message. Any reflective failure closes the menu and tells the
                // player.
                Class.forName("dev.prince.grimwake.HollowHarvestLichStorage")
                        .getMethod("render", WorldMenu.class, OriginAbilityStorage.View.class, int.class, int.class,
                                String.class)
                        .invoke(null, menu, state.view, state.category, state.page, message);
            } catch (ReflectiveOperationException failure) {
                menu.closeNow();
                player.method_7353(class_2561.method_43470(
                        "The glass storage page is unavailable. Your stored items are unchanged."), false);
            }
        });
        // Called after the page callback so the page's changes are pushed together.
        state.menu.flush();
    }

    private static void click(Open state, MenuClick click) {
        class_3222 player = click.player();
        // A click is acted on only if it comes from the owner, the map still holds this state,
        // WorldMenus still has this menu active, and the state is valid. Otherwise the owner's
        // menu is closed.
        if (player != state.menu.owner() || OPEN.get(player.method_5667()) != state
                || WorldMenus.get(player) != state.menu || !valid(state)) {
            close(state.menu.owner());
            return;
        }
        int now = player.method_5682().method_3780();
        // Rate limit of four ticks: a click at tick 100 sets nextClick to 104, so clicks at 101 to
        // 103 are dropped.
        if (now < state.nextClick) {
            return;
        }
        state.nextClick = now + 4;
        String id = click.button();
        String message = "";
        switch (id) {
            case "close" -> {
                close(player);
                return;
            }
            case "back" -> {
                close(player);
                LichBookmarks.legacy(player, true);
                return;
            }
            // Category buttons set fixed codes 0, 2 and 7 and always return to page 0.
            case "all" -> {
                state.category = 0;
                state.page = 0;
            }
            case "weapons" -> {
                state.category = 2;
                state.page = 0;
            }
            case "armor" -> {
                state.category = 7;
                state.page = 0;
            }
            // Page steps are unbounded here; draw replaces page with the view's page.
            case "previous" -> state.page--;
            case "next" -> state.page++;
            case "deposit" -> message = OriginAbilityStorage.depositHand(player);
            case "deposit-bag" -> {
                message = OriginAbilityStorage.depositInventory(player);
                player.method_7353(class_2561.method_43470(message).method_27694(style -> style.method_36139(CREAM)),
                        false);
                // After a bag deposit the message also goes to chat, and the menu closes if
                // "hr.job" is now 9 or more, which eligible would reject anyway.
                if (score(player, "hr.job") >= 9) {
                    close(player);
                    return;
                }
            }
            // export returning 1 counts as success; any other value produces the refusal message.
            case "export" -> message = OriginAbilityStorage.export(player, state.category) == 1
                    ? "Exported original stacks. Overflow stays stored." : "Export refused; every stack stays stored.";
            default -> {
                // Unknown ids that do not start with "row:" return without redrawing.
                if (!id.startsWith("row:")) {
                    return;
                }
                try {
                    // "row:N" indexes the rows of the view last drawn; non-numeric or out-of-range
                    // N is ignored.
                    int i = Integer.parseInt(id.substring(4));
                    if (i < 0 || i >= state.view.rows().size()) {
                        return;
                    }
                    message = OriginAbilityStorage.withdraw(player, state.view.rows().get(i));
                } catch (NumberFormatException ignored) {
                    return;
                }
            }
        }
        // Every accepted action ends here, redrawing with the action's message, or "" for
        // navigation.
        draw(state, message);
    }

    public static class_1297 buttonForTests(class_3222 player, String key) {
        Open state = OPEN.get(player.method_5667());
        if (state == null) {
            return null;
        }
        // Keys starting with "row-" are used as given; others get the "button-" prefix. The first
        // entity passing class_1297::method_5805 is returned, or null.
        Button button = state.menu.findButton(key.startsWith("row-") ? key : "button-" + key);
        return button == null ? null
                : button.entities().stream().filter(class_1297::method_5805).findFirst().orElse(null);
    }

    public static java.util.List<class_1297> partsForTests(class_3222 player) {
        Open state = OPEN.get(player.method_5667());
        // Empty list when the player has no menu in the map.
        return state == null ? java.util.List.of() : state.menu.entities();
    }

    public static int categoryForTests(class_3222 player) {
        Open state = OPEN.get(player.method_5667());
        // -1 means the player has no menu in the map; pageForTests below uses the same sentinel.
        return state == null ? -1 : state.category;
    }

    public static int pageForTests(class_3222 player) {
        Open state = OPEN.get(player.method_5667());
        return state == null ? -1 : state.page;
    }
}
