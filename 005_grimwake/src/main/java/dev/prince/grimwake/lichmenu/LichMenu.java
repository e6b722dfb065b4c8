/*
 * Runs a per-player grimoire menu in the world: `OPEN` maps each player's UUID to one
 * `GrimoireState`, created by `open` and removed by `close`, by the menu's close callback, by
 * `tick` when the grimoire is no longer valid, or on server stop. A click goes from the menu's
 * callback into `click`, then `route`, then `act`, `choice`, `nav`, `sigil`, `mode` or `dk`;
 * numbered choices are handed to mcfunction scripts, and `follow` then reads the script's
 * `li.page` score back to pick the Java page. Each tick either rebuilds everything through `build`
 * or, if the player only moved, recomputes the hit boxes through `boxes`. `build` has
 * `LichMenuPages` draw into a new `LichMenuCanvas`, writes the drawing and the state's timestamps
 * into one item stack, and lays click buttons over it. Scoreboard objectives named `li.*` are the
 * state shared with the scripts, and the `...ForTests` methods read or drive this state.
 */
package dev.prince.grimwake.lichmenu;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.prince.grimwake.LichMenuBridge;
import dev.prince.grimwake.LichRoads;
import dev.prince.grimwake.lichdk.LichLook;
import dev.prince.grimwake.worldmenu.WorldMenu;
import dev.prince.grimwake.worldmenu.WorldMenus;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Lich grimoire: a menu floating in the world whose pages are drawn into
 * one item canvas. Page state is kept in Java; real state is changed through
 * mcfunction commands.
 */
public final class LichMenu implements ModInitializer {

    public static final Logger LOG = LoggerFactory.getLogger("LichMenu");

    /**
     * Id under which `onInitialize` finds or registers the item whose stack carries the drawn
     * canvas.
     */
    public static final net.minecraft.class_2960 ITEM_ID =
            new net.minecraft.class_2960("grimwake_reborn", "lich_menu_page");
    /**
     * Key on the canvas stack under which `build` stores a one-element list holding the page
     * compound.
     */
    public static final String NBT = "lm";

    // Furthest distance from the eye a hit box may sit; further ones are pulled closer.
    public static final double HIT_REACH = 2.35;
    // Eye distance from the anchor at which the grimoire closes.
    public static final double CLOSE_DIST = 4.1;

    /**
     * Java page indices. They index `PAGE_TITLE` and `PAGE_SIGIL`, so their order must match both
     * arrays. They differ from the script's `li.page` numbers; `follow` and `nav` translate
     * between the two.
     */
    public static final int WELCOME = 0, COVENANT = 1, ARTS = 2, ANCHOR = 3,
            PILLAGE = 4, CATALOGUE = 5, RELIQUARY = 6, DARKNESS = 7,
            FEED_DARK = 8, ARMOR = 9, FEED_ARMOR = 10, LOOKS = 11,
            SOULCRAFT = 12, ENCHANTS = 13, STEED = 14, DIVINATION = 15,
            OSSUARY = 16;

    /**
     * One title per page constant, in the same order, 17 in total.
     */
    public static final String[] PAGE_TITLE = {
            "THE PACT", "THE COVENANT", "GRAVE ARTS", "SOUL ANCHOR",
            "PILLAGE / CONQUEST", "STRUCTURE ATLAS", "THE RELIQUARY",
            "HER DARKNESS", "FEED HER DARKNESS", "LIVING ARMOR",
            "FEED THE SUIT", "SAVED LOOKS", "SOULCRAFT", "ENCHANTS",
            "GRAVEBOUND STEED", "DIVINATION", "THE OSSUARY"
    };

    /**
     * For each page, the sigil number `build` sends as `activeSigil` and that `sigil` treats as a
     * second click on the page showing; -1 means no sigil. Example: `ARTS` is index 2 and holds 1,
     * so clicking `s:1` while Arts shows leads back to the Covenant.
     */
    static final int[] PAGE_SIGIL = {
            -1, -1, 1, 0, 3, 3, 4, 5, 5, 6, 6, 6, 6, -1, 0, 8, 2
    };

    /**
     * Set once in `onInitialize`; `item()` returns null before that.
     */
    private static net.minecraft.class_1792 item;
    /**
     * Holds at most one grimoire per player UUID. `tick` iterates a copy of the values because
     * `close` and the menu's close callback remove entries during the loop.
     */
    static final Map<UUID, GrimoireState> OPEN = new HashMap<>();

    /** One open grimoire: the pad it floats from and everything it drew. */
    static final class GrimoireState {
        /**
         * The world menu that shows the canvas item and owns the click buttons.
         */
        WorldMenu menu;
        net.minecraft.class_3222 owner;
        /**
         * Position from `method_33571` at opening time, fixed for the grimoire's life.
         * `CLOSE_DIST` is measured from it, and `eye` expresses the player's offset relative to
         * it.
         */
        net.minecraft.class_243 anchor;
        /**
         * Position at the last `build` or `boxes`. It is null until the first build, so the first
         * pass always counts as drift.
         */
        net.minecraft.class_243 eyeAt;
        /**
         * Yaw at opening; `eye` derives the menu's forward axis from it.
         */
        float yaw;

        /**
         * Java page index. `open` overwrites this default at once.
         */
        int page = COVENANT;
        /**
         * The page shown before the last turn, or -1 if there has been no turn yet.
         */
        int prevPage = -1;
        /**
         * Last sigil clicked; it is copied into the shown compound together with `burstAt`.
         */
        int burst = -1;
        int modeTo = -1;
        /**
         * Index in `canvas.nodes` of the last bought node, or -1 if no node matched.
         */
        int buyNode = -1;
        /**
         * Sub-page counters used by the page drawing; `nav` resets `divPage` and `ossPage` to 0
         * when it enters their pages.
         */
        int divPage, ossPage, formPage;
        /**
         * Reset to -1 on every page turn by `turned`.
         */
        int sel = -1;
        int dkTo = -1;
        /**
         * Cleared each time `nav` enters Divination.
         */
        boolean roads;

        /**
         * When set, the next tick rebuilds the canvas. Clicks, `say`, `/lichmenu sync`, `/lichmenu
         * view` and `modeLook` set it.
         */
        boolean dirty = true;
        /**
         * False until the first `build`; `tick` builds while it is false.
         */
        boolean built;
        /**
         * All timestamps use the clock from `now`. -1000 stands for long before opening. `expires`
         * is the idle deadline, and `after` is the first tick on which a new click is accepted.
         */
        long openAt, pageAt = -1000, burstAt = -1000, modeAt = -1000, themeAt = -1000,
                lookAt = -1000, buyAt = -1000, walkAt = -1000, dkAt = -1000, expires, after;
        /**
         * Last line passed to `say`; it is drawn from the compound's `msg`, `msgRgb` and `msgAt`
         * entries.
         */
        String message = "";
        /**
         * Ticks `tick` waits before it may build. `open` sets 1 and the `divination` command sets
         * 0, while -1 means no wait.
         */
        int buildAt = -1, msgRgb = 0xC9CFC6;
        long msgAt = -1000;
        /**
         * Scale factor between 0.3 and 2.5 from `/lichmenu view`. It multiplies both the canvas
         * size and every hit box coordinate in `rect`.
         */
        float view = 1f;

        /**
         * Maps a hit id to its action string. `build` clears it and `LichMenuPages` refills it;
         * `route` falls back to it for ids it does not handle itself.
         */
        final Map<String, String> actions = new HashMap<>();
        /**
         * Canvas from the last build; `nodeIndex`, `hitBoxes` and the test hooks read it.
         */
        LichMenuCanvas canvas;
        /**
         * Compound from the last build, kept so `shownForTests` can hand it out.
         */
        net.minecraft.class_2487 shown;
        java.util.List<LichRoads.Site> sites = java.util.List.of();
        java.util.List<LichRoads.Road> roadList = java.util.List.of();
    }

    /**
     * Runs once at mod load. It initialises `WorldMenus` and `LichRoads`, takes or registers the
     * canvas item, registers the `/lichmenu` command tree, and hooks the end-of-tick handlers and
     * the server-stop cleanup.
     */
    @Override
    public void onInitialize() {
        WorldMenus.init();
        LichRoads.init();
        // Chooses by `method_10250` on `ITEM_ID`: either `method_10223`'s existing entry or a new
        // `class_1792` registered under that id. `item()` returns whichever results.
        item = net.minecraft.class_7923.field_41178.method_10250(ITEM_ID)
                ? net.minecraft.class_7923.field_41178.method_10223(ITEM_ID)
                : net.minecraft.class_2378.method_10230(net.minecraft.class_7923.field_41178,
                        ITEM_ID, new net.minecraft.class_1792(
                                new net.minecraft.class_1792.class_1793().method_7889(1)));

        // Every subcommand acts on the player from `method_9207` of the command source. `open`
        // returns the result of `open`, while the others report 1 even when no grimoire is open.
        CommandRegistrationCallback.EVENT.register((dispatcher, access, environment) -> dispatcher.register(
                net.minecraft.class_2170.method_9247("lichmenu")
                        .then(net.minecraft.class_2170.method_9247("open")
                                .executes(ctx -> open(ctx.getSource().method_9207()))
                        )
                        .then(net.minecraft.class_2170.method_9247("close")
                                .executes(ctx -> { close(ctx.getSource().method_9207()); return 1; }))
                        .then(net.minecraft.class_2170.method_9247("sync")
                                .executes(ctx -> {
                                    // Only raises the flag; the redraw happens on the next tick.
                                    GrimoireState s = OPEN.get(ctx.getSource().method_9207().method_5667());
                                    if (s != null) s.dirty = true;
                                    return 1;
                                }))
                        .then(net.minecraft.class_2170.method_9247("poll")
                                .executes(ctx -> poll(ctx.getSource().method_9207())))
                        .then(net.minecraft.class_2170.method_9247("modelook")
                                .executes(ctx -> modeLook(ctx.getSource().method_9207())))
                        .then(net.minecraft.class_2170.method_9247("view")
                                .then(net.minecraft.class_2170.method_9244("permille",
                                                com.mojang.brigadier.arguments.IntegerArgumentType.integer(300, 2500))
                                        .executes(ctx -> {
                                            GrimoireState s = OPEN.get(ctx.getSource().method_9207().method_5667());
                                            if (s != null) {
                                                // The argument is limited to 300..2500, so `view`
                                                // ranges from 0.3 to 2.5. For example, 1250 gives
                                                // 1.25f.
                                                float v = com.mojang.brigadier.arguments.IntegerArgumentType
                                                        .getInteger(ctx, "permille") / 1000f;
                                                // Changes under 0.01 are ignored so repeating the
                                                // same value forces no rebuild. With view 1.0, a
                                                // permille of 1005 differs by 0.005 and changes
                                                // nothing.
                                                if (Math.abs(v - s.view) > 0.01f) {
                                                    s.view = v;
                                                    s.dirty = true;
                                                }
                                            }
                                            return 1;
                                        })))
                        .then(net.minecraft.class_2170.method_9247("divination")
                                .executes(ctx -> {
                                    net.minecraft.class_3222 p = ctx.getSource().method_9207();
                                    // `open` replaces any grimoire already open. If the player is
                                    // refused, `s` is null and the rest is skipped.
                                    open(p);
                                    GrimoireState s = OPEN.get(p.method_5667());
                                    // `buildAt` 0 removes the one-tick wait that `open` set, and
                                    // `nav` then moves to Divination through the usual path.
                                    if (s != null) { s.buildAt = 0; nav(p, s, DIVINATION); }
                                    return 1;
                                }))
        ));

        // Both handlers run after every server tick: this class's menu upkeep, then
        // `LichMenuDk`'s.
        ServerTickEvents.END_SERVER_TICK.register(LichMenu::tick);
        ServerTickEvents.END_SERVER_TICK.register(LichMenuDk::tick);
        // Drops every state when the server stops, without closing menus or resetting scores.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> OPEN.clear());
    }

    /**
     * Returns null until `onInitialize` has run.
     */
    public static net.minecraft.class_1792 item() { return item; }

    /**
     * A refusal from `method_5805` or `method_7325` is final. Otherwise the character store
     * decides first, and the bridge decides when no store record says `lich:lich`.
     */
    static boolean eligible(net.minecraft.class_3222 p) {
        if (p == null || !p.method_5805() || p.method_7325()) return false;
        try {
            dev.prince.grimwake.CharacterStore.Character c = dev.prince.grimwake.CharacterStore
                    .get(p.method_5682()).player(p.method_5667());
            // Only a positive match returns here. A different origin, a null record, or a
            // `RuntimeException` or `LinkageError` from the store lookup all fall through to the
            // bridge test.
            if (c != null && "lich:lich".equals(c.origin)) return true;
        } catch (RuntimeException | LinkageError ignored) { }
        // Fall back to the bridge's own lich test.
        return LichMenuBridge.isLich(p);
    }

    /**
     * Looks up objective `obj` for the name from `method_5820`. It returns 0 both when the
     * objective is missing and when the player has no entry, so callers that must tell unset from
     * 0 use `has`.
     */
    static int score(net.minecraft.class_3222 p, String obj) {
        net.minecraft.class_266 s = p.method_5682().method_3845().method_1170(obj);
        return s != null && p.method_5682().method_3845().method_1183(p.method_5820(), s)
                ? p.method_5682().method_3845().method_1180(p.method_5820(), s).method_1126() : 0;
    }

    /**
     * True only when the objective exists and holds an entry for the player.
     */
    static boolean has(net.minecraft.class_3222 p, String obj) {
        net.minecraft.class_266 s = p.method_5682().method_3845().method_1170(obj);
        return s != null && p.method_5682().method_3845().method_1183(p.method_5820(), s);
    }

    /**
     * Does nothing when the objective does not exist.
     */
    static void set(net.minecraft.class_3222 p, String obj, int v) {
        net.minecraft.class_266 s = p.method_5682().method_3845().method_1170(obj);
        if (s != null) p.method_5682().method_3845().method_1180(p.method_5820(), s).method_1128(v);
    }

    /**
     * Executes `cmd` through the server dispatcher with the player's source after `method_9206(4)`
     * and `method_9217`. It never lets a `RuntimeException` escape: syntax errors log at debug
     * level and other failures warn, and both return 0.
     */
    static int run(net.minecraft.class_3222 p, String cmd) {
        try {
            return p.method_5682().method_3734().method_9235().execute(cmd,
                    p.method_5671().method_9206(4).method_9217());
        } catch (CommandSyntaxException e) {
            LOG.debug("Lich menu command refused: {} ({})", cmd, e.getMessage());
            return 0;
        } catch (RuntimeException e) {
            LOG.warn("Lich menu command failed: {}", cmd, e);
            return 0;
        }
    }

    /**
     * Every `GrimoireState` timestamp comes from this one clock, so the timestamps can be compared
     * with each other.
     */
    static long now(net.minecraft.class_3222 p) {
        return p.method_5682().method_30002().method_8510();
    }

    /** Tell the player what just happened, in the line under the image. */
    static void say(net.minecraft.class_3222 p, String line, int rgb) {
        // Sends the line in the given colour and stamps `li.hclick` with the current `bso.clock`
        // score. When a grimoire is open, it also keeps the line for the canvas and forces a
        // redraw.
        p.method_7353(net.minecraft.class_2561.method_43470(line)
                .method_27694(s -> s.method_36139(rgb)), true);
        set(p, "li.hclick", score(p, "bso.clock"));
        GrimoireState s = OPEN.get(p.method_5667());
        if (s != null) {
            s.message = line;
            s.msgRgb = rgb;
            s.msgAt = now(p);
            s.dirty = true;
        }
    }

    // ---------------------------------------------------------------------
    // Opening and closing
    // ---------------------------------------------------------------------

    public static int open(net.minecraft.class_3222 p) {
        // Refused players get a notice, unless `p` is null, and open nothing.
        if (!eligible(p)) {
            if (p != null) p.method_7353(net.minecraft.class_2561.method_43470(
                    "Only the Sinner has this grimoire.")
                    .method_27694(s -> s.method_36139(0xB4CAA8)), true);
            return 0;
        }
        // The old state leaves `OPEN` before `closeNow`, so if its close callback fires, its
        // identity check fails and it cannot remove the new state put in below.
        GrimoireState old = OPEN.remove(p.method_5667());
        if (old != null && old.menu != null) old.menu.closeNow();
        // Sweep leftover grimoire pieces before opening a new one.
        killOldPieces(p);

        GrimoireState s = new GrimoireState();
        s.owner = p;
        s.yaw = p.method_36454();
        s.anchor = p.method_33571();
        // Builds the menu at the fixed anchor and yaw. Click handling and the close callback are
        // attached after the state is registered.
        s.menu = WorldMenus.openAt(p, s.anchor, s.yaw, 6.0);
        s.menu.hoverGrow(1f).clickSound(net.minecraft.class_3417.field_15015.comp_349(), 1.1f);
        long t = now(p);
        s.openAt = t;
        // Idle limit of 1200 ticks; each accepted click moves it 1200 ticks past that click.
        s.expires = t + 1200L;
        // The first build waits one tick.
        s.buildAt = 1;
        // Registered before the callbacks, so the close callback's check `OPEN.get(...) == s` can
        // match.
        OPEN.put(p.method_5667(), s);

        // Removes the entry only if it is still this exact state, so a stale menu closing late
        // cannot drop a newer grimoire. It always runs `closedScores`.
        s.menu.onClose(() -> {
            if (OPEN.get(p.method_5667()) == s) OPEN.remove(p.method_5667());
            closedScores(p);
        });
        // Captures this state, so a click always reaches the grimoire that drew the button.
        s.menu.onClick(c -> click(p, s, c.button(), c.sneaking()));

        set(p, "li.menu", 1);
        set(p, "li.gen", score(p, "li.gen") + 1);
        set(p, "li.hov", 0);
        // Marks the script side as open. `li.until` below mirrors the 1200-tick Java expiry on the
        // `bso.clock` score.
        run(p, "resource set @s lich:state_menu 1");
        set(p, "li.until", score(p, "bso.clock") + 1200);
        // A fresh lich opens to Welcome.
        if (score(p, "li.started") != 1) {
            set(p, "li.page", 6);
            // Score 6 is what `follow` maps to `WELCOME`, so scripts and Java agree.
            s.page = WELCOME;
        } else {
            // A returning lich stays on Divination only if the script pointer was already 1 or 34.
            // Any other value is reset to 3, the Covenant; for example, `li.page` 30 (Arts)
            // becomes 3 and the page becomes `COVENANT`.
            int lp = score(p, "li.page");
            if (lp != 1 && lp != 34) set(p, "li.page", 3);
            s.page = (lp == 1 || lp == 34) ? DIVINATION : COVENANT;
        }
        // Plays the opening sound at the anchor, not at the player.
        p.method_51469().method_43128(null, s.anchor.field_1352, s.anchor.field_1351, s.anchor.field_1350,
                net.minecraft.class_3417.field_15119, net.minecraft.class_3419.field_15248, 0.5f, 0.55f);
        return 1;
    }

    // Removes nearby menu pieces, except those whose li.owner score names another lich.
    static void killOldPieces(net.minecraft.class_3222 p) {
        // If the player has no `li.id` score, `id` is 0.
        int id = score(p, "li.id");
        // Scans entities within a box grown by 12 around the player that carry the `li.menu` tag.
        for (net.minecraft.class_1297 e : p.method_51469().method_8333(null,
                p.method_5829().method_1014(12), e -> e.method_5752().contains("li.menu"))) {
            // A piece is kept only when it has an `li.owner` score that differs from this player's
            // id. Pieces without that score, or with a matching one, are removed.
            net.minecraft.class_266 owned = p.method_5682().method_3845().method_1170("li.owner");
            if (owned != null && p.method_5682().method_3845().method_1183(e.method_5845(), owned)
                    && p.method_5682().method_3845().method_1180(e.method_5845(), owned).method_1126() != id) {
                continue;
            }
            e.method_31472();
        }
    }

    /**
     * Removes the state before closing the menu, so the close callback's identity check fails.
     * `closedScores` then runs here regardless of whether the callback fires.
     */
    public static void close(net.minecraft.class_3222 p) {
        GrimoireState s = OPEN.remove(p.method_5667());
        if (s != null && s.menu != null) s.menu.close();
        closedScores(p);
    }

    static void closedScores(net.minecraft.class_3222 p) {
        // The early return makes a second call a no-op, since both `close` and the close callback
        // call this.
        if (score(p, "li.menu") == 0) return;
        set(p, "li.menu", 0);
        run(p, "resource set @s lich:state_menu 0");
    }

    /**
     * Resets the script flags whenever Java holds no open menu for the player, without touching
     * `OPEN`.
     */
    static int poll(net.minecraft.class_3222 p) {
        GrimoireState s = OPEN.get(p.method_5667());
        if (s == null || !s.menu.isOpen()) {
            set(p, "li.menu", 0);
            run(p, "resource set @s lich:state_menu 0");
        }
        return 1;
    }

    /**
     * True only when a state exists and its menu reports open.
     */
    public static boolean isOpen(net.minecraft.class_3222 p) {
        GrimoireState s = OPEN.get(p.method_5667());
        return s != null && s.menu.isOpen();
    }

    // ---------------------------------------------------------------------
    // Tick
    // ---------------------------------------------------------------------

    private static void tick(MinecraftServer server) {
        // Skips all work on ticks with no grimoire open.
        if (OPEN.isEmpty()) return;
        // Iterates a copy because `close` and `OPEN.remove` change the map during the loop.
        for (GrimoireState s : java.util.List.copyOf(OPEN.values())) {
            try {
                net.minecraft.class_3222 p = s.owner;
                long t = now(p);
                // The two-argument remove deletes the entry only if it still maps to this state.
                if (!s.menu.isOpen() || p.method_31481()) {
                    OPEN.remove(p.method_5667(), s);
                    continue;
                }
                // No longer a lich, too far from the anchor, or idle too long: close.
                if (!eligible(p) || p.method_33571().method_1022(s.anchor) > CLOSE_DIST
                        || t >= s.expires) {
                    // Logs the reasons again before closing; `CLOSE_DIST` is 4.1 blocks from the
                    // anchor, and the idle limit is the `expires` tick.
                    LOG.debug("Lich grimoire closes for {} (eligible {}, {} blocks away, idle {})",
                            p.method_5820(), eligible(p),
                            p.method_33571().method_1022(s.anchor), t >= s.expires);
                    close(p);
                    continue;
                }
                // With `buildAt` at 1, exactly one tick is skipped; the next tick sees 0 and
                // continues.
                if (s.buildAt > 0) { s.buildAt--; continue; }

                // Drift means the player moved past 0.012 as measured by `method_1025` from the
                // position stored at the last draw, or nothing has been drawn yet.
                boolean drift = s.eyeAt == null
                        || p.method_33571().method_1025(s.eyeAt) > 0.012;
                // While the roads are active, the Divination page redraws every second.
                boolean live = s.page == DIVINATION && LichRoads.status(p) == 1
                        && server.method_3780() % 20 == 0;
                // The Divination page also redraws once a second on its own.
                boolean timers = (server.method_3780() % 20 == 0) && s.page == DIVINATION;
                // A full build covers drift too, since it recomputes the boxes. On Divination,
                // `timers` is true on every 20th server tick, so that page redraws at least once a
                // second.
                if (s.dirty || live || timers || !s.built) build(s);
                else if (drift) boxes(s);
            } catch (RuntimeException e) {
                // A failure closes only this grimoire. Even a failing `closeNow` still lets the
                // state be removed, and the other grimoires keep ticking.
                LOG.warn("Lich grimoire failed, closing it", e);
                try { s.menu.closeNow(); } catch (RuntimeException ignored) { }
                OPEN.remove(s.owner.method_5667(), s);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Clicks
    // ---------------------------------------------------------------------

    static void click(net.minecraft.class_3222 p, GrimoireState s, String id, boolean sneak) {
        // Re-checks eligibility on every click and closes the book for a player who no longer
        // qualifies.
        if (!eligible(p)) { close(p); return; }
        long t = now(p);
        if (t < s.after) return; // ignore clicks within three ticks of the last one
        // Example: a click accepted at tick 500 sets `after` to 503 and `expires` to 1700, so a
        // click at 502 is dropped.
        s.after = t + 3;
        s.expires = t + 1200L;
        // Lets the scripts refresh their own open state on each accepted click.
        run(p, "function lich:menu/keep_open");
        try {
            // A failing route is only logged; the state is still marked dirty and redrawn.
            route(p, s, id, sneak);
        } catch (RuntimeException e) {
            LOG.warn("Lich grimoire click {} failed", id, e);
        }
        s.dirty = true;
        // Redraws at once rather than next tick, unless routing closed the book or left another
        // state registered for the player.
        if (s.menu.isOpen() && OPEN.get(p.method_5667()) == s) build(s);
    }

    static void route(net.minecraft.class_3222 p, GrimoireState s, String id, boolean sneak) {
        // Sigil ids look like `s:N`. A non-numeric N throws `NumberFormatException`, which `click`
        // catches and logs.
        if (id.startsWith("s:")) {
            int i = Integer.parseInt(id.substring(2));
            sigil(p, s, i);
            return;
        }
        // Fixed ids are matched first, then the `dk:` prefix, then the ids listed in `actions`.
        switch (id) {
            case "home" -> nav(p, s, COVENANT);
            case "card:dark" -> nav(p, s, DARKNESS);
            case "card:armor" -> nav(p, s, ARMOR);
            case "modebar", "modemoon" -> mode(p, s);
            // Toggles the theme bit of the current mode only; the mode index comes from the
            // `li.theme` score. 0 announces HADES and 1 announces INK.
            case "theme" -> {
                var gs = LichMenuStore.get(p.method_5682());
                var pr = gs.of(p.method_5667());
                int m = LichMenuPalette.mode(score(p, "li.theme"));
                pr.theme[m] ^= 1;
                gs.method_80();
                s.themeAt = now(p);
                say(p, (pr.theme[m] == 0 ? "HADES" : "INK") + " for " + LichMenuPalette.name(m)
                        + ": each form keeps its own theme.", 0xC9CFC6);
            }
            // Flips the stored look flag and stamps `lookAt`; no message is sent.
            case "look" -> {
                var gs = LichMenuStore.get(p.method_5682());
                var pr = gs.of(p.method_5667());
                pr.look ^= 1;
                gs.method_80();
                s.lookAt = now(p);
            }
            // Flips the stored armour-hiding flag and announces the new state.
            case "moon" -> {
                var gs = LichMenuStore.get(p.method_5682());
                var pr = gs.of(p.method_5667());
                pr.armorOff = !pr.armorOff;
                gs.method_80();
                say(p, pr.armorOff
                        ? "The mini body shows you without your armour (view only)."
                        : "The mini body wears your armour again.", 0xC9CFC6);
            }
            default -> {
                // An id found neither here nor in `actions` is ignored.
                if (id.startsWith("dk:")) { dk(p, s, Integer.parseInt(id.substring(3))); return; }
                String act = s.actions.get(id);
                if (act == null) return;
                act(p, s, act, sneak);
            }
        }
    }

    /**
     * Dispatches on the action prefix: `c:` is a choice, `b:` a purchase choice, `g:` a
     * navigation, `x:` a sound plus a violet line, `i:` an information line, and `j:` goes to
     * `LichMenuPages.java`. Any other prefix does nothing.
     */
    static void act(net.minecraft.class_3222 p, GrimoireState s, String a, boolean sneak) {
        if (a.startsWith("c:")) {
            choice(p, s, Integer.parseInt(a.substring(2)));
        } else if (a.startsWith("b:")) {
            // `before` records the page so a purchase that turns the page can be recognised after
            // `choice`.
            int n = Integer.parseInt(a.substring(2));
            int before = s.page;
            choice(p, s, n);
            // Remember which node was bought so the canvas can mark it.
            s.buyAt = now(p);
            // Looks up the node by the whole action string, for example `b:4210`, in the canvas
            // that was shown when the click arrived.
            s.buyNode = nodeIndex(s, a);
            // A purchase that turned the page shows no buy mark.
            if (s.page != before) s.buyAt = -1000;
        } else if (a.startsWith("g:")) {
            // The number after `g:` is a Java page index, not a script page number.
            nav(p, s, Integer.parseInt(a.substring(2)));
        } else if (a.startsWith("x:")) {
            p.method_51469().method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(),
                    net.minecraft.class_3417.field_14731, net.minecraft.class_3419.field_15248, 0.35f, 1.2f);
            say(p, a.substring(2), 0xC9A6F0);
        } else if (a.startsWith("i:")) {
            say(p, a.substring(2), 0xC9CFC6);
        } else if (a.startsWith("j:")) {
            LichMenuPages.java(p, s, a.substring(2), sneak);
        }
    }

    /**
     * Linear search that returns the first node whose action equals `action`, or -1 when there is
     * no canvas or no match.
     */
    static int nodeIndex(GrimoireState s, String action) {
        if (s.canvas == null) return -1;
        for (int i = 0; i < s.canvas.nodes.size(); i++) {
            if (action.equals(s.canvas.nodes.get(i).action)) return i;
        }
        return -1;
    }

    /**
     * Fire one numbered choice. Look clicks go to LichLook; everything else
     * goes through the script router, which sets li.page, and Java follows.
     */
    static void choice(net.minecraft.class_3222 p, GrimoireState s, int n) {
        // Choices 17100 to 17102 go only to `LichLook`. Its failures, including `LinkageError`,
        // are logged, and the page is not re-read.
        if (n >= 17100 && n <= 17102) {
            try {
                LichLook.click(p, n);
            } catch (RuntimeException | LinkageError e) {
                LOG.warn("Lich look click failed", e);
            }
            return;
        }
        int before = s.page;
        // Passes the choice to the script through the `#choice` holder on `li.tmp`;
        // `lich:menu/select` reads it from there.
        run(p, "scoreboard players set #choice li.tmp " + n);
        run(p, "function lich:menu/select");
        if (!isOpen(p)) return; // the script may have closed the book
        // After the script runs, the Java page is re-read from `li.page`, and a change is recorded
        // as a turn.
        follow(p, s);
        if (s.page != before) turned(p, s, before);
    }

    /** Pull the active page from the script's li.page pointer. */
    static void follow(net.minecraft.class_3222 p, GrimoireState s) {
        // Translates the script's page number into a Java page. Script page 33 is shared by the
        // Reliquary and the Ossuary, so it keeps `OSSUARY` only when that page already shows;
        // numbers not listed keep the current page. Example: `li.page` 32 gives `PILLAGE`.
        int lp = score(p, "li.page");
        int page = switch (lp) {
            case 0, 3, 39 -> COVENANT;
            case 1, 34 -> DIVINATION;
            case 2 -> STEED;
            case 4, 32 -> PILLAGE;
            case 5 -> CATALOGUE;
            case 6 -> WELCOME;
            case 7 -> DARKNESS;
            case 8 -> FEED_DARK;
            case 30 -> ARTS;
            case 31 -> ANCHOR;
            case 33 -> s.page == OSSUARY ? OSSUARY : RELIQUARY;
            case 35 -> ARMOR;
            case 36 -> FEED_ARMOR;
            case 37 -> LOOKS;
            case 38 -> SOULCRAFT;
            case 60, 61 -> ENCHANTS;
            default -> s.page;
        };
        // Until the pact is started every page shows Welcome.
        if (score(p, "li.started") != 1) page = WELCOME;
        s.page = page;
    }

    /**
     * Called only when the page actually changed. Its `pageAt` stamp is what `sigil` tests before
     * leading back to the Covenant.
     */
    static void turned(net.minecraft.class_3222 p, GrimoireState s, int from) {
        s.prevPage = from;
        s.pageAt = now(p);
        s.sel = -1;
    }

    /**
     * Darkness, Armor, Steed and Catalogue are entered through script choices, so the script may
     * refuse them. Darkness and Armor count as turned only if the script actually landed there.
     * The other pages are set directly by writing the matching `li.page`.
     */
    static void nav(net.minecraft.class_3222 p, GrimoireState s, int page) {
        int before = s.page;
        // Until the pact is started only Welcome opens.
        if (score(p, "li.started") != 1) page = WELCOME;
        switch (page) {
            case DARKNESS -> {
                choice(p, s, 300);
                if (s.page == DARKNESS && before != DARKNESS) turned(p, s, before);
                return;
            }
            case ARMOR -> {
                choice(p, s, 15900);
                if (s.page == ARMOR && before != ARMOR) turned(p, s, before);
                return;
            }
            // `choice` already follows the script and records any turn for these two pages.
            case STEED -> { choice(p, s, 10); return; }
            case CATALOGUE -> { choice(p, s, 71); return; }
            default -> {}
        }
        // The reverse of `follow`'s table. Pages not listed keep the current script pointer.
        int lp = switch (page) {
            case WELCOME -> 6;
            case COVENANT -> 3;
            case ARTS -> 30;
            case ANCHOR -> 31;
            case PILLAGE -> 4;
            case RELIQUARY, OSSUARY -> 33;
            case DIVINATION -> 1;
            default -> score(p, "li.page");
        };
        set(p, "li.page", lp);
        // Entering the Covenant runs the progress initialisation script.
        if (page == COVENANT) run(p, "function lich:progress/init");
        s.page = page;
        // Entering Divination resets its sub-page and road flag; entering the Ossuary resets its
        // sub-page.
        if (page == DIVINATION) { s.roads = false; s.divPage = 0; }
        if (page == OSSUARY) s.ossPage = 0;
        if (before != page) turned(p, s, before);
    }

    /** Sigils 0..6 and 8 open their pages, 7 opens the bookmarks, 9 closes. */
    static void sigil(net.minecraft.class_3222 p, GrimoireState s, int n) {
        // Records the sigil and its time for the canvas before acting, including for 7 and 9.
        s.burst = n;
        s.burstAt = now(p);
        switch (n) {
            case 0 -> nav(p, s, ANCHOR);
            case 1 -> nav(p, s, ARTS);
            case 2 -> nav(p, s, OSSUARY);
            case 3 -> nav(p, s, PILLAGE);
            case 4 -> nav(p, s, RELIQUARY);
            case 5 -> nav(p, s, DARKNESS);
            case 6 -> nav(p, s, ARMOR);
            // Bookmarks open only after the pact has started: the book closes first, then
            // `lichbookmarks` runs.
            case 7 -> {
                if (score(p, "li.started") == 1) { close(p); run(p, "lichbookmarks"); }
            }
            case 8 -> nav(p, s, DIVINATION);
            case 9 -> close(p);
            default -> {}
        }
        // The sigil of a page that was already showing leads back to the Covenant.
        if (n < 9 && n != 7 && PAGE_SIGIL[s.page] == n
                && s.pageAt >= s.openAt && s.pageAt != now(p) && isOpen(p)) {
            nav(p, s, COVENANT);
        }
    }

    /** Cycle the play style through the script and announce a change. */
    static void mode(net.minecraft.class_3222 p, GrimoireState s) {
        // Reads the mode index from `li.theme` before and after script choice 630 to detect
        // whether the script changed it.
        int before = LichMenuPalette.mode(score(p, "li.theme"));
        choice(p, s, 630);
        int now = LichMenuPalette.mode(score(p, "li.theme"));
        s.modeAt = now(p);
        // `modeAt` and `modeTo` are stamped even when the mode did not change.
        s.modeTo = now;
        if (now != before) {
            LichMenuDk.apply(p);
            say(p, LichMenuPalette.name(now) + "  " + LichMenuPalette.line(now), 0xC9CFC6);
        }
    }

    /** Choose Living Armor's Death Knight power. */
    static void dk(net.minecraft.class_3222 p, GrimoireState s, int power) {
        // Without the Death Knights mod loaded, the click plays a sound and a notice and changes
        // nothing.
        if (!LichMenuDk.loaded()) {
            p.method_51469().method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(),
                    net.minecraft.class_3417.field_14731, net.minecraft.class_3419.field_15248, 0.35f, 1.2f);
            say(p, "The Living Armor's Death Knight powers need the Death Knights mod.", 0xC9A6F0);
            return;
        }
        // State and sounds change only when `LichMenuDk.choose` accepts the power. The pitch is
        // 0.7 + 0.15 × power, so power 2 plays at 1.0.
        if (LichMenuDk.choose(p, power)) {
            s.dkAt = now(p);
            s.dkTo = power;
            // The sound's pitch rises with the chosen power.
            p.method_51469().method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(),
                    net.minecraft.class_3417.field_21866, net.minecraft.class_3419.field_15248,
                    0.5f, 0.7f + 0.15f * power);
            say(p, "Living Armor: " + LichMenuPalette.DK_NAME[power]
                    + " (+20% per Living Armor piece while bound, +20% on Her Darkness in your main hand)",
                    0xB9D19A);
        }
    }

    /** Equip the saved look of the current mode, writing its selected slot
     *  into the shared bank before applying it. */
    static int modeLook(net.minecraft.class_3222 p) {
        // Picks the saved look of the mode given by `li.theme` and marks the grimoire dirty
        // whether or not a look is applied.
        int m = LichMenuPalette.mode(score(p, "li.theme"));
        var gs = LichMenuStore.get(p.method_5682());
        var pr = gs.of(p.method_5667());
        net.minecraft.class_2487 kit = pr.looks[m];
        GrimoireState s = OPEN.get(p.method_5667());
        if (s != null) s.dirty = true;
        // Applies a look only if it has a `selected` entry, and then returns 1. Otherwise it runs
        // no command and returns 0.
        if (kit != null && kit.method_10545("selected")) {
            // The order matters: the armour is read, the bank's selected slot is overwritten with
            // the `method_10714` text of `selected`, the bank is saved, and the armour state is
            // stored into `la.state`. Then, only when that state is 0, the equipment is preserved
            // before equipping.
            run(p, "function lich:armor/read");
            run(p, "data modify storage hoarder:work bank.living_armor.selected set value "
                    + kit.method_10562("selected").method_10714());
            run(p, "function hoarder:save");
            run(p, "execute store result score @s la.state run resource get @s lich:armor_state");
            run(p, "execute if score @s la.state matches 0 run function lich:armor/preserve_equipment");
            run(p, "execute if score @s la.state matches 0 run function lich:armor/equip");
            return 1;
        }
        return 0;
    }

    // ---------------------------------------------------------------------
    // Drawing
    // ---------------------------------------------------------------------

    /** Redraw the whole canvas and its hit boxes. */
    static void build(GrimoireState s) {
        // Takes the flags down first, so a `say` or other dirty mark raised while the pages draw
        // survives and triggers another build next tick.
        net.minecraft.class_3222 p = s.owner;
        s.dirty = false;
        s.built = true;

        // Re-reads the script page before drawing, so the drawn page matches `li.page` even after
        // changes that came from outside the grimoire.
        int before = s.page;
        follow(p, s);
        if (s.page != before) turned(p, s, before);

        // A new canvas each build. `actions` is cleared here because the page drawing refills it
        // alongside the hit list.
        LichMenuCanvas c = new LichMenuCanvas();
        s.canvas = c;
        s.actions.clear();
        net.minecraft.class_2487 lm = new net.minecraft.class_2487();
        try {
            // A failing page is logged, and whatever the canvas already holds is still written and
            // shown.
            LichMenuPages.build(p, s, c, lm);
        } catch (RuntimeException e) {
            LOG.warn("Lich grimoire page {} failed", s.page, e);
        }
        c.write(lm);

        // Copies the page, turn, sigil, mode, theme, look, purchase, Death Knight and message
        // state into the same compound as the canvas output.
        lm.method_10569("page", s.page);
        lm.method_10544("openAt", s.openAt);
        lm.method_10544("pageAt", s.pageAt);
        lm.method_10569("prevPage", s.prevPage);
        lm.method_10569("burst", s.burst);
        lm.method_10544("burstAt", s.burstAt);
        lm.method_10544("modeAt", s.modeAt);
        lm.method_10569("modeTo", s.modeTo);
        lm.method_10544("themeAt", s.themeAt);
        lm.method_10544("lookAt", s.lookAt);
        lm.method_10544("buyAt", s.buyAt);
        lm.method_10569("buyNode", s.buyNode);
        lm.method_10544("walkAt", s.walkAt);
        lm.method_10544("dkAt", s.dkAt);
        lm.method_10569("dkTo", s.dkTo);
        lm.method_10582("msg", s.message);
        lm.method_10544("msgAt", s.msgAt);
        lm.method_10569("msgRgb", s.msgRgb);
        // -1 when the page has no sigil.
        lm.method_10569("activeSigil", PAGE_SIGIL[s.page]);
        // The owner travels with the canvas data.
        lm.method_25927("owner", p.method_5667());
        s.shown = lm;

        // The compound is wrapped in a one-element list under the `NBT` key on a fresh stack of
        // the canvas item.
        net.minecraft.class_2499 nbt = new net.minecraft.class_2499();
        nbt.add(lm);
        net.minecraft.class_1799 stack = new net.minecraft.class_1799(item);
        stack.method_7948().method_10566(NBT, nbt);

        // The canvas hangs ahead of the anchor, scaled by the view factor.
        s.menu.page(b -> {
            // The canvas sits 2.47 ahead of the anchor, the same depth `rect` uses. Its scale
            // ratio, 6.1538463 to 3.4615386, is 16:9, and both sides are multiplied by `view`.
            b.item("canvas", stack, 0, 0, 2.47f, 1f)
                    .itemMode("gui").spin(180f)
                    .scale(6.1538463f * s.view, 3.4615386f * s.view, 0.02f)
                    .light(15);
            hitBoxes(s, b);
        });
        // `eyeAt` is reset after the flush, so drift is measured from the position the boxes were
        // just laid out for.
        s.menu.flush();
        s.eyeAt = p.method_33571();
    }

    /** Refresh only the hit boxes; the picture stays as it is. */
    static void boxes(GrimoireState s) {
        // Names the canvas item again without a stack, then lays out new hit boxes for the current
        // position.
        s.menu.page(b -> {
            b.item("canvas");
            hitBoxes(s, b);
        });
        s.menu.flush();
        s.eyeAt = s.owner.method_33571();
    }

    /**
     * Returns the player's offset from the anchor in the menu's frame: x along the menu's
     * `right()` using only its horizontal components, y as the raw vertical difference, and z
     * along the forward axis (-sin yaw, cos yaw). With yaw 0, forward is +z, so an offset of (0,
     * 0, 0.5) gives z = 0.5.
     */
    static double[] eye(GrimoireState s) {
        net.minecraft.class_243 d = s.owner.method_33571().method_1020(s.anchor);
        net.minecraft.class_243 right = s.menu.right();
        double fx = -Math.sin(Math.toRadians(s.yaw));
        double fz = Math.cos(Math.toRadians(s.yaw));
        return new double[] {
            d.field_1352 * right.field_1352 + d.field_1350 * right.field_1350,
            d.field_1351,
            d.field_1352 * fx + d.field_1350 * fz
        };
    }

    /**
     * Hit kind 0 is a square centred on (a, b) with half-width c × 0.72, kind 1 is a rectangle
     * from (a, b) to (c, d), and any other kind is a rotated ellipse. The counter `n` runs across
     * all hits, so every button index is unique within one layout.
     */
    static void hitBoxes(GrimoireState s, WorldMenu b) {
        if (s.canvas == null) return;
        double[] ex = eye(s);
        int n = 0;
        for (LichMenuCanvas.Hit h : s.canvas.hits) {
            if (!h.enabled) continue;
            switch (h.k) {
                case 0 -> {
                    float hw = h.c * 0.72f;
                    rect(b, s, h.id, n++, h.a - hw, h.b - hw, h.a + hw, h.b + hw, h.z, ex);
                }
                case 1 -> rect(b, s, h.id, n++, h.a, h.b, h.c, h.d, h.z, ex);
                default -> {
                    // An ellipse is covered by a rotated 2x3 grid of boxes.
                    double rot = Math.toRadians(h.rot);
                    // The ellipse's c by d extent is split into 2 × 3 cells centred at ±cw/2
                    // across and -ch, 0, +ch down, each rotated by `rot`. Each box covers 92% of
                    // its cell; for example, c = 0.4 and d = 0.6 give 0.2 cells and 0.184 boxes.
                    float cw = h.c / 2f, ch = h.d / 3f;
                    for (int i = 0; i < 2; i++) for (int j = 0; j < 3; j++) {
                        float lx = (i - 0.5f) * cw;
                        float ly = (j - 1) * ch;
                        float x = h.a + (float) (lx * Math.cos(rot) - ly * Math.sin(rot));
                        float y = h.b + (float) (lx * Math.sin(rot) + ly * Math.cos(rot));
                        rect(b, s, h.id, n++, x - cw * 0.46f, y - ch * 0.46f,
                                x + cw * 0.46f, y + ch * 0.46f, h.z, ex);
                    }
                }
            }
        }
    }

    static void rect(WorldMenu b, GrimoireState s, String id, int n,
            float x0, float y0, float x1, float y1, float z, double[] ex) {
        // Converts canvas coordinates to menu units through `LichMenuLayout` and multiplies them
        // by `view`, matching the canvas scale in `build`.
        double mul = s.view;
        double left = LichMenuLayout.bx(x0) * mul, right = LichMenuLayout.bx(x1) * mul;
        double top = LichMenuLayout.by(y0) * mul, bottom = LichMenuLayout.by(y1) * mul;
        double wdt = right - left, hgt = top - bottom;
        // Wide boxes are split into chunks at most 0.24 wide.
        int nx = Math.max(1, (int) Math.ceil(wdt / 0.24 - 1e-4));
        double step = wdt / nx;
        // Depth from the player to the box plane along the forward axis; the plane is 2.47 ahead
        // of the anchor, less the hit's `z`.
        double dz = 2.47f - z - ex[2];
        for (int px = 0; px < nx; px++) {
            double tx = left + step * (px + 0.5), ty = (top + bottom) / 2.0;
            double dx = tx - ex[0], dy = ty - ex[1];
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Boxes beyond HIT_REACH are pulled toward the eye along the line of sight.
            double sc = d > 0.3 ? Math.min(1.0, HIT_REACH / d) : 1.0;
            // Each chunk gets its own button id `h<n>-<px>`, while every chunk reports the same
            // hit id when clicked.
            b.button("h" + n + "-" + px, id,
                    ex[0] + dx * sc, ex[1] + dy * sc, ex[2] + dz * sc,
                    (float) (step * sc), (float) (hgt * sc));
        }
    }

    // Verification hooks ---------------------------------------------------

    public static int pageForTests(net.minecraft.class_3222 p) {
        // -2 means no grimoire is open.
        GrimoireState s = OPEN.get(p.method_5667());
        return s == null ? -2 : s.page;
    }

    public static void clickForTests(net.minecraft.class_3222 p, String id) {
        GrimoireState s = OPEN.get(p.method_5667());
        // Clearing `after` lets scripted back-to-back clicks pass the three-tick throttle.
        if (s != null) { s.after = 0; click(p, s, id, false); }
    }

    public static void sneakClickForTests(net.minecraft.class_3222 p, String id) {
        GrimoireState s = OPEN.get(p.method_5667());
        if (s != null) { s.after = 0; click(p, s, id, true); }
    }

    public static java.util.Map<String, String> actionsForTests(net.minecraft.class_3222 p) {
        GrimoireState s = OPEN.get(p.method_5667());
        // A sorted copy of the current actions, or an empty map when no grimoire is open.
        return s == null ? java.util.Map.of() : new java.util.TreeMap<>(s.actions);
    }

    /**
     * Ids of the enabled hits only, in canvas order.
     */
    public static java.util.List<String> hitsForTests(net.minecraft.class_3222 p) {
        GrimoireState s = OPEN.get(p.method_5667());
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        if (s != null && s.canvas != null) for (LichMenuCanvas.Hit h : s.canvas.hits) {
            if (h.enabled) out.add(h.id);
        }
        return out;
    }

    public static java.util.List<net.minecraft.class_243> boxesForTests(net.minecraft.class_3222 p,
            String id) {
        GrimoireState s = OPEN.get(p.method_5667());
        java.util.ArrayList<net.minecraft.class_243> out = new java.util.ArrayList<>();
        if (s == null) return out;
        // Collects the point `method_1005` gives for the box of each `class_8150` menu entity
        // whose button id equals `id`.
        for (net.minecraft.class_1297 e : s.menu.entities()) {
            if (e instanceof net.minecraft.class_8150) {
                String b = findButton(s, e);
                if (b != null && b.equals(id)) out.add(e.method_5829().method_1005());
            }
        }
        return out;
    }

    private static String findButton(GrimoireState s, net.minecraft.class_1297 e) {
        // The button registry is private; read the button id by reflection.
        try {
            // Reads the private `BUTTONS` map of `WorldMenus`, keyed by entity UUID, and then the
            // `id` field of the entry. Any reflective or runtime failure returns null, so the hook
            // just finds no match.
            var f = WorldMenus.class.getDeclaredField("BUTTONS");
            f.setAccessible(true);
            var map = (Map<UUID, ?>) f.get(null);
            Object b = map.get(e.method_5667());
            if (b == null) return null;
            var fi = b.getClass().getDeclaredField("id");
            fi.setAccessible(true);
            return (String) fi.get(b);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            return null;
        }
    }

    /**
     * Copies of the canvas lists, or empty lists when no canvas exists.
     */
    public static java.util.List<float[]> wordsForTests(net.minecraft.class_3222 p) {
        GrimoireState s = OPEN.get(p.method_5667());
        return s == null || s.canvas == null ? java.util.List.of()
                : java.util.List.copyOf(s.canvas.wordBoxes);
    }

    public static java.util.List<String> warningsForTests(net.minecraft.class_3222 p) {
        GrimoireState s = OPEN.get(p.method_5667());
        return s == null || s.canvas == null ? java.util.List.of()
                : java.util.List.copyOf(s.canvas.warnings);
    }

    public static java.util.List<String> nodesForTests(net.minecraft.class_3222 p) {
        GrimoireState s = OPEN.get(p.method_5667());
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        if (s != null && s.canvas != null) {
            for (LichMenuCanvas.Node n : s.canvas.nodes) {
                // Each node becomes `id|state|title|sub|x,y,r|tx,ty,ts`.
                out.add(n.id + "|" + n.state + "|" + n.title + "|" + n.sub + "|"
                        + n.x + "," + n.y + "," + n.r + "|" + n.tx + "," + n.ty + "," + n.ts);
            }
        }
        return out;
    }

    /**
     * -1 means no grimoire is open.
     */
    public static long openAtForTests(net.minecraft.class_3222 p) {
        GrimoireState s = OPEN.get(p.method_5667());
        return s == null ? -1 : s.openAt;
    }

    public static net.minecraft.class_243 anchorForTests(net.minecraft.class_3222 p) {
        GrimoireState s = OPEN.get(p.method_5667());
        return s == null ? null : s.anchor;
    }

    public static int[] prefsForTests(net.minecraft.class_3222 p) {
        var pr = LichMenuStore.get(p.method_5682()).of(p.method_5667());
        // 17 values: themes 0 to 5, look, armorOff as 0 or 1, presence of looks 0, 4 and 2 in that
        // order, then Death Knight entries 0 to 5.
        return new int[] { pr.theme[0], pr.theme[1], pr.theme[2], pr.theme[3], pr.theme[4],
                pr.theme[5], pr.look, pr.armorOff ? 1 : 0, pr.looks[0] != null ? 1 : 0,
                pr.looks[4] != null ? 1 : 0, pr.looks[2] != null ? 1 : 0,
                pr.dk[0], pr.dk[1], pr.dk[2], pr.dk[3], pr.dk[4], pr.dk[5] };
    }

    public static String dkForTests(net.minecraft.class_3222 p) {
        // Space-separated: loaded flag, selected power, then the bonus array's `Arrays.toString`
        // form.
        return LichMenuDk.loaded() + " "
                + LichMenuDk.selected(p) + " "
                + java.util.Arrays.toString(LichMenuDk.bonusForTests(p));
    }

    public static void dkForceForTests(Boolean on) {
        // Passes the `Boolean`, which may be null, unchanged to `LichMenuDk`.
        LichMenuDk.forceLoadedForTests(on);
    }

    public static void resetPrefsForTests(net.minecraft.class_3222 p) {
        var gs = LichMenuStore.get(p.method_5682());
        // Removes the player's stored preferences, then calls `method_80` on the store.
        gs.players.remove(p.method_5667());
        gs.method_80();
    }

    public static net.minecraft.class_2487 shownForTests(net.minecraft.class_3222 p) {
        GrimoireState s = OPEN.get(p.method_5667());
        // Returns `method_10553` of the last shown compound, or null when there is no grimoire or
        // nothing has been built yet.
        return s == null || s.shown == null ? null : s.shown.method_10553();
    }
}
