/*
 * Runs a per-player floating sign menu for characters of one confirmed origin, opened by command
 * and driven by click and hover callbacks. Each open menu keeps its screen state in an Open
 * record, stored in a static map by player UUID and removed when the menu closes. Commands, clicks
 * and the two server tick handlers all change that state and then call page, which rebuilds the
 * sign and records a signature. The ten-tick handler closes expired or invalid menus and repaints
 * only after the eye position or the signature changes. Two saved-data classes keep, across
 * restarts, which players passed the opening screen and each player's theme.
 */
package dev.prince.grimwake.gluttonysign;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.prince.grimwake.CharacterStore;
import dev.prince.grimwake.worldmenu.WorldMenu;
import dev.prince.grimwake.worldmenu.WorldMenus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_124;
import net.minecraft.class_18;
import net.minecraft.class_2170;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owner and entry of the Gluttony world sign. It decides who may open the menu, renders the current page onto the
 * sign, and sends each click to the action that owns it.
 *
 * <p>The sign closes after a minute unless the player keeps looking at it or clicking it. Every ten ticks it checks
 * the player's eye position and the page signature, and the page is rewritten only after one of those changes.</p>
 */
public final class GluttonySignMenu implements ModInitializer {
    /**
     * Origin id that a character must hold, with its confirmed flag set, before eligible lets it
     * use the menu.
     */
    public static final String ORIGIN = "giant:giant";
    private static final Logger LOG = LoggerFactory.getLogger("GluttonySign");
    /**
     * One entry per player with a menu; entries leave through the onClose callback, or all at once
     * when the server stops.
     */
    private static final Map<UUID, Open> OPEN = new HashMap<>();
    /**
     * When set, plain open commands and the route subcommands return without acting; close, toggle
     * and start still work.
     */
    static boolean quiet;
    static final boolean OWN_START = false;
    /**
     * Count of menus created since class load, read by opensForTests.
     */
    static int opens;

    /** Screen state. page is 0-4 for tabs or -1 for the opening screen. */
    static final class Open {
        WorldMenu menu;
        int page = 0;
        /**
         * Which of the two stomach sub-pages is shown; set to 0 or 1 by choices 120 and 121.
         */
        int stomachPage;
        /**
         * Text shown in the bottom bar instead of the page hint; blank means the hint is used.
         */
        String message = "";
        /**
         * World time at which the ten-tick handler closes the menu; pushed 1200 ticks ahead by
         * looking or clicking.
         */
        long expires;
        /**
         * Earliest world time for the next accepted click, giving a four-tick throttle.
         */
        long after;
        /**
         * Signature recorded after the last rebuild; a different value from
         * GluttonySignPages.signature means the page is stale.
         */
        long signature;
        /**
         * Time of the last cravings refresh; starting at -1000 makes the first 40-tick check pass
         * at once.
         */
        long cravingsAt = -1000L;
        /**
         * Eye position captured at the last rebuild, compared each ten ticks to detect movement.
         */
        class_243 eyeAt;
        final GluttonyTable.State table = new GluttonyTable.State();
        /**
         * Set by hover callbacks and cleared by hoverTick, so several hovers in one tick lead to a
         * single rebuild.
         */
        boolean hoverDirty;
        /**
         * Texts and hit ids collected during the last rebuild, exposed only through the test
         * accessors.
         */
        List<String> texts = List.of();
        List<String> hits = List.of();
    }

    @Override
    public void onInitialize() {
        // Sign and world-menu setup run before the command and tick handlers that depend on them
        // are registered.
        GluttonySign.initialize();
        WorldMenus.init();
        // Registers /gluttonysign: open and its tab subcommands pass mode 0 with a page (stomach
        // 1, cravings 2, gorge 3, stash 4); the table subcommands go through route; close, toggle
        // and start use modes 1, 2 and 3.
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) ->
                dispatcher.register(class_2170.method_9247("gluttonysign")
                        .then(class_2170.method_9247("open").executes(c -> command(c.getSource().method_9207(), 0))
                                .then(class_2170.method_9247("stomach").executes(c -> command(c.getSource().method_9207(), 0, 1)))
                                .then(class_2170.method_9247("cravings").executes(c -> command(c.getSource().method_9207(), 0, 2)))
                                .then(class_2170.method_9247("gorge").executes(c -> command(c.getSource().method_9207(), 0, 3)))
                                .then(class_2170.method_9247("stash").executes(c -> command(c.getSource().method_9207(), 0, 4)))
                                .then(class_2170.method_9247("storage").executes(c -> route(c.getSource().method_9207(), "storage")))
                                .then(class_2170.method_9247("library").executes(c -> route(c.getSource().method_9207(), "library")))
                                .then(class_2170.method_9247("shelves").executes(c -> route(c.getSource().method_9207(), "shelves")))
                                .then(class_2170.method_9247("pantry").executes(c -> route(c.getSource().method_9207(), "pantry")))
                                .then(class_2170.method_9247("tools").executes(c -> route(c.getSource().method_9207(), "tools")))
                                .then(class_2170.method_9247("detail").executes(c -> route(c.getSource().method_9207(), "detail")))
                                .then(class_2170.method_9247("move").executes(c -> route(c.getSource().method_9207(), "move"))))
                        .then(class_2170.method_9247("close").executes(c -> command(c.getSource().method_9207(), 1)))
                        .then(class_2170.method_9247("toggle").executes(c -> command(c.getSource().method_9207(), 2)))
                        .then(class_2170.method_9247("start").executes(c -> command(c.getSource().method_9207(), 3)))));
        // Registered in this order, so each tick the expiry and signature pass runs before the
        // hover pass.
        ServerTickEvents.END_SERVER_TICK.register(GluttonySignMenu::tick);
        ServerTickEvents.END_SERVER_TICK.register(GluttonySignMenu::hoverTick);
        // Drops every open record when the server stops, so none outlives that server.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> OPEN.clear());
    }

    private static int command(class_3222 player, int mode) {
        return command(player, mode, 0);
    }

    /**
     * Mode 1 always closes and mode 2 closes an open menu; the rest require eligibility. Mode 3
     * runs the opening sequence when the menu sits on page -1, otherwise it only records the
     * player as started. With a menu already open, mode 0 moves it to the requested page;
     * otherwise a new menu opens and then jumps there if page is non-zero.
     */
    private static int command(class_3222 player, int mode, int page) {
        if (quiet && mode == 0) return 1;
        if (mode == 1) {
            close(player);
            return 1;
        }
        if (mode == 2 && isOpen(player)) {
            close(player);
            return 1;
        }
        if (!eligible(player)) {
            player.method_7353(class_2561.method_43470("Only the Gluttony origin has this menu."
                    ).method_27692(class_124.field_1065), true);
            return 0;
        }
        if (mode == 3) {
            Open open = OPEN.get(player.method_5667());
            if (open != null && open.menu.isOpen() && open.page == -1) begin(player, open);
            else markStarted(player);
            return 1;
        }
        Open state = OPEN.get(player.method_5667());
        if (state != null && state.menu.isOpen()) {
            if (page != 0 || mode == 0) go(state, page);
            return 1;
        }
        open(player);
        if (page != 0) {
            Open opened = OPEN.get(player.method_5667());
            if (opened != null) go(opened, page);
        }
        return 1;
    }

    /**
     * Opens the menu if needed, moves it to the table page and picks a table view from the
     * subcommand name. Storage uses the player's hr.category score, and detail and move use
     * hr.row. An unknown name leaves the table as go laid it out. An ineligible player falls back
     * to command, which shows the origin message.
     */
    private static int route(class_3222 player, String what) {
        if (quiet) return 1;
        if (!eligible(player)) return command(player, 0, 4);
        Open state = OPEN.get(player.method_5667());
        if (state == null || !state.menu.isOpen()) {
            open(player);
            state = OPEN.get(player.method_5667());
            if (state == null) return 0;
        }
        // go lays the table out again only when arriving from another page, so a route call
        // already on page 4 keeps the table state.
        if (state.page != 4) go(state, 4);
        int category = GluttonySignPages.score(player.method_5682(), player, "hr.category");
        int row = GluttonySignPages.score(player.method_5682(), player, "hr.row");
        switch (what) {
            case "storage" -> GluttonyTable.show(state, 0, category, -1);
            case "library" -> GluttonyTable.show(state, 0, 5, -1);
            case "shelves" -> GluttonyTable.show(state, 3, 0, -1);
            case "pantry" -> GluttonyTable.show(state, 2, 0, -1);
            case "tools" -> GluttonyTable.show(state, 1, 0, -1);
            case "detail" -> GluttonyTable.show(state, 4, 0, row);
            case "move" -> GluttonyTable.show(state, 5, 0, row);
            default -> {
            }
        }
        page(state);
        return 1;
    }

    /**
     * Any runtime exception while reading the character store counts as not eligible, so a lookup
     * failure never opens the menu.
     */
    static boolean eligible(class_3222 player) {
        try {
            CharacterStore.Character c = CharacterStore.get(player.method_5682()).player(player.method_5667());
            return ORIGIN.equals(c.origin) && c.confirmed;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Eligibility plus method_5805() being true and method_7325() being false; open, click and the
     * ten-tick handler all check this.
     */
    private static boolean canOpen(class_3222 player) {
        return eligible(player) && player.method_5805() && !player.method_7325();
    }

    public static boolean isOpen(class_3222 player) {
        Open state = OPEN.get(player.method_5667());
        return state != null && state.menu.isOpen();
    }

    public static void close(class_3222 player) {
        Open state = OPEN.get(player.method_5667());
        if (state != null) state.menu.closeNow();
    }

    /**
     * Returns -2 when the player has no record, which no page value uses.
     */
    public static int pageForTests(class_3222 player) {
        Open state = OPEN.get(player.method_5667());
        return state == null ? -2 : state.page;
    }

    static Open openForTests(class_3222 player) {
        Open state = OPEN.get(player.method_5667());
        return state != null && state.menu.isOpen() ? state : null;
    }

    public static void sneakClickForTests(class_3222 player, String id) {
        Open state = OPEN.get(player.method_5667());
        if (state != null) click(player, state, id, true);
    }

    public static void hoverForTests(class_3222 player, String id) {
        Open state = OPEN.get(player.method_5667());
        if (state != null && state.page == 4 && GluttonyTable.hover(state, id))
            page(state);
    }

    public static void clickForTests(class_3222 player, String id) {
        Open state = OPEN.get(player.method_5667());
        if (state != null) click(player, state, id, false);
    }

    /**
     * Places the sign ahead of the player along the horizontal yaw direction, registers the close,
     * click and hover callbacks, and draws the first page. A record that fails canOpen is closed
     * instead.
     */
    public static void open(class_3222 player) {
        if (!canOpen(player)) {
            close(player);
            return;
        }
        float yaw = player.method_36454();
        // Horizontal unit vector from yaw alone, so pitch never tilts the placement; yaw 0 gives
        // (0, 0, 1) and yaw 90 gives (-1, 0, 0).
        class_243 facing = new class_243(-Math.sin(Math.toRadians(yaw)), 0.0, Math.cos(Math.toRadians(yaw)));
        // Pushes the sign farther out for larger players: a method_17681() of 1.0 gives bulk 0.4
        // and a distance of 2.47 + 0.24 = 2.71, while 0.6 or less keeps 2.47.
        double bulk = Math.max(0.0, player.method_17681() - 0.6);
        class_243 anchor = new class_243(player.method_23317(), player.method_23320() + 0.58, player.method_23321()
                ).method_1019(facing.method_1021(2.47 + bulk * 0.6));
        Open state = new Open();
        state.menu = WorldMenus.openAt(player, anchor, yaw, 5.0);
        state.expires = player.method_5682().method_30002().method_8510() + 1200L;
        // A new record replaces any earlier entry for the same player in the map.
        OPEN.put(player.method_5667(), state);
        opens++;
        // The two-argument remove deletes the entry only while it still maps to this record, so
        // closing an older menu cannot drop a newer one.
        state.menu.onClose(() -> OPEN.remove(player.method_5667(), state)
                ).hoverGrow(1.05f);
        state.menu.onClick(click -> click(player, state, click.button(), click.sneaking()));
        state.menu.onHover((who, id) -> {
            // Hover only marks the page dirty; hoverTick does the rebuild, keeping rendering out
            // of the callback.
            if (state.page == 4 && GluttonyTable.hover(state, id)) state.hoverDirty = true;
        });
        page(state);
    }

    /**
     * Runs on every tenth server tick. A menu closes when it has closed, its owner fails canOpen
     * or its expiry has passed. Otherwise looking at it extends it, the cravings page is refreshed
     * at most every 40 ticks, and the page is rebuilt when the bag changed, the eye moved or the
     * signature differs.
     */
    private static void tick(MinecraftServer server) {
        if (OPEN.isEmpty() || server.method_3780() % 10 != 0) return;
        long now = server.method_30002().method_8510();
        // Iterates a copy because closeNow triggers onClose, which removes entries from OPEN
        // during the loop.
        for (Open state : List.copyOf(OPEN.values())) {
            try {
                class_3222 owner = state.menu.owner();
                if (!state.menu.isOpen() || !canOpen(owner) || now >= state.expires) {
                    state.menu.closeNow();
                    continue;
                }
                if (lookingAt(owner, state.menu)) state.expires = now + 1200L;
                boolean drifted = state.eyeAt == null
                        || owner.method_33571().method_1025(state.eyeAt) > 0.04;
                if (state.page == 2 && now - state.cravingsAt >= 40L) refreshCravings(state);
                if (state.page == 4 && GluttonyTable.tickBag(state)) {
                    page(state);
                    // page just recorded a fresh signature and eye position, so the drift and
                    // signature checks are skipped.
                    continue;
                }
                if (drifted || GluttonySignPages.signature(state) != state.signature)
                    page(state);
            } catch (RuntimeException error) {
                LOG.warn("Gluttony sign failed, closing it", error);
                try {
                    state.menu.closeNow();
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    /**
     * Every tick, repaints table-page menus whose hover changed or whose GluttonyTable.retry asks
     * for another pass. A failure is only logged, and the menu stays open.
     */
    private static void hoverTick(MinecraftServer server) {
        if (OPEN.isEmpty()) return;
        for (Open state : List.copyOf(OPEN.values())) {
            try {
                boolean again = state.page == 4 && state.menu.isOpen()
                        && GluttonyTable.retry(state);
                if (!state.hoverDirty && !again) continue;
                state.hoverDirty = false;
                if (state.menu.isOpen() && state.page == 4)
                    page(state);
            } catch (RuntimeException error) {
                LOG.warn("Gluttony table hover failed", error);
            }
        }
    }

    /**
     * True when the anchor lies between 0.01 and 8 blocks from the eye and the method_5828(1f)
     * vector, dotted with the unit direction to the anchor, exceeds 0.64. The lower bound also
     * keeps the division by d away from zero.
     */
    private static boolean lookingAt(class_3222 player, WorldMenu menu) {
        class_243 to = menu.anchor().method_1020(player.method_33571());
        double d = to.method_1033();
        return d > 0.01 && d < 8.0 && player.method_5828(1f).method_1026(to.method_1021(1.0 / d)) > 0.64;
    }

    /**
     * Dispatches a clicked button id; each branch ends the click, so at most one action runs. The
     * order matters: the canOpen check, then dry-run capture, then the throttle, so recorded test
     * clicks never touch the throttle or expiry.
     */
    private static void click(class_3222 player, Open state, String id, boolean sneaking) {
        if (!canOpen(player)) {
            state.menu.closeNow();
            return;
        }
        if (dryRun) {
            DRY.add(id + (sneaking ? "|sneak" : ""));
            return;
        }
        long now = player.method_5682().method_30002().method_8510();
        // Four-tick throttle: a click at time 100 sets after to 104, so a click at 103 is dropped
        // and one at 104 is handled.
        if (now < state.after) return;
        state.after = now + 4L;
        state.expires = now + 1200L;

        if (id.equals("close")) {
            state.menu.closeNow();
            return;
        }
        // The opening screen accepts only start and node info; any other id is ignored there.
        if (state.page == -1) {
            if (id.equals("start")) begin(player, state);
            else if (id.startsWith("node:"))
                say(state, GluttonySignPages.nodeInfo(id));
            return;
        }
        // Tab ids map to pages by their index in GluttonySign.TAB_IDS; a negative result means the
        // id is not a tab.
        int tab = tab(id);
        if (tab >= 0) {
            go(state, tab);
            return;
        }
        if (id.equals("theme-next")) {
            changeTheme(player, 1);
            page(state);
            return;
        }
        if (id.equals("theme-prev")) {
            changeTheme(player, -1);
            page(state);
            return;
        }
        if (id.equals("stash")) {
            go(state, 4);
            return;
        }
        if (id.equals("back")) {
            // On the table page, back first steps back inside the table; only when
            // GluttonyTable.back reports nothing to undo does it return to page 0.
            if (state.page == 4 && GluttonyTable.back(state)) page(state);
            else go(state, 0);
            return;
        }
        if (id.startsWith("tb:")) {
            // Table buttons only render on the tab that owns them; drop stale packets from an older page.
            if (state.page != 4) return;
            GluttonyTable.click(player, state, id, sneaking);
            page(state);
            return;
        }
        if (id.equals("feast")) {
            say(state, "Sneak + Primary pours your meals out as a Bile Flood. It needs 3 meals with borrowed health in them, then it rests.");
            return;
        }
        if (id.startsWith("craving")) {
            say(state, GluttonySignPages.cravingInfo(GluttonySignPages.Data.read(player, true), id));
            return;
        }
        if (id.startsWith("gorge:")) {
            say(state, GluttonySignPages.gorgeInfo(GluttonySignPages.Data.read(player, false), id));
            return;
        }
        if (id.equals("gorge-bell")) {
            // run returns 0 when the command fails or throws, so any positive count counts as the
            // bell ringing.
            say(state, run(player, "dinnerbell") > 0
                    ? "The Dinner Bell rings: hostile creatures near you come to the table, and you swallow 15% more for 6 s."
                    : "The Dinner Bell did not ring. See the action bar.");
            return;
        }
        // Numeric choices: 11, 13 and 14 switch to pages 1, 0 and 2; 120 and 121 pick stomach
        // sub-page 0 or 1; 0 to 2 set a rite; 21 shrinks; 100 to 111 spit meal slots 0 to 11, so
        // choice:105 spits slot 5. Other ids and numbers are ignored.
        if (!id.startsWith("choice:")) return;
        int choice;
        try {
            choice = Integer.parseInt(id.substring("choice:".length()));
        } catch (NumberFormatException invalid) {
            return;
        }
        if (choice == 11) {
            go(state, 1);
            return;
        }
        if (choice == 13) {
            go(state, 0);
            return;
        }
        if (choice == 14) {
            go(state, 2);
            return;
        }
        if (choice == 120 || choice == 121) {
            state.stomachPage = choice - 120;
            state.message = "";
            page(state);
            return;
        }
        if (choice >= 0 && choice <= 2) rite(player, state, choice);
        else if (choice == 21) shrink(player, state);
        else if (choice >= 100 && choice <= 111) spit(player, state, choice - 100);
    }

    /**
     * Linear search of TAB_IDS; returns the first matching index.
     */
    private static int tab(String id) {
        for (int i = 0; i < GluttonySign.TAB_IDS.length; i++)
            if (GluttonySign.TAB_IDS[i].equals(id)) return i;
        return -1;
    }

    /**
     * Switching page always clears the message, and entering the table page lays the table out
     * before the rebuild.
     */
    private static void go(Open state, int page) {
        state.page = page;
        state.message = "";
        if (state.page == 4) GluttonyTable.lay(state);
        page(state);
    }

    private static void say(Open state, String text) {
        state.message = text;
        page(state);
    }

    private static final String[] RITE_MESSAGE = {
            "Grab & Gulp is on Primary.", "Spit-Up Champion is on Primary.", "Boar Charge is on Primary."};

    /**
     * Passes the choice through the #choice ro.tmp score to giant:menu_click, then reads ry.choice
     * back to confirm. Callers pass only 0 to 2, so RITE_MESSAGE is always indexed in range.
     */
    private static void rite(class_3222 player, Open state, int choice) {
        run(player, "scoreboard players set #choice ro.tmp " + choice);
        run(player, "function giant:menu_click");
        state.message = GluttonySignPages.score(player.method_5682(), player, "ry.choice") == choice
                ? RITE_MESSAGE[choice] : "That ability could not be put on Primary. See the chat.";
        page(state);
    }

    /**
     * A ry.small score of 1 after the function runs means the shrink happened, and the menu
     * closes; otherwise the sign says it failed.
     */
    private static void shrink(class_3222 player, Open state) {
        run(player, "scoreboard players set #choice ro.tmp 21");
        run(player, "function giant:menu_click");
        if (GluttonySignPages.score(player.method_5682(), player, "ry.small") == 1) {
            state.menu.closeNow();
        } else {
            say(state, "You cannot shrink right now. See the chat.");
        }
    }

    /**
     * Checks the slot before and after the function runs. An invalid or already spat slot is
     * reported without running anything, and a slot that stays valid afterwards means the spit
     * failed, so the menu stays open.
     */
    private static void spit(class_3222 player, Open state, int slot) {
        GluttonySignPages.Data before = GluttonySignPages.Data.read(player, false);
        if (!before.valid(slot) || before.spat[slot] == 1) {
            say(state, "That meal is already gone.");
            return;
        }
        run(player, "scoreboard players set #choice ro.tmp " + (100 + slot));
        run(player, "function giant:menu_click");
        GluttonySignPages.Data after = GluttonySignPages.Data.read(player, false);
        if (after.valid(slot)) say(state, "That meal could not be spat up now. See the chat.");
        else state.menu.closeNow();
    }

    /**
     * Executes a command line with a source built from the player's via method_9206(4), and
     * returns the command's result. Syntax errors and runtime exceptions are logged and turned
     * into 0.
     */
    static int run(class_3222 player, String command) {
        try {
            return player.method_5682().method_3734().method_9235().execute(
                    command, player.method_5671().method_9206(4).method_9217());
        } catch (CommandSyntaxException | RuntimeException error) {
            LOG.warn("Gluttony sign command failed: {}", command, error);
            return 0;
        }
    }

    /**
     * Stamps the time first, so the 40-tick throttle in tick and page counts from this call.
     */
    private static void refreshCravings(Open state) {
        class_3222 player = state.menu.owner();
        state.cravingsAt = player.method_5682().method_30002().method_8510();
        run(player, "grimwake_craving_page");
    }

    /** Rebuild the open page into the retained display. Call only for a real state change or page tab. */
    private static void page(Open state) {
        // Captures the eye position so the next ten-tick check measures movement from this
        // rebuild.
        class_3222 player = state.menu.owner();
        state.eyeAt = player.method_33571();
        if (state.page == 2 && player.method_5682().method_30002().method_8510() - state.cravingsAt >= 40L)
            refreshCravings(state);
        ArrayList<String> texts = new ArrayList<>();
        ArrayList<String> hits = new ArrayList<>();
        // GluttonySign writes to these static lists while the page is built, so texts and hit ids
        // are gathered only for this rebuild.
        GluttonySign.recordTexts = texts;
        GluttonySign.recordHits = hits;
        try {
        state.menu.page(menu -> {
            GluttonySign.Sign sign = new GluttonySign.Sign(menu);
            String hint = GluttonySignPages.build(sign, state);
            sign.tab(state.page);
            // Bar text precedence: table hover text on page 4, then a non-blank message, then the
            // hint returned by the page builder.
            String words = state.page == 4 && !state.table.hover.isEmpty() ? state.table.hover
                    : state.message.isBlank() ? hint : state.message;
            if (state.page != -1) GluttonySign.bar(menu, sign, state.page, words, sign.palette,
                    GluttonySignStyle.THEME_NAMES[Math.floorMod(sign.theme, 10)]);
            menu.item("sign", sign.build(), 0.0, -0.3, 0.12, 1f)
                    .itemMode("gui").spin(180f).scale(4.4f, 2.6766667f, 0.02f)
                    .light(15);
        });
        } finally {
            // Cleared in finally so a failed build cannot leave later renders appending to this
            // menu's lists.
            GluttonySign.recordTexts = null;
            GluttonySign.recordHits = null;
        }
        state.texts = texts;
        state.hits = hits;
        // The signature is taken after flush, so it reflects exactly the state this rebuild drew.
        state.menu.flush();
        state.signature = GluttonySignPages.signature(state);
    }

    /** Dry-run capture for button tests; production code never enables it. */
    private static final List<String> DRY = new CopyOnWriteArrayList<>();
    private static boolean dryRun;

    /**
     * Switching either way empties the captured clicks.
     */
    public static void dryRunForTests(boolean on) {
        dryRun = on;
        DRY.clear();
    }

    /**
     * Returns the captured clicks and empties the list, so each call sees only the clicks since
     * the last one.
     */
    public static String[] dryClicksForTests() {
        String[] out = DRY.toArray(new String[0]);
        DRY.clear();
        return out;
    }

    public static String[] textsForTests(class_3222 player) {
        Open s = OPEN.get(player.method_5667());
        return s == null ? new String[0] : s.texts.toArray(new String[0]);
    }

    public static String[] hitsForTests(class_3222 player) {
        Open s = OPEN.get(player.method_5667());
        return s == null ? new String[0] : s.hits.toArray(new String[0]);
    }

    public static int opensForTests() {
        return opens;
    }

    public static WorldMenu menuForTests(class_3222 player) {
        Open s = OPEN.get(player.method_5667());
        return s != null && s.menu.isOpen() ? s.menu : null;
    }

    // Players who have passed the opening screen.
    public static final class Started extends class_18 {
        /**
         * UUIDs of players who passed the opening screen; saved as a list of strings under
         * "started".
         */
        final Set<UUID> ids = new HashSet<>();

        /**
         * Kept in the saved-data manager of the method_30002() world, so one set serves the whole
         * server.
         */
        public static Started get(MinecraftServer server) {
            return server.method_30002().method_17983().method_17924(
                    Started::read, Started::new, "grimwake_gluttony_start");
        }

        public static Started read(class_2487 tag) {
            Started state = new Started();
            class_2499 list = tag.method_10554("started", 8);
            // Entries that are not valid UUID strings are skipped, so one bad entry does not stop
            // the rest from loading.
            for (int i = 0; i < list.size(); i++) {
                try {
                    state.ids.add(UUID.fromString(list.method_10608(i)));
                } catch (IllegalArgumentException ignored) {
                }
            }
            return state;
        }

        @Override public class_2487 method_75(class_2487 tag) {
            class_2499 list = new class_2499();
            for (UUID id : ids) list.add(class_2519.method_23256(id.toString()));
            tag.method_10566("started", list);
            return tag;
        }
    }

    /**
     * A runtime exception during the lookup reports the player as started.
     */
    public static boolean started(class_3222 player) {
        try {
            return Started.get(player.method_5682()).ids.contains(player.method_5667());
        } catch (RuntimeException ignored) {
            return true;
        }
    }

    /**
     * method_80 is called only when the UUID was newly added, so repeated calls do not mark the
     * data changed again.
     */
    public static void markStarted(class_3222 player) {
        Started store = Started.get(player.method_5682());
        if (store.ids.add(player.method_5667())) store.method_80();
    }

    public static void forgetStartForTests(class_3222 player) {
        Started store = Started.get(player.method_5682());
        if (store.ids.remove(player.method_5667())) store.method_80();
    }

    /**
     * Records the start first, then plays two sounds and two particle bursts at the anchor and the
     * player, sends an action-bar line and moves to page 0 with a greeting message.
     */
    static void begin(class_3222 player, Open state) {
        markStarted(player);
        class_3218 world = (class_3218) player.method_37908();
        class_243 at = state.menu.anchor();
        world.method_43128(null, at.field_1352, at.field_1351, at.field_1350, class_3417.field_23673, class_3419.field_15248, 0.7f, 0.85f);
        world.method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(), class_3417.field_19149, class_3419.field_15248, 0.9f, 0.7f);
        world.method_14199(class_2398.field_11246, at.field_1352, at.field_1351 - 0.6, at.field_1350, 26, 0.9, 0.5, 0.2, 0.02);
        world.method_14199(class_2398.field_11234, at.field_1352, at.field_1351 - 0.9, at.field_1350, 14, 0.5, 0.3, 0.2, 0.01);
        player.method_7353(class_2561.method_43470("Gluttony wakes. Feed the hunger."
                ).method_27692(class_124.field_1065), true);
        state.page = 0;
        state.message = "Your hunger is awake. Choose an ability for Primary.";
        page(state);
    }

    // Per-player sign theme choice.
    public static final class Themes extends class_18 {
        /**
         * Theme index per player UUID, kept within 0 to 9 on load and on change.
         */
        final Map<UUID, Integer> chosen = new HashMap<>();

        public static Themes get(MinecraftServer server) {
            return server.method_30002().method_17983().method_17924(
                    Themes::read, Themes::new, "grimwake_gluttony_sign");
        }

        public static Themes read(class_2487 tag) {
            Themes state = new Themes();
            // Each key is a UUID string; keys that fail to parse are skipped and stored values are
            // wrapped into 0 to 9.
            class_2487 entries = tag.method_10562("chosen");
            for (String id : entries.method_10541()) {
                try {
                    state.chosen.put(UUID.fromString(id),
                            Math.floorMod(entries.method_10550(id), 10));
                } catch (IllegalArgumentException ignored) {
                }
            }
            return state;
        }

        @Override public class_2487 method_75(class_2487 tag) {
            class_2487 entries = new class_2487();
            chosen.forEach((id, value) -> entries.method_10569(id.toString(), value));
            tag.method_10566("chosen", entries);
            return tag;
        }
    }

    /**
     * A player with no saved choice gets theme 0.
     */
    public static int theme(class_3222 player) {
        Integer saved = Themes.get(player.method_5682()).chosen.get(player.method_5667());
        return saved == null ? 0 : Math.floorMod(saved, 10);
    }

    /**
     * Wraps around in both directions: theme 9 plus 1 gives 0, and theme 0 minus 1 gives 9; the
     * store is marked changed each time.
     */
    private static void changeTheme(class_3222 player, int direction) {
        Themes store = Themes.get(player.method_5682());
        store.chosen.put(player.method_5667(), Math.floorMod(theme(player) + direction, 10));
        store.method_80();
    }

}
