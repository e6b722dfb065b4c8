package dev.prince.grimwake.cthulhu.reliquary;

import dev.prince.grimwake.OriginAbilityStorage;
import dev.prince.grimwake.worldmenu.WorldMenu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2378;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_274;
import net.minecraft.class_2960;
import net.minecraft.class_2995;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * THE LEVIATHAN SHIP: the stash page of the Eldritch Leviathan. It shows the bank as a ledger of
 * gunports, fifteen to a page, with a sort chip (STASH ORDER / NAME A-Z / NAME Z-A / MOST / KIND),
 * a letter rail (ALL, A-Z and #), FIND by held item or by the first word of a book and quill,
 * STOW HELD, withdrawal by row, and page pearls.
 */
public final class LeviathanShip implements ModInitializer
{
    public static final class_2960 ITEM_ID = new class_2960("grimwake_reborn", "eldritch_leviathan");

    static final Logger LOG = LoggerFactory.getLogger("EldritchLeviathan");
    /** Gunports per page: three rows of five. */
    public static final int PER_PAGE = 15;
    /** Shown by the sort chip; the index is what gets saved. */
    static final String[] SORTS =
            { "STASH ORDER", "NAME A-Z", "NAME Z-A", "MOST", "KIND" };
    /** The letter rail: ALL, A through Z, then #. */
    static final int LETTERS = 28;
    /** Scoreboard objective that keeps each player's sort. */
    static final String SORT_OBJECTIVE = "gw.shipsort";

    private static class_1792 item;
    /** Set once the tick listener is registered, so it is registered only once. */
    private static boolean ticking;
    /** Shift state for the next act(); read and cleared there. */
    static boolean sneak;
    /** Hook call counters, reported by hooksForTests(). */
    static int builds;
    static int cards;
    static int loads;
    static int acts;

    /** Records whether the next click is a sneaking one. */
    public static void sneakNext(boolean sneaking) { sneak = sneaking; }

    /** Per-open state kept beside each ReliquaryStash.Open. */
    static final class Extra
    {
        /** A random identity for this open. */
        final long id = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
        /** World time this open started. */
        long openAt = -1;
        /** Last page turn, letter pull, sort twist, filter or category change. */
        long pageAt = -1;
        /** Last successful STOW HELD. */
        long storeAt = -1;
        /** Last successful withdrawal. */
        long slamAt = -1;
        /** The landed highlight lasts until this time; -1 when off. */
        long landedUntil = -1;
        /** Position on the page of the row that landed, or -1. */
        int landed = -1;
        /** Bank row index of the stack that landed. */
        int landedRow = -1;
        /** Which port the last withdrawal came from. */
        int slamPort = -1;
        /** 0 all, 1-26 A-Z, 27 anything else. */
        int letter = 0;
        /** FIND: narrows the ledger to this item id … */
        String findItem = "";
        /** … or to names containing this lowercased word. */
        String findText = "";
        /** Label shown for the active FIND. */
        String findLabel = "";

        /** A FIND is on, by item or by word. */
        boolean finding()
        {
            return !this.findItem.isEmpty() || !this.findText.isEmpty();
        }

        /** The stack just stowed, until the next load finds where it landed. */
        class_1799 stored;
        int storedCount;
    }

    /**
     * Keyed by the Open itself; an entry goes once its Open is no longer reachable. WeakHashMap is
     * not thread-safe, so every access locks the map.
     */
    private static final Map<Object, Extra> EXTRA = new WeakHashMap<>();
    /** Number of opens given fresh state. */
    static int opensStarted;

    @Override
    public void onInitialize()
    {
        initialize();
    }

    public static void initialize()
    {
        // If the id is already registered, that entry is reused instead of registering a second
        // one.
        if (item == null)
        {
            item = class_7923.field_41178.method_10250(ITEM_ID)
                    ? class_7923.field_41178.method_10223(ITEM_ID)
                    : class_2378.method_10230(class_7923.field_41178, ITEM_ID,
                            new class_1792(new class_1792.class_1793().method_7889(1)));
        }

        // Guards ReliquaryStash setup and the tick listener, so repeated initialize calls add
        // neither twice.
        if (ticking) { return; }
        ticking = true;
        ReliquaryStash.initialize();
        ServerTickEvents.END_SERVER_TICK.register(LeviathanShip::tick);
    }

    public static class_1792 item()
    {
        return item;
    }

    // =====================================================================================
    // THE HOOKS
    // =====================================================================================

    /** The state for this open, made on first use. */
    static Extra ex(ReliquaryStash.Open s)
    {
        synchronized (EXTRA)
        {
            return EXTRA.computeIfAbsent(s, k ->
            {
                Extra x = new Extra();
                // openAt is the world time of first use, not of the moment the menu opened.
                x.openAt = s.menu.owner().method_51469().method_8510();
                opensStarted++;
                return x;
            });
        }
    }

    /** World time of the owner's world. */
    static long now(ReliquaryStash.Open s)
    {
        return s.menu.owner().method_51469().method_8510();
    }

    public static boolean build(Object data, WorldMenu menu)
    {
        // False means the data is not ours. True means handled, even when the layout threw; the
        // error is only logged.
        if (!(data instanceof ReliquaryStash.Open s)) { return false; }
        builds++;
        try
        {
            LeviathanPage.build(s, menu, ex(s));
        }
        catch (RuntimeException e)
        {
            LOG.error("THE LEVIATHAN could not lay out its page", e);
        }
        return true;
    }

    public static boolean card(Object data)
    {
        if (!(data instanceof ReliquaryStash.Open s)) { return false; }
        cards++;
        try
        {
            LeviathanPage.card(s, s.menu, ex(s));
            // Record the hover the card now shows.
            s.shownHover = s.hover;
        }
        catch (RuntimeException e)
        {
            LOG.error("THE LEVIATHAN could not write its card", e);
        }
        return true;
    }

    // =====================================================================================
    // PAYLOAD
    // =====================================================================================

    /**
     * The ledger, read from the bank and frozen into the Open. WITHDRAW still re-reads by row.
     *
     * @return null when the data is not a Leviathan page, false while busy or when the bank
     *         cannot be read, true when filled.
     */
    public static java.lang.Boolean load(Object data)
    {
        // Three results: null means the data is not ours, false means try again later, true means
        // the ledger is filled.
        if (!(data instanceof ReliquaryStash.Open s)) { return null; }
        loads++;
        class_3222 p = s.menu.owner();
        if (ReliquaryStash.busy(p)) { return false; }
        OriginAbilityStorage.View view = OriginAbilityStorage.view(p, s.category, 0);
        if (view == null) { return false; }
        class_2487 work = ReliquaryStash.work(p);
        if (work == null) { return false; }
        Extra x = ex(s);
        // A missing bank or list reads as empty, so the ledger shows no rows.
        class_2499 items = work.method_10562("bank").method_10554("items", 10);

        List<Entry> all = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
        {
            class_2487 row = items.method_10602(i);
            int cat = row.method_10550("category");
            // Category 0 shows every row.
            if (s.category != 0 && cat != s.category) { continue; }
            class_1799 stack;
            try                                    { stack = class_1799.method_7915(row.method_10562("item")); }
            catch (RuntimeException bad)           { stack = class_1799.field_8037; } // An unreadable stack still keeps its row.
            // The row keeps its index in the whole bank list, not its place in the sorted or
            // filtered ledger.
            Entry e = new Entry(new OriginAbilityStorage.Row(i, row.method_10553()), stack,
                    stack.method_7960() ? "UNKNOWN ITEM" : stack.method_7964().getString(),
                    class_7923.field_41178.method_10221(stack.method_7909()).toString(), cat);
            if (!matches(e, x)) { continue; }
            all.add(e);
        }
        // Sorting happens after filtering, so it only covers entries that passed matches().
        all.sort(order(sort(p)));

        s.used = items.size();
        // Capacity is never below the rows actually used, so an overfilled bank still gets pages
        // for every row.
        s.capacity = Math.max(view.capacity(), s.used);
        // A narrowed ledger counts only its own pages; otherwise the pages cover the whole capacity.
        boolean narrowed = narrowed(s, x);
        int dataPages = Math.max(1, (all.size() + PER_PAGE - 1) / PER_PAGE);
        // Example: 10 matching rows, capacity 40, nothing narrowed: max(1, 3) = 3 pages, so empty
        // gunports still get pages. Narrowed, the same 10 give 1 page. Zero rows still give one
        // page.
        s.pages = narrowed ? dataPages : Math.max(dataPages, (s.capacity + PER_PAGE - 1) / PER_PAGE);

        // After a stow, jump to the page where the stored stack now sits.
        if (x.stored != null)
        {
            x.landedRow = -1;
            for (int i = 0; i < all.size(); i++)
            {
                // The first match in sorted order wins, which may be an older stack of the same
                // kind. If the filter hides the stowed stack, the page stays put and nothing
                // lands. Either way stored is used by one load only.
                if (class_1799.method_31577(all.get(i).stack, x.stored))
                {
                    s.page = i / PER_PAGE;
                    x.landedRow = all.get(i).row.index();
                    break;
                }
            }
            x.stored = null;
        }

        // Clamps a page left stale by a shrunken ledger. pages is never below 1, so the result is
        // at least 0.
        s.page = Math.max(0, Math.min(s.page, s.pages - 1));
        s.rows.clear();
        // Example: page 2 takes sorted entries 30 to 44, or fewer on the last page.
        for (int i = s.page * PER_PAGE; i < Math.min(all.size(), s.page * PER_PAGE + PER_PAGE); i++)
        {
            s.rows.add(all.get(i).row);
        }
        // Total matches across every page, not just this page.
        s.filtered = all.size();

        // Light the landed row while the highlight lasts and the row is on this page.
        x.landed = -1;
        // landed is a position on the current page and is rebuilt on every load, so it goes dark
        // when the row pages away.
        if (x.landedUntil > now(s) && x.landedRow >= 0)
        {
            for (int k = 0; k < s.rows.size(); k++)
            {
                if (s.rows.get(k).index() == x.landedRow)
                {
                    x.landed = k;
                    break;
                }
            }
        }
        return true;
    }

    /** A category, FIND or letter narrows the ledger. */
    static boolean narrowed(ReliquaryStash.Open s, Extra x)
    {
        return s.category != 0 || x.finding() || x.letter != 0;
    }

    /** One ledger line, rebuilt from the bank on every load. */
    record Entry(OriginAbilityStorage.Row row, class_1799 stack, String name, String id, int category) {}

    static boolean matches(Entry e, Extra x)
    {
        if (x.letter > 0)
        {
            char c = e.name.isEmpty() ? ' ' : Character.toUpperCase(e.name.charAt(0));
            boolean letter = c >= 'A' && c <= 'Z';
            // Letter 27 (#) keeps every name not starting with A to Z, including empty names and
            // accented first letters.
            if (x.letter <= 26 ? c != ('A' + x.letter - 1) : letter) { return false; }
        }
        if (!x.findItem.isEmpty() && !x.findItem.equals(e.id)) { return false; }
        // A word matches the name, or the id with spaces read as underscores.
        if (!x.findText.isEmpty() && !e.name.toLowerCase(Locale.ROOT).contains(x.findText)
                && !e.id.contains(x.findText.replace(' ', '_'))) { return false; }
        return true;
    }

    /**
     * The five orders. Keys that tie fall to the bank's own row, so the order is stable.
     */
    static Comparator<Entry> order(int sort)
    {
        // Every order ends on the bank row index, so equal keys keep bank order.
        Comparator<Entry> index = Comparator.comparingInt(e -> e.row.index());
        Comparator<Entry> name = Comparator.<Entry, String>comparing(e -> e.name.toLowerCase(Locale.ROOT))
                .thenComparing(index);
        return switch (sort)
        {
            case 1 -> name;
            case 2 -> Comparator.<Entry, String>comparing(e -> e.name.toLowerCase(Locale.ROOT)).reversed()
                    .thenComparing(index);
            // Most first, then name, then bank row.
            case 3 -> Comparator.<Entry>comparingInt(e -> -count(e)).thenComparing(name);
            // Category 0 sorts after every real category, as if it were 99.
            case 4 -> Comparator.<Entry>comparingInt(e -> e.category == 0 ? 99 : e.category)
                    .thenComparing(name);
            // Covers sort 0 and any index out of range.
            default -> index;
        };
    }

    static int count(Entry e)
    {
        class_2487 d = e.row.data();
        // Prefers a "count" key in the row, then "Count", and falls back to the stack's own count.
        return d.method_10545("count") ? d.method_10550("count") : d.method_10545("Count") ? d.method_10550("Count")
                : e.stack.method_7947();
    }

    // =====================================================================================
    // ACT
    // =====================================================================================

    public static boolean act(Object data, String id)
    {
        if (!(data instanceof ReliquaryStash.Open s)) { return false; }
        boolean sn = sneak;
        // Sneak is one-shot: it is cleared here even when the id is handed back to the caller.
        sneak = false;
        acts++;

        // These controls are left to the caller.
        switch (id)
        {
            // These return before the busy check, so they still work while the bag is being
            // carried in.
            case "close", "menu", "theme", "store-bag", "export":
                return false;
            default:
                break;
        }

        class_3222 p = s.menu.owner();
        Extra x = ex(s);
        long now = now(s);
        if (s.busy || ReliquaryStash.busy(p))
        {
            // Once busy is seen, it stays set on this Open; nothing in this class clears it.
            s.busy = true;
            ReliquaryStash.redraw(s, "THE TIDE IS STILL CARRYING YOUR BAG IN...");
            return true;
        }

        int before = s.page;
        switch (id)
        {
            case "cat:all"     -> category(s, x, 0);
            case "cat:weapons" -> category(s, x, 2);
            case "cat:armor"   -> category(s, x, 7);

            case "prev" ->
            {
                // At page zero nothing moves and pageAt is left alone.
                if (s.page > 0) { s.page--; s.hover = -1; }
                turned(s, x, before);
                ReliquaryStash.redraw(s, "");
            }
            case "next" ->
            {
                if (s.page + 1 < s.pages) { s.page++; s.hover = -1; }
                turned(s, x, before);
                ReliquaryStash.redraw(s, "");
            }
            case "store-held"    -> storeHeld(s, x, p);
            case "find"          ->
            {
                // Set or cleared, a filter change starts again at page zero.
                String msg = find(p, x, s.category);
                // Set or cleared, a FIND starts again at page zero.
                s.page = 0;
                s.hover = -1;
                x.pageAt = now;
                // Loads now only to count the matches. If the load fails, the message from find()
                // stands.
                if (x.finding() && ReliquaryStash.load(s))
                {
                    msg = "FINDING \"" + x.findLabel + "\": " + s.filtered
                            + (s.filtered == 1 ? " STACK" : " STACKS") + " IN THE HOLD";
                }
                ReliquaryStash.redraw(s, msg);
            }
            // The letter rail wraps around; sneaking resets it to ALL.
            case "letter-next", "letter-prev" ->
            {
                // The rail wraps: from ALL, stepping back gives # (27); from #, stepping forward
                // gives ALL.
                x.letter = sn ? 0 : Math.floorMod(x.letter + (id.endsWith("next") ? 1 : -1), LETTERS);
                s.page = 0;
                s.hover = -1;
                x.pageAt = now;
                ReliquaryStash.redraw(s, x.letter == 0 ? "LETTER: ALL"
                        : "LETTER: " + letterName(x.letter));
            }
            case "letter"        -> { x.letter = 0; s.page = 0; s.hover = -1; x.pageAt = now;
                                      ReliquaryStash.redraw(s, "LETTER: ALL"); }
            case "sort"          ->
            {
                // Sneaking steps back; from 0 it wraps to 4 (KIND).
                int n = Math.floorMod(sort(p) + (sn ? -1 : 1), SORTS.length);
                setSort(p, n);
                s.page = 0;
                s.hover = -1;
                x.pageAt = now;
                ReliquaryStash.redraw(s, "SORT: " + SORTS[n]);
            }
            default ->
            {
                if (id.startsWith("pearl:"))
                {
                    try
                    {
                        // Skips "pearl:" (6 characters). A bad or out-of-range number leaves the
                        // page unchanged but still redraws.
                        int n = Integer.parseInt(id.substring(6));
                        if (n >= 0 && n < s.pages) { s.page = n; s.hover = -1; }
                    }
                    catch (NumberFormatException ignored) {}
                    turned(s, x, before);
                    ReliquaryStash.redraw(s, "");
                }
                else if (id.startsWith("row:"))        { withdraw(s, x, id); }
                else                                   { return false; }
            }
        }
        return true;
    }

    /** A chip picked its lane; a changed lane reads from page one. */
    private static void category(ReliquaryStash.Open s, Extra x, int c)
    {
        s.category = c;
        s.page = 0;
        s.hover = -1;
        x.pageAt = now(s);
        ReliquaryStash.redraw(s, "");
    }

    private static void turned(ReliquaryStash.Open s, Extra x, int before)
    {
        if (s.page != before) { x.pageAt = now(s); }
    }

    static String letterName(int l)
    {
        return l <= 0 ? "ALL" : l <= 26 ? String.valueOf((char) ('A' + l - 1)) : "#";
    }
    private static String name(class_1799 stack) { return stack.method_7964().getString().toUpperCase(Locale.ROOT); }

    private static void storeHeld(ReliquaryStash.Open s, Extra x, class_3222 p)
    {
        // Copied before the deposit, so the count before the deposit is kept for comparison.
        class_1799 held = p.method_6047().method_7972();
        x.stored = null;
        x.landed = -1;
        String r = OriginAbilityStorage.depositHand(p);
        class_1799 now = p.method_6047();
        // What left the hand: nothing if a different stack is now held, otherwise the drop in count.
        int moved = held.method_7960() ? 0 : held.method_7947()
                - (!class_1799.method_31577(held, now) && !now.method_7960() ? held.method_7947() : now.method_7947());
        if (moved > 0)
        {
            x.stored = held.method_7972();
            x.storeAt = now(s);
            // The landed highlight lasts 40 world-time ticks from the stow.
            x.landedUntil = x.storeAt + 40;
        }
        else { x.landedUntil = -1; }
        // This load uses x.stored to jump to the landing page, and it refreshes used and capacity
        // for the full check below.
        ReliquaryStash.load(s);
        // Read after the reload, so the full check uses the current used and capacity.
        boolean full = s.used >= s.capacity;
        ReliquaryStash.redraw(s, moved > 0 ? "+" + moved + " " + name(held) + " TAKEN ABOARD"
                : held.method_7960() ? "HOLD THE STACK YOU WANT TO STOW"
                : full ? "NOTHING MOVED: EVERY GUNPORT IS FULL"
                : ReliquaryStash.upper(r));
    }

    private static void withdraw(ReliquaryStash.Open s, Extra x, String id)
    {
        int i;
        // Skips "row:" (4 characters); text that does not parse does nothing.
        try { i = Integer.parseInt(id.substring(4)); }
        catch (NumberFormatException e) { return; }
        // The index is a position on the page shown at the last load, not a bank index.
        if (i < 0 || i >= s.rows.size()) { return; }

        OriginAbilityStorage.Row row = s.rows.get(i);
        // The stack is read before the withdrawal, so the message can still name it afterwards.
        class_1799 stack = ReliquaryPage.stackOf(row);
        String r = OriginAbilityStorage.withdraw(s.menu.owner(), row);
        // Success is recognised only by the "Withdrew" prefix of the returned message; if that
        // wording changes, every withdrawal reads as a failure.
        boolean ok = r != null && r.startsWith("Withdrew");
        s.hover = -1;
        // slamPort is the position on the page, not the bank row.
        if (ok) { x.slamAt = now(s); x.slamPort = i; }
        ReliquaryStash.redraw(s, ok
                ? "-" + ReliquaryPage.countOf(row, stack) + " " + name(stack) + " RAISED INTO YOUR BAG" : ReliquaryStash.upper(r));
    }

    /**
     * FIND toggles: it clears an active filter, or filters by the first word on page one of a held
     * book and quill, or else by the held item's id.
     */
    static String find(class_3222 p, Extra x, int category)
    {
        // FIND toggles: when a filter is on, any press clears it, whatever is held.
        if (x.finding())
        {
            x.findItem = "";
            x.findText = "";
            x.findLabel = "";
            return "FIND CLEARED: EVERY STACK SHOWS AGAIN";
        }
        class_1799 held = p.method_6047();
        if (held.method_7960()) { return "HOLD AN ITEM TO FIND IT, OR A BOOK AND QUILL WITH A WORD ON PAGE 1"; }

        if (held.method_31574(class_1802.field_8674))
        {
            String w = firstWord(held);
            // A book and quill with no word falls through to finding the book's own item id.
            if (!w.isEmpty())
            {
                x.findText = w.toLowerCase(Locale.ROOT);
                x.findLabel = w.toUpperCase(Locale.ROOT);
                return "FINDING \"" + x.findLabel + "\"";
            }
        }
        x.findItem = class_7923.field_41178.method_10221(held.method_7909()).toString();
        // The label uses the item's own name, not a custom name on the held stack.
        x.findLabel = held.method_7909().method_7848().getString().toUpperCase(Locale.ROOT);
        return "FINDING \"" + x.findLabel + "\"";
    }

    static String firstWord(class_1799 book)
    {
        class_2487 n = book.method_7969();
        if (n == null) { return ""; }
        class_2499 pages = n.method_10554("pages", 8);
        if (pages.isEmpty()) { return ""; }
        String t = pages.method_10608(0).strip();
        if (t.isEmpty()) { return ""; }
        String w = t.split("\\s+")[0];
        // A word is cut to at most 24 characters.
        return w.length() > 24 ? w.substring(0, 24) : w;
    }

    // =====================================================================================
    // THE SORT SAVE: a scoreboard score per player ("gw.shipsort")
    // =====================================================================================

    /** The saved sort, 0 when none is kept or the scoreboard cannot be read. */
    static int sort(class_3222 p)
    {
        try
        {
            class_2995 sb = p.method_5682().method_3845();
            class_266 o = sb.method_1170(SORT_OBJECTIVE);
            // No objective or no score for this player reads as sort 0.
            if (o == null || !sb.method_1183(p.method_5820(), o)) { return 0; }
            // floorMod keeps a score set by other means inside 0 to 4; for example -1 reads as 4.
            return Math.floorMod(sb.method_1180(p.method_5820(), o).method_1126(), SORTS.length);
        }
        catch (RuntimeException e) { return 0; }
    }

    static void setSort(class_3222 p, int n)
    {
        try
        {
            class_2995 sb = p.method_5682().method_3845();
            class_266 o = sb.method_1170(SORT_OBJECTIVE);
            if (o == null)
            {
                // The objective is created on the first save.
                o = sb.method_1168(SORT_OBJECTIVE, class_274.field_1468,
                        class_2561.method_43470("Leviathan sort"),
                        class_274.class_275.field_1472);
            }
            sb.method_1180(p.method_5820(), o).method_1128(n);
        }
        catch (RuntimeException e) { LOG.warn("THE LEVIATHAN could not keep the sort", e); }
    }

    // =====================================================================================
    // LANDING FIRE
    // =====================================================================================

    /** Every five ticks, ends expired landing highlights and asks those pages to redraw. */
    private static void tick(MinecraftServer server)
    {
        // Runs on every fifth tick, so a highlight can outlast its end time by up to four ticks.
        if (server.method_3780() % 5 != 0) { return; }
        List<ReliquaryStash.Open> due = new ArrayList<>();
        // Opens are collected under the lock; the redraw flags are set after the lock is released.
        synchronized (EXTRA)
        {
            for (Map.Entry<Object, Extra> e : EXTRA.entrySet())
            {
                Extra x = e.getValue();
                // Highlights of closed menus or of another server's players are left alone.
                if (x.landedUntil <= 0 || !(e.getKey() instanceof ReliquaryStash.Open s)
                        || !s.menu.isOpen() || s.menu.owner().method_5682() != server) { continue; }
                if (now(s) >= x.landedUntil)
                {
                    x.landedUntil = -1;
                    due.add(s);
                }
            }
        }
        // Only flags a redraw. The next load sees landedUntil at -1 and leaves no row lit.
        for (ReliquaryStash.Open s : due) { s.redraw = true; }
    }

    // =====================================================================================
    // TEST PROBES
    // =====================================================================================

    private static ReliquaryStash.Open open(class_3222 p)
    {
        // Only opens that already have state in EXTRA can be found.
        WorldMenu m = ReliquaryStash.menuForTests(p);
        if (m == null) { return null; }
        synchronized (EXTRA)
        {
            for (Object k : EXTRA.keySet())
            {
                if (k instanceof ReliquaryStash.Open s && s.menu == m) { return s; }
            }
        }
        return null;
    }

    /** How often each hook has been called. */
    public static String hooksForTests()
    {
        return "builds " + builds + ", cards " + cards + ", loads " + loads + ", acts " + acts
                + ", opens " + opensStarted;
    }

    /** Number of opens given fresh state. */
    public static int opensForTests() { return opensStarted; }

    /** World position of gunport i, or null once closed. */
    public static class_243 gunportForTests(class_3222 p, int i)
    {
        ReliquaryStash.Open s = open(p);
        // Port 7 sits in column 7 % 5 = 2, row 7 / 5 = 1.
        return s == null || i < 0 || i >= PER_PAGE ? null
                : s.menu.world(LeviathanPage.mx(LeviathanPage.COLS[i % 5]),
                        LeviathanPage.my(LeviathanPage.ROWS[i / 5]), 0.172);
    }

    /** World position of a point on the page, or null once closed. */
    public static class_243 designForTests(class_3222 p, double x, double y)
    {
        ReliquaryStash.Open s = open(p);
        return s == null ? null : s.menu.world(LeviathanPage.mx(x), LeviathanPage.my(y), 0.19);
    }

    /** The sort chip's current word. */
    public static String sortForTests(class_3222 p) { return SORTS[sort(p)]; }
    /** The letter rail's current pull. */
    public static String letterForTests(class_3222 p)
    {
        ReliquaryStash.Open s = open(p);
        return s == null ? "" : letterName(ex(s).letter);
    }
    /** An active FIND label, or empty when the ledger is whole. */
    public static String findForTests(class_3222 p)
    {
        ReliquaryStash.Open s = open(p);
        return s == null ? "" : ex(s).findLabel;
    }
    /** Which page position is lit as landed, or -1 for none. */
    public static int landedForTests(class_3222 p)
    {
        ReliquaryStash.Open s = open(p);
        // -2 when no page is open, since -1 is already a valid answer.
        return s == null ? -2 : ex(s).landed;
    }

    /** The effect timestamps of the open page. */
    public static String fxForTests(class_3222 p)
    {
        ReliquaryStash.Open s = open(p);
        if (s == null) { return "closed"; }
        Extra x = ex(s);
        return "id " + x.id + " open " + x.openAt + " page " + x.pageAt
                + " store " + x.storeAt + " port " + x.landed
                + " slam " + x.slamAt + " " + x.slamPort;
    }

    /** Every reachable control on the page. */
    public static List<String> controlsForTests(class_3222 p)
    {
        ReliquaryStash.Open s = open(p);
        return s == null ? List.of() : LeviathanPage.controls(s);
    }

    /** The page's label pairs. */
    public static List<String> pairsForTests(class_3222 p)
    {
        ReliquaryStash.Open s = open(p);
        return s == null ? List.of() : LeviathanPage.pairs(s);
    }
}
