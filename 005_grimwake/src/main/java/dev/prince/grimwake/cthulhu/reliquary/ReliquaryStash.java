/*
 * Lets players of the Cthulhu origin browse and move items in their bank through a floating menu
 * tablet drawn in the world. On the first call, initialize registers a single-stack item and the
 * tick and server-stop callbacks. open places a WorldMenu in front of the player, stores an Open
 * state in OPEN under the player's UUID, and wires the menu's click, hover and close callbacks.
 * Button ids go through act to category, paging, deposit, withdraw and export actions, and most of
 * them end in redraw. redraw reloads the rows through load, which reads the bank tag reflectively
 * via work, and ReliquaryPage then rebuilds the page. tick checks each state every 10 ticks and
 * then performs any pending full draw or card-only refresh.
 */
package dev.prince.grimwake.cthulhu.reliquary;

import dev.prince.grimwake.OriginAbilityStorage;
import dev.prince.grimwake.SculkRitualMenus;
import dev.prince.grimwake.cthulhu.CthulhuMenu;
import dev.prince.grimwake.cthulhu.CthulhuOrigin;
import dev.prince.grimwake.worldmenu.MenuClick;
import dev.prince.grimwake.worldmenu.Piece;
import dev.prince.grimwake.worldmenu.WorldMenu;
import dev.prince.grimwake.worldmenu.WorldMenus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1661;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2281;
import net.minecraft.class_2378;
import net.minecraft.class_243;
import net.minecraft.class_2480;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_266;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3708;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ReliquaryStash implements ModInitializer {
    /**
     * Id the item is looked up or registered under in initialize.
     */
    public static final class_2960 ITEM_ID = new class_2960("grimwake_reborn", "eldritch_reliquary");
    static final Logger LOG = LoggerFactory.getLogger("EldritchReliquary");

    /** Rows shown per page. */
    public static final int PER_PAGE = 20;
    /**
     * Category codes for the filter in load. ALL turns filtering off, and the others are matched
     * against each bank row's "category" int tag.
     */
    static final int ALL = 0;
    static final int WEAPONS = 2;
    static final int ARMOR = 7;

    /**
     * Set once by initialize. An item already in the registry under ITEM_ID is reused rather than
     * registered a second time.
     */
    private static class_1792 item;
    /**
     * Keeps the tick and server-stop callbacks from being registered more than once, even though
     * initialize is called on every open.
     */
    private static boolean ticking;

    /**
     * Per-player tablet state. It is changed by open, tick, click and hover callbacks and read by
     * ReliquaryPage when it draws.
     */
    static final class Open {
        final WorldMenu menu;
        /**
         * Dimension at open time. valid closes the tablet once the player's current dimension
         * differs.
         */
        final class_5321<class_1937> realm;
        int category = ALL;
        int page = 0;
        /**
         * Page count for the current filter, never below 1.
         */
        int pages = 1;
        /**
         * Total bank entries across all categories; capacity is raised to at least this in load.
         */
        int used = 0;
        int capacity = 0;
        /**
         * Number of entries matching the category before paging.
         */
        int filtered = 0;
        /** Row under the cursor, or -1 when nothing is hovered. */
        int hover = -1;
        /** Hovered row at the last full draw. */
        int shownHover = -2;
        int theme = 1;
        /**
         * Server tick before which clicks are ignored; click sets it 4 ticks ahead.
         */
        int nextClick = 0;
        /**
         * Server tick at which valid fails. open, each click, and looking at the tablet set it to
         * now plus 1200.
         */
        long expires;
        String message = "";
        boolean busy;
        /** The busy state was started by moving the bag. */
        boolean bagMove;
        /** Used count before a bag move, to report how many stacks landed. */
        int usedBefore;
        /**
         * Set by hovered. tick then rebuilds only the card, unless a full redraw is also pending.
         */
        boolean cardDirty;
        /**
         * Set by tick when the player moves or bank work finishes; the same tick clears it and
         * draws.
         */
        boolean redraw;
        /** Player's eye position at the last draw. */
        class_243 eyeAt;
        /**
         * Only the current page's rows, at most PER_PAGE. Each Row keeps its index into the full
         * bank list.
         */
        final List<OriginAbilityStorage.Row> rows = new ArrayList<>();

        Open(WorldMenu m) {
            this.menu = m;
            realm = m.owner().method_51469().method_27983();
        }
    }

    /**
     * States keyed by player UUID. open caps it at 128 entries, and it is cleared when the server
     * stops.
     */
    private static final Map<UUID, Open> OPEN = new HashMap<>();
    /**
     * Reflective handle cached after the first successful lookup in work.
     */
    private static Method workMethod;

    @Override
    public void onInitialize() {
        // Delegates to the static initialize, so the mod entry point and open share the same
        // one-time setup.
        this.initialize();
    }

    public static void initialize() {
        if (item == null) {
            item = class_7923.field_41178.method_10250(ITEM_ID)
                    ? class_7923.field_41178.method_10223(ITEM_ID)
                    : (class_1792) class_2378.method_10230((class_2378) class_7923.field_41178, ITEM_ID,
                    new class_1792(new class_1792.class_1793().method_7889(1)));
        }
        if (ticking) {
            return;
        }
        // Set before the registrations so that repeated calls return early at the check above.
        ticking = true;
        WorldMenus.init();
        ServerTickEvents.END_SERVER_TICK.register(ReliquaryStash::tick);
        // Drops all states when the server stops, so none refer to players of a stopped server.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> OPEN.clear());
    }

    public static class_1792 item() {
        return item;
    }

    /** Whether the player has the Cthulhu origin active. */
    public static boolean handles(class_3222 p) {
        try {
            return p != null && CthulhuOrigin.active(p);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Reads the player's score in the named scoreboard objective. It returns 0 when the objective
     * does not exist or the player has no score in it.
     */
    private static int score(class_3222 p, String key) {
        class_266 o = p.method_7327().method_1165(key);
        return o != null && p.method_7327().method_1183(p.method_5820(), o)
                ? p.method_7327().method_1180(p.method_5820(), o).method_1126()
                : 0;
    }

    /** True while a bank job or craft is running for the player. */
    static boolean busy(class_3222 p) {
        int job = score(p, "hr.job");
        int craft = score(p, "hr.craft");
        // Busy when hr.job is between 9 and 35 inclusive or hr.craft is 1 or 2.
        return (job >= 9 && job <= 35) || (craft >= 1 && craft <= 2);
    }

    /**
     * Returns true when a tablet is open for the player afterwards. It refuses origins other than
     * Cthulhu, dead players and spectators.
     */
    public static boolean open(class_3222 p) {
        initialize();
        if (!handles(p) || !p.method_5805() || p.method_7325()) {
            return false;
        }
        Open old = OPEN.get(p.method_5667());
        // A tablet that is already showing is refreshed in place instead of being replaced.
        if (old != null && old.menu.isOpen() && WorldMenus.get(p) == old.menu) {
            redraw(old, "");
            return true;
        }
        // A player with running bank work may still open the tablet and watch the result;
        // otherwise the bank must be available.
        if (!busy(p) && !OriginAbilityStorage.available(p)) {
            return false;
        }
        // At most 128 tablets open at once.
        if (OPEN.size() >= 128 && !OPEN.containsKey(p.method_5667())) {
            return false;
        }
        // Runs this command before the new tablet is placed.
        run(p, "function hoarder:ui/close");

        float yaw = p.method_36454();
        // Horizontal facing from yaw only, with pitch ignored. Yaw 0 gives (0, 0, 1) and yaw 90
        // gives (-1, 0, 0), so the anchor lies 2.47 blocks along that direction.
        class_243 forward = new class_243(-Math.sin(Math.toRadians(yaw)), 0.0, Math.cos(Math.toRadians(yaw)));
        // Anchor the tablet just above eye level, in front of the player.
        class_243 anchor = new class_243(p.method_23317(), p.method_23320() + 0.22, p.method_23321())
                .method_1019(forward.method_1021(2.47));
        WorldMenu menu = WorldMenus.openAt(p, anchor, yaw, 5.0);

        Open s = new Open(menu);
        // 60 * 20 = 1200 ticks, which is one minute at 20 ticks per second.
        s.expires = p.method_5682().method_3780() + 60 * 20L;
        // When work is already running, tick reloads and clears busy once the scores leave the
        // busy ranges.
        s.busy = busy(p);
        OPEN.put(p.method_5667(), s);

        // The close callback removes only this exact state, so it cannot remove a newer state that
        // has replaced it under the same UUID.
        menu.hoverGrow(1.0f)
                .onClose(() -> OPEN.remove(p.method_5667(), s))
                .onClick(c -> click(s, c))
                .onHover((who, id) -> hovered(s, id));
        redraw(s, "");
        // The result reflects whether the menu is still open after the first draw.
        return menu.isOpen();
    }

    public static void close(class_3222 p) {
        Open s = OPEN.remove(p.method_5667());
        if (s != null && s.menu.isOpen()) {
            s.menu.closeNow();
        }
    }

    public static boolean isOpen(class_3222 p) {
        Open s = OPEN.get(p.method_5667());
        return s != null && s.menu.isOpen() && WorldMenus.get(p) == s.menu;
    }

    /**
     * Closing conditions: menu closed, player removed, dead or spectating, origin no longer
     * handled, dimension changed, or the expiry tick reached.
     */
    private static boolean valid(Open s) {
        class_3222 p = s.menu.owner();
        return s.menu.isOpen() && !p.method_31481() && p.method_5805() && !p.method_7325()
                && handles(p) && p.method_51469().method_27983() == s.realm
                && p.method_5682().method_3780() < s.expires;
    }

    /** Whether the player faces the tablet from less than 8 blocks away;
     *  looking at it keeps it from expiring. */
    private static boolean lookingAt(class_3222 p, WorldMenu menu) {
        // Vector from the player's eyes to the anchor. Facing means a dot product with the look
        // direction above 0.64, about a 50 degree cone. The d > 0.01 check avoids dividing by a
        // near-zero length.
        class_243 to = menu.anchor().method_1020(p.method_33571());
        double d = to.method_1033();
        return d > 0.01 && d < 8.0
                && p.method_5828(1.0f).method_1026(to.method_1021(1.0 / d)) > 0.64;
    }

    /**
     * Runs at the end of every server tick. The checks run only on ticks divisible by 10, while
     * pending draws are done every tick.
     */
    private static void tick(MinecraftServer server) {
        if (OPEN.isEmpty()) {
            return;
        }
        int now = server.method_3780();
        // Iterates over a copy because closeNow and the close callback remove entries from OPEN
        // during the loop.
        for (Open s : List.copyOf(OPEN.values())) {
            try {
                class_3222 p = s.menu.owner();
                // Skips states whose player belongs to a different server instance.
                if (p.method_5682() != server) {
                    continue;
                }
                if (now % 10 == 0) {
                    if (!valid(s)) {
                        s.menu.closeNow();
                        OPEN.remove(p.method_5667(), s);
                        continue;
                    }
                    if (lookingAt(p, s.menu)) {
                        s.expires = now + 60 * 20L;
                    }
                    if (s.busy && !busy(p)) {
                        // Bank work finished: reload and report the result.
                        s.busy = false;
                        // load overwrites used, so the count from before the bag move is read
                        // first.
                        int before = s.usedBefore;
                        load(s);
                        // For example, usedBefore 12 and used 15 after the reload give "+3 STACKS
                        // SUNK FROM YOUR BAG". A finished job that was not a bag move just clears
                        // the message.
                        s.message = s.bagMove
                                ? (s.used > before
                                ? "+" + (s.used - before) + " STACKS SUNK FROM YOUR BAG"
                                : "NOTHING MORE FITS: YOUR BAG KEEPS THE REST")
                                : "";
                        s.bagMove = false;
                        s.redraw = true;
                    }
                    // The squared distance 0.04 is a 0.2 block eye movement.
                    if (s.eyeAt == null || p.method_33571().method_1025(s.eyeAt) > 0.04) {
                        // The player moved: redraw so the tablet follows.
                        s.redraw = true;
                    }
                }
                // A full draw also rebuilds the card, so a pending card refresh is dropped.
                if (s.redraw) {
                    s.redraw = false;
                    s.cardDirty = false;
                    draw(s);
                } else if (s.cardDirty) {
                    s.cardDirty = false;
                    ReliquaryPage.card(s);
                    s.menu.flush();
                }
            } catch (RuntimeException e) {
                LOG.warn("Eldritch Reliquary failed, closing it", e);
                try {
                    s.menu.closeNow();
                } catch (RuntimeException ignored) {
                }
                OPEN.values().remove(s);
            }
        }
    }

    /** Rebuilds the visible rows from the bank data. Returns false while bank
     *  work is running or the bank can't be read; the rows stay unchanged. */
    static boolean load(Open s) {
        class_3222 p = s.menu.owner();
        if (busy(p)) {
            return false;
        }
        OriginAbilityStorage.View view = OriginAbilityStorage.view(p, s.category, 0);
        if (view == null) {
            return false;
        }
        class_2487 work = work(p);
        if (work == null) {
            return false;
        }
        // Reads the list of compound tags (NBT type 10) under bank.items.
        class_2499 items = work.method_10562("bank").method_10554("items", 10);
        java.util.ArrayList<OriginAbilityStorage.Row> all = new java.util.ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            class_2487 row = items.method_10602(i);
            if (s.category == ALL || row.method_10550("category") == s.category) {
                // Keeps the entry's index in the unfiltered list together with a copy of its tag.
                all.add(new OriginAbilityStorage.Row(i, row.method_10553()));
            }
        }
        s.used = items.size();
        // Capacity never shows below the stored count, even when the view reports less.
        s.capacity = Math.max(view.capacity(), s.used);
        s.pages = Math.max(1, (all.size() + PER_PAGE - 1) / PER_PAGE);
        s.page = Math.max(0, Math.min(s.page, s.pages - 1));
        s.rows.clear();
        s.rows.addAll(all.subList(s.page * PER_PAGE, Math.min(all.size(), s.page * PER_PAGE + PER_PAGE)));
        s.filtered = all.size();
        return true;
    }

    /** Reads the bank data through OriginAbilityStorage.exportBridgeWork,
     *  looked up by reflection; null when that fails. */
    static class_2487 work(class_3222 p) {
        try {
            if (workMethod == null) {
                workMethod = OriginAbilityStorage.class.getMethod("exportBridgeWork", class_3222.class);
            }
            // Static method, so the receiver is null.
            return (class_2487) workMethod.invoke(null, p);
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOG.warn("Eldritch Reliquary cannot read the bank", e);
            return null;
        }
    }

    /**
     * A null message keeps the previous text, while "" clears it.
     */
    static void redraw(Open s, String message) {
        if (message != null) {
            s.message = message;
        }
        // The result of load is ignored, so while bank work runs or the bank can't be read the
        // previous rows are drawn again.
        load(s);
        draw(s);
    }

    private static void draw(Open s) {
        class_3222 p = s.menu.owner();
        s.theme = CthulhuMenu.theme(p);
        // Remember the eye position so the tick can tell when the player moved.
        s.eyeAt = p.method_33571();
        // Clears hover when the reloaded page has fewer rows than the hovered index.
        if (s.hover >= s.rows.size()) {
            s.hover = -1;
        }
        s.menu.page(m -> ReliquaryPage.build(s, m));
        s.menu.flush();
        s.shownHover = s.hover;
    }

    /**
     * Accepts only ids of the form "row:N" with N inside the current page. A malformed number, an
     * out-of-range index or an unchanged hover leaves the state as it is.
     */
    private static void hovered(Open s, String id) {
        if (id == null || !id.startsWith("row:")) {
            return;
        }
        try {
            int i = Integer.parseInt(id.substring(4));
            if (i != s.hover && i >= 0 && i < s.rows.size()) {
                s.hover = i;
                s.cardDirty = true;
            }
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Ignores clicks from anyone but the owner and clicks on a state that OPEN no longer holds. An
     * invalid state closes the tablet, and clicks closer than 4 ticks apart are dropped.
     */
    private static void click(Open s, MenuClick click) {
        class_3222 p = click.player();
        if (p != s.menu.owner() || OPEN.get(p.method_5667()) != s) {
            return;
        }
        if (!valid(s)) {
            close(p);
            return;
        }
        int now = p.method_5682().method_3780();
        if (now < s.nextClick) {
            return;
        }
        s.nextClick = now + 4;
        s.expires = now + 60 * 20L;
        act(s, click.button());
    }

    /**
     * Dispatches a button id. clickForTests calls it directly, skipping the owner, validity,
     * throttle and expiry handling done in click.
     */
    static void act(Open s, String id) {
        class_3222 p = s.menu.owner();
        switch (id) {
            case "close" -> {
                close(p);
                return;
            }
            case "menu" -> {
                close(p);
                SculkRitualMenus.open(p);
                return;
            }
            case "theme" -> {
                redraw(s, CthulhuMenu.cycleTheme(p).toUpperCase(Locale.ROOT));
                return;
            }
            default -> {
                // Bank actions wait until running bank work is done.
                if (s.busy || busy(p)) {
                    // Marking busy makes tick reload and clear the message state once the work
                    // ends.
                    s.busy = true;
                    redraw(s, "THE TIDE IS STILL CARRYING YOUR BAG IN...");
                    return;
                }
                switch (id) {
                    case "cat:all" -> {
                        s.category = ALL;
                        s.page = 0;
                        s.hover = -1;
                        redraw(s, "");
                    }
                    case "cat:weapons" -> {
                        s.category = WEAPONS;
                        s.page = 0;
                        s.hover = -1;
                        redraw(s, "");
                    }
                    case "cat:armor" -> {
                        s.category = ARMOR;
                        s.page = 0;
                        s.hover = -1;
                        redraw(s, "");
                    }
                    case "prev" -> {
                        // Out-of-range paging leaves the page unchanged but still redraws.
                        if (s.page > 0) {
                            s.page--;
                            s.hover = -1;
                        }
                        redraw(s, "");
                    }
                    case "next" -> {
                        if (s.page + 1 < s.pages) {
                            s.page++;
                            s.hover = -1;
                        }
                        redraw(s, "");
                    }
                    case "store-held" -> storeHeld(s);
                    case "store-bag" -> storeBag(s);
                    case "export" -> {
                        // before comes from the last load. After the export and a reload, the drop
                        // in used is the number of stacks reported, and only r == 1 counts as
                        // success.
                        int before = s.used;
                        int r = OriginAbilityStorage.export(p, s.category);
                        load(s);
                        redraw(s, r == 1
                                ? "EXPORTED " + (before - s.used) + " STACKS INTO A REAL CHEST"
                                : (carriesContainer(p)
                                ? "EXPORT REFUSED, NOTHING MOVED: THE CHAT SAYS WHY"
                                : "CARRY AN EMPTY CHEST, BARREL OR SHULKER BOX TO EXPORT"));
                    }
                    default -> {
                        if (id.startsWith("pearl:")) {
                            try {
                                // "pearl:N" jumps straight to page N; an out-of-range or malformed
                                // N keeps the page but still redraws.
                                int n = Integer.parseInt(id.substring(6));
                                if (n >= 0 && n < s.pages) {
                                    s.page = n;
                                    s.hover = -1;
                                }
                            } catch (NumberFormatException ignored) {
                            }
                            redraw(s, "");
                        } else if (id.startsWith("row:")) {
                            withdraw(s, id);
                        }
                    }
                }
            }
        }
    }

    private static String name(class_1799 stack) {
        String n = stack.method_7964().getString();
        return n.toUpperCase(Locale.ROOT);
    }

    private static void storeHeld(Open s) {
        class_3222 p = s.menu.owner();
        // The hand stack is copied before the deposit, which changes it.
        class_1799 held = p.method_6047().method_7972();
        String r = OriginAbilityStorage.depositHand(p);
        class_1799 now = p.method_6047();
        // Stacks moved from the hand. For example, with 64 held: 10 of the same stack left gives
        // 54, an empty hand gives 64, and a different non-empty stack gives 0.
        int moved = held.method_7960()
                ? 0
                : held.method_7947() - (!class_1799.method_31577(held, now) && !now.method_7960()
                ? held.method_7947() : now.method_7947());
        load(s);
        redraw(s, moved > 0
                ? "+" + moved + " " + name(held) + " SUNK INTO THE RELIQUARY"
                : (held.method_7960()
                ? "HOLD THE STACK YOU WANT TO SINK"
                : (s.used >= s.capacity ? "NOTHING MOVED: EVERY NICHE IS FULL" : upper(r))));
    }

    private static void storeBag(Open s) {
        class_3222 p = s.menu.owner();
        // Reloads first so usedBefore matches the bank just before the deposit.
        load(s);
        s.usedBefore = s.used;
        String r = OriginAbilityStorage.depositInventory(p);
        // Busy after the deposit means the move runs as bank work; tick later reports the
        // difference from usedBefore.
        if (busy(p)) {
            s.busy = true;
            s.bagMove = true;
            redraw(s, "THE TIDE CARRIES YOUR BAG IN...");
        } else {
            redraw(s, upper(r));
        }
    }

    /**
     * Takes the id "row:N" as an index into the current page's rows. The stack and its name are
     * built before the withdraw changes the bank, and success is judged by a reply starting with
     * "Withdrew".
     */
    private static void withdraw(Open s, String id) {
        int i;
        try {
            i = Integer.parseInt(id.substring(4));
        } catch (NumberFormatException e) {
            return;
        }
        if (i < 0 || i >= s.rows.size()) {
            return;
        }
        OriginAbilityStorage.Row row = s.rows.get(i);
        class_1799 stack = ReliquaryPage.stackOf(row);
        String r = OriginAbilityStorage.withdraw(s.menu.owner(), row);
        boolean ok = r != null && r.startsWith("Withdrew");
        s.hover = -1;
        redraw(s, ok
                ? "-" + ReliquaryPage.countOf(row, stack) + " " + name(stack) + " RAISED INTO YOUR BAG"
                : upper(r));
    }

    /**
     * True when any inventory stack is a block item of one of the three block classes checked,
     * with no BlockEntityTag. Only the choice of export refusal message depends on it.
     */
    private static boolean carriesContainer(class_3222 p) {
        class_1661 inv = p.method_31548();
        for (int i = 0; i < inv.method_5439(); i++) {
            class_1799 st = inv.method_5438(i);
            if (st.method_7960() || !(st.method_7909() instanceof class_1747 b)) {
                continue;
            }
            class_2248 bl = b.method_7711();
            boolean container = (bl instanceof class_2281 || bl instanceof class_3708 || bl instanceof class_2480)
                    && (st.method_7969() == null || !st.method_7969().method_10545("BlockEntityTag"));
            if (container) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null reply becomes "".
     */
    static String upper(String s) {
        return s == null ? "" : s.toUpperCase(Locale.ROOT);
    }

    /** Runs a command as the player at permission level 4, without output. */
    static int run(class_3222 p, String command) {
        // Returns the dispatcher's result for the command.
        return p.method_5682().method_3734().method_44252(p.method_5671().method_9206(4).method_9217(), command);
    }

    // ---- test surface ---------------------------------------------------

    private static Open state(class_3222 p) {
        return OPEN.get(p.method_5667());
    }

    /**
     * Acts as the owner without a real click, so tests skip the throttle and validity checks.
     */
    public static void clickForTests(class_3222 p, String id) {
        Open s = state(p);
        if (s != null) {
            act(s, id);
        }
    }

    /**
     * Sets hover and draws the card at once instead of waiting for the next tick.
     */
    public static void hoverForTests(class_3222 p, int row) {
        Open s = state(p);
        if (s != null) {
            hovered(s, "row:" + row);
            s.cardDirty = false;
            ReliquaryPage.card(s);
            s.menu.flush();
        }
    }

    /**
     * The numeric test getters return -1 when the player has no tablet.
     */
    public static int pageForTests(class_3222 p) {
        Open s = state(p);
        return s == null ? -1 : s.page;
    }

    public static int pagesForTests(class_3222 p) {
        Open s = state(p);
        return s == null ? -1 : s.pages;
    }

    public static int categoryForTests(class_3222 p) {
        Open s = state(p);
        return s == null ? -1 : s.category;
    }

    public static int rowsForTests(class_3222 p) {
        Open s = state(p);
        return s == null ? -1 : s.rows.size();
    }

    public static int usedForTests(class_3222 p) {
        Open s = state(p);
        return s == null ? -1 : s.used;
    }

    public static int capacityForTests(class_3222 p) {
        Open s = state(p);
        return s == null ? -1 : s.capacity;
    }

    public static boolean busyForTests(class_3222 p) {
        Open s = state(p);
        return s != null && s.busy;
    }

    public static String messageForTests(class_3222 p) {
        Open s = state(p);
        return s == null ? "" : s.message;
    }

    public static class_2487 rowForTests(class_3222 p, int i) {
        Open s = state(p);
        // Returns a copy, so tests can't change the stored row.
        return s == null || i < 0 || i >= s.rows.size() ? null : s.rows.get(i).data().method_10553();
    }

    public static WorldMenu menuForTests(class_3222 p) {
        Open s = state(p);
        return s == null ? null : s.menu;
    }

    /** Position and frame rotation of the tablet face, for straightness tests. */
    public static String framePoseForTests(class_3222 p) {
        // Returns "closed" or "no tablet" instead of a pose when either is missing.
        Open s = state(p);
        if (s == null) {
            return "closed";
        }
        Piece pc = s.menu.piece("rq-tablet");
        if (pc == null || pc.entity() == null) {
            return "no tablet";
        }
        class_1297 e = pc.entity();
        class_2487 n = e.method_5647(new class_2487());
        return String.format(Locale.ROOT, "%.4f %.4f %.4f yaw %.3f pitch %.3f %s",
                e.method_23317(), e.method_23318(), e.method_23321(),
                e.method_36454(), e.method_36455(), n.method_10580("transformation"));
    }

    /**
     * Maps index i to column i % 5 and row i / 5 of the page grid; for example, i = 7 uses COL[2]
     * and ROW[1].
     */
    public static class_243 nicheForTests(class_3222 p, int i) {
        Open s = state(p);
        return s == null ? null : s.menu.world(ReliquaryPage.mx(ReliquaryPage.COL[i % 5]),
                ReliquaryPage.my(ReliquaryPage.ROW[i / 5]), 0.19);
    }
}
