/*
 * Routes storage-ability commands to stash actions and gives bank views and transfers over a
 * per-server storage compound named by WORK, which datapack functions also read and write.
 * Commands are registered once. Lich opening and exports are queued in PENDING and replayed on a
 * later server tick, after the player is checked again. Every transfer first passes ready(), works
 * on a copy of the compound, runs datapack functions, and then re-reads storage to confirm the
 * result. AFTER holds one cooldown tick per player, shared by deposits, withdrawals and exports.
 * Export builds the new bank in memory, places a real chest, and commits only after checking the
 * chest, rolling back on any failure.
 */
package dev.prince.grimwake;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import dev.prince.grimwake.worldmenu.WorldMenu;
import dev.prince.grimwake.worldmenu.WorldMenus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1738;
import net.minecraft.class_1743;
import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1770;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1829;
import net.minecraft.class_1835;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2246;
import net.minecraft.class_2281;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_2595;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_2745;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_8113;
import net.minecraft.class_8150;

/** Hoarder/Hollow storage ability routing and bank views. */
public final class OriginAbilityStorage implements ModInitializer {
    /**
     * Names the storage compound that holds "bank", "incoming" and "meta"; work() returns a copy
     * of it and writeWork() replaces it whole.
     */
    public static final class_2960 WORK = new class_2960("hoarder", "work");
    /**
     * Upper bound on bank rows; ready() and classifyBank() refuse a bank with more rows than this.
     */
    public static final int MAX_ROWS = 432;
    /**
     * Category number 7, which is also the highest valid category; category 0 means every category
     * in view() and export().
     */
    public static final int ARMOR = 7;
    /**
     * Category number that kind() assigns to weapon-like items.
     */
    public static final int WEAPONS = 2;

    /**
     * Scoreboard tag recomputed for every online player on each tick; ready() and open() read it
     * to route Hollow players.
     */
    private static final String HOLLOW_TAG = "grimwake.storage.hollow";
    /**
     * Per-player tick before which another transfer is refused; set to the current tick plus 10
     * after each success, and cleared on disconnect and server stop.
     */
    private static final Map<UUID, Long> AFTER = new HashMap<>();
    /**
     * At most one queued request per player UUID; enqueue() also caps the whole map at 128
     * entries.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    // Command requests run on a later server tick, where every precondition is checked again.
    private record Pending(class_3222 owner, class_5321<class_1937> realm, int action, int category, long expires) {}

    /**
     * Item paths under the grimwake_reborn namespace that kind() classes as weapons before any
     * type check.
     */
    private static final Set<String> HOLLOW_WEAPONS = Set.of(
            "hollow_harvest_wraith_sabre",
            "hollow_harvest_gallows_cleaver",
            "hollow_harvest_reaping_scythe",
            "hollow_harvest_gravehook",
            "hollow_harvest_burial_spade",
            "hollow_harvest_cinder_bow");

    /**
     * Guards against registering the callbacks twice when initialize() is called more than once.
     */
    private static boolean initialized;

    @Override
    public void onInitialize() {
        initialize();
    }

    /**
     * Only the first call registers anything: the command tree, the tick handler, disconnect
     * cleanup and server-stop cleanup.
     */
    public static void initialize() {
        if (initialized) return;
        initialized = true;
        // open, classify-bank and classify-incoming run at once. lich-open queues action 0.
        // export-current queues action 1 with the player's hr.category score. export queues action
        // 2 with an explicit category from 0 to 7. Each handler's int becomes the command result.
        CommandRegistrationCallback.EVENT.register((d, r, e) -> d.register(
                class_2170.method_9247("grimwake_storage")
                        .then(class_2170.method_9247("open").executes(c -> open(((class_2168) c.getSource()).method_9207())))
                        .then(class_2170.method_9247("lich-open").executes(c -> enqueue(((class_2168) c.getSource()).method_9207(), 0, 0)))
                        .then(class_2170.method_9247("classify-bank").executes(c -> classifyBank(((class_2168) c.getSource()).method_9207())))
                        .then(class_2170.method_9247("classify-incoming").executes(c -> classifyIncoming(((class_2168) c.getSource()).method_9207())))
                        .then(class_2170.method_9247("export-current").executes(c -> {
                            class_3222 p = ((class_2168) c.getSource()).method_9207();
                            // The category is read now; for action 1 the tick handler also
                            // requires hr.category to still hold this value before exporting.
                            return enqueue(p, 1, score(p, "hr.category"));
                        }))
                        .then(class_2170.method_9247("export").then(class_2170.method_9244("category", IntegerArgumentType.integer(0, ARMOR))
                                .executes(c -> enqueue(((class_2168) c.getSource()).method_9207(), 2, IntegerArgumentType.getInteger(c, "category"))))))) ;
        // Refreshes the Hollow tag for all online players before draining PENDING, so ready()
        // inside export sees the current tag.
        ServerTickEvents.END_SERVER_TICK.register(s -> {
            for (class_3222 p : s.method_3760().method_14571()) refreshHollowTag(p);
            // Iterates a snapshot so entries can be removed inside the loop.
            for (Map.Entry<UUID, Pending> entry : List.copyOf(PENDING.entrySet())) {
                Pending request = entry.getValue();
                class_3222 p = request.owner();
                // A request belonging to another server is skipped and left in place. remove(key,
                // request) succeeds only while the entry still maps to this exact request, so each
                // request is consumed once.
                if (p.method_5682() != s || !PENDING.remove(entry.getKey(), request)) continue;
                // A removed request that fails these checks is dropped with no message. For
                // example, a request made at tick 100 expires at 102 and is dropped if first
                // handled at tick 103.
                if (!active(p) || p.method_51469().method_27983() != request.realm() || s.method_3780() > request.expires()) continue;
                // Action 0 checks Lich eligibility again. Actions 1 and 2 both export, and action
                // 1 also needs an unchanged hr.category.
                if (request.action() == 0) {
                    if (LichBookmarks.eligible(p)) OriginAbilityStorageLich.open(p);
                } else if (request.category() >= 0 && request.category() <= ARMOR && (request.action() == 2 || score(p, "hr.category") == request.category())) {
                    export(p, request.category());
                }
            }
        });
        // Forgets the leaving player's cooldown and queued request.
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> {
            AFTER.remove(h.field_14140.method_5667());
            PENDING.remove(h.field_14140.method_5667());
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            AFTER.clear();
            PENDING.clear();
        });
    }

    /**
     * Returns 1 when queued and 0 otherwise, with no message to the player. A second request while
     * one is pending is refused rather than replacing it. The current dimension and an expiry two
     * ticks ahead are stored with the request.
     */
    private static int enqueue(class_3222 p, int action, int category) {
        if (!active(p) || category < 0 || category > ARMOR
                || (action == 0 && !LichBookmarks.eligible(p))
                || PENDING.containsKey(p.method_5667())
                || PENDING.size() >= 128) return 0;
        PENDING.put(p.method_5667(), new Pending(p, p.method_51469().method_27983(), action, category, p.method_5682().method_3780() + 2));
        return 1;
    }

    /** Test hook: whether a queued request exists for this player. */
    public static boolean pendingForTests(class_3222 p) {
        // Compares the owner by identity, so a request made through an older player object with
        // the same UUID reports false.
        Pending request = p == null ? null : PENDING.get(p.method_5667());
        return request != null && request.owner() == p;
    }

    /**
     * Live, plus a stored character that is confirmed, not paused and whose origin is not
     * disabled.
     */
    private static boolean active(class_3222 p) {
        if (!live(p)) return false;
        CharacterStore.Character c = CharacterStore.get(p.method_5682()).player(p.method_5667());
        return c.confirmed && !c.paused && !Capacity.originDisabled(p);
    }

    /**
     * The player must still have a server and must be the very object the server's player list
     * returns for its UUID, so a stale object fails; the last three calls are further state checks
     * that must all pass.
     */
    private static boolean live(class_3222 p) {
        return p != null && p.method_5682() != null
                && p.method_5682().method_3760().method_14602(p.method_5667()) == p
                && !p.method_31481() && p.method_5805() && !p.method_7325();
    }

    /**
     * Adds the tag only for a confirmed, unpaused, enabled hollow_harvest:hollow_harvest character
     * and removes it in every other case, so a changed origin loses the tag on the next tick.
     */
    private static void refreshHollowTag(class_3222 p) {
        CharacterStore.Character c = CharacterStore.get(p.method_5682()).player(p.method_5667());
        if (c.confirmed && !c.paused && "hollow_harvest:hollow_harvest".equals(c.origin) && !Capacity.originDisabled(p)) {
            p.method_5780(HOLLOW_TAG);
        } else {
            p.method_5738(HOLLOW_TAG);
        }
    }

    /**
     * Runs the named datapack function from the player's command source at permission level 4 and
     * returns the integer result the dispatcher reports.
     */
    private static int function(class_3222 p, String name) {
        return p.method_5682().method_3734().method_44252(
                p.method_5671().method_9206(4).method_9217(), "function " + name);
    }

    /**
     * A missing objective reads as 0. strictScore() instead returns -1 when the objective or the
     * score is absent.
     */
    private static int score(class_3222 p, String objective) {
        class_269 board = p.method_7327();
        class_266 o = board.method_1165(objective);
        return o == null ? 0 : board.method_1180(p.method_5820(), o).method_1126();
    }

    /**
     * Returns a copy, so changes reach storage only through writeWork().
     */
    private static class_2487 work(class_3222 p) {
        return p.method_5682().method_22827().method_22546(WORK).method_10553();
    }

    private static void writeWork(class_3222 p, class_2487 work) {
        p.method_5682().method_22827().method_22547(WORK, work);
    }

    /**
     * The bank's "owner" must be a UUID equal to the player's own UUID.
     */
    private static boolean owned(class_3222 p, class_2487 bank) {
        return bank.method_25928("owner") && bank.method_25926("owner").equals(p.method_5667());
    }

    /**
     * Gate for every stash operation. Checks in order: the player is live; a borrowing Hollow
     * player is refused; hoarder:init must return exactly 1; then the bank must be owned, have at
     * most MAX_ROWS rows, hr.job below 9 and hr.craft equal to 0.
     */
    private static boolean ready(class_3222 p) {
        if (!live(p)) return false;
        refreshHollowTag(p);
        if (p.method_5752().contains(HOLLOW_TAG)) {
            try {
                // Looked up by name at run time; any lookup or invocation failure makes the stash
                // unavailable instead of open.
                Class<?> hollow = Class.forName("dev.prince.grimwake.HollowHarvestOrigin");
                // A Hollow player who is currently borrowing keeps the stash closed.
                if ((Boolean) hollow.getMethod("borrowing", class_3222.class).invoke(null, p)) {
                    return false;
                }
            } catch (ReflectiveOperationException ignored) {
                return false;
            }
        }
        if (function(p, "hoarder:init") != 1) return false;
        class_2487 bank = work(p).method_10562("bank");
        // List type 10 reads "items" as a list of compound rows.
        int rows = bank.method_10554("items", 10).size();
        return owned(p, bank) && rows <= MAX_ROWS
                && score(p, "hr.job") < 9 && score(p, "hr.craft") == 0;
    }

    /** Whether the player's stash can be used right now. */
    public static boolean available(class_3222 p) {
        return ready(p);
    }

    /**
     * After ready(), Hollow-tagged players get the Hollow page and lich:lich characters the Lich
     * menu; all others run the datapack's inventory open function. Returns 1 or 0 as a command
     * result.
     */
    public static int open(class_3222 p) {
        if (!ready(p)) return message(p, "Your owned stash is unavailable or busy.");
        if (p.method_5752().contains(HOLLOW_TAG)) return OriginAbilityStorageHollow.open(p);
        if ("lich:lich".equals(CharacterStore.get(p.method_5682()).player(p.method_5667()).origin)) {
            return OriginAbilityStorageLich.open(p) ? 1 : 0;
        }
        function(p, "grimwake:inventory/open");
        return 1;
    }

    /** A copied row plus its actual persistent-list index for safe withdrawals. */
    public record Row(int index, class_2487 data) {}

    /**
     * used counts every bank row, not only the filtered ones; capacity is the hr.cap score; page
     * is zero-based and already clamped.
     */
    public record View(List<Row> rows, int used, int capacity, int page, int pages) {}

    /**
     * Returns null when the category is out of range or the stash is not ready.
     */
    public static View view(class_3222 p, int category, int requestedPage) {
        if (category < 0 || category > ARMOR || !ready(p)) return null;
        class_2499 rows = work(p).method_10562("bank").method_10554("items", 10);
        ArrayList<Row> filtered = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            class_2487 row = rows.method_10602(i);
            if (category == 0 || row.method_10550("category") == category) filtered.add(new Row(i, row.method_10553()));
        }
        // Six rows per page, never fewer than one page: 0 matches give 1 page, 6 give 1 and 7 give
        // (7+5)/6 = 2.
        int pages = Math.max(1, (filtered.size() + 5) / 6);
        // Out-of-range pages are clamped. A request for page 5 with 2 pages gives page 1 and start
        // 6, showing only the seventh match; a negative page becomes 0.
        int page = Math.max(0, Math.min(requestedPage, pages - 1));
        int start = page * 6;
        return new View(List.copyOf(filtered.subList(start, Math.min(start + 6, filtered.size()))), rows.size(), score(p, "hr.cap"), page, pages);
    }

    /**
     * Success is judged only by the held count dropping after hoarder:deposit_hand runs; if it
     * does not drop, no cooldown is set.
     */
    public static String depositHand(class_3222 p) {
        if (!ready(p)) return "Your owned stash is unavailable or busy.";
        if (p.method_5682().method_3780() < AFTER.getOrDefault(p.method_5667(), 0L)) return "Wait a moment before another transfer.";
        // Copied so the count before the call stays fixed while the function changes the live
        // stack.
        class_1799 before = p.method_6047().method_7972();
        if (before.method_7960()) return "Hold the item stack you want to store.";
        function(p, "hoarder:deposit_hand");
        if (p.method_6047().method_7947() >= before.method_7947()) return "Nothing moved. The bank is full or that container is unsafe.";
        AFTER.put(p.method_5667(), p.method_5682().method_3780() + 10L);
        return "Stored the held stack with its original item data.";
    }

    /**
     * Success means hoarder:bulk/start set hr.job to 9, which ready() then treats as busy until
     * the job score changes.
     */
    public static String depositInventory(class_3222 p) {
        if (!ready(p)) return "Your owned stash is unavailable or busy.";
        if (p.method_5682().method_3780() < AFTER.getOrDefault(p.method_5667(), 0L)) return "Wait a moment before another transfer.";
        function(p, "hoarder:bulk/start");
        if (score(p, "hr.job") != 9) return "The inventory transfer did not start; every stack stays with you.";
        AFTER.put(p.method_5667(), p.method_5682().method_3780() + 10L);
        return "Storing main inventory. Hotbar, equipment and overflow stay with you.";
    }

    /**
     * Refuses unless the row at expected.index still equals expected.data exactly. It writes the
     * index into hr.row, runs withdraw and then read, and succeeds only if the bank shrank by
     * exactly one row.
     */
    public static String withdraw(class_3222 p, Row expected) {
        if (expected == null || !ready(p)) return "Your owned stash is unavailable or busy.";
        if (p.method_5682().method_3780() < AFTER.getOrDefault(p.method_5667(), 0L)) return "Wait a moment before another transfer.";
        class_2499 rows = work(p).method_10562("bank").method_10554("items", 10);
        int index = expected.index;
        if (index < 0 || index >= rows.size() || !rows.method_10602(index).equals(expected.data)) {
            return "The bank changed. Select the refreshed stack.";
        }
        class_266 o = p.method_7327().method_1165("hr.row");
        if (o == null) return "The bank is unavailable.";
        // hr.row is how the chosen row index reaches the datapack's withdraw function.
        p.method_7327().method_1180(p.method_5820(), o).method_1128(index);
        int before = rows.size();
        function(p, "hoarder:withdraw");
        function(p, "hoarder:read");
        // Reads storage again, because `rows` is a copy taken before the functions ran.
        if (work(p).method_10562("bank").method_10554("items", 10).size() != before - 1) {
            return "Nothing moved. Make one free inventory slot.";
        }
        AFTER.put(p.method_5667(), p.method_5682().method_3780() + 10L);
        return "Withdrew exactly one original stack.";
    }

    /**
     * Checks Hollow weapon ids first, then armor-like item types (ARMOR), then weapon-like types
     * (WEAPONS); -1 means no automatic category.
     */
    private static int kind(class_1799 stack) {
        class_1792 item = stack.method_7909();
        class_2960 id = class_7923.field_41178.method_10221(item);
        if (id.method_12836().equals("grimwake_reborn") && HOLLOW_WEAPONS.contains(id.method_12832())) return WEAPONS;
        if (item instanceof class_1738 || item instanceof class_1770) return ARMOR;
        if (item instanceof class_1829 || item instanceof class_1743 || item instanceof class_1753
                || item instanceof class_1764 || item instanceof class_1835) return WEAPONS;
        return -1;
    }

    /**
     * Writes meta.category from the kind of incoming.item. For kind -1, meta is left unchanged,
     * yet the call still returns 1 as long as the bank is owned.
     */
    public static int classifyIncoming(class_3222 p) {
        if (!live(p)) return 0;
        class_2487 work = work(p);
        if (!owned(p, work.method_10562("bank"))) return 0;
        int category = kind(class_1799.method_7915(work.method_10562("incoming").method_10562("item")));
        if (category >= 0) {
            work.method_10562("meta").method_10569("category", category);
            // work is a copy, so the change must be written back.
            writeWork(p, work);
        }
        return 1;
    }

    /** Reclassifies armor and weapon rows, keeping categories the player changed by hand. */
    public static int classifyBank(class_3222 p) {
        if (!live(p)) return 0;
        class_2487 work = work(p);
        class_2487 bank = work.method_10562("bank");
        if (!owned(p, bank)) return 0;
        class_2499 rows = bank.method_10554("items", 10);
        if (rows.size() > MAX_ROWS) return 0;
        for (int i = 0; i < rows.size(); i++) {
            class_2487 row = rows.method_10602(i);
            int kind = kind(class_1799.method_7915(row.method_10562("item")));
            if (kind < 0) continue;
            // auto_category holds the last automatic value. A row without it falls back to its
            // current category, so on the first pass it counts as unedited and gets the computed
            // kind.
            int auto = row.method_10545("auto_category") ? row.method_10550("auto_category") : row.method_10550("category");
            // Example: auto 7 and category 7 means the category is replaced by the new kind; auto
            // 7 and category 3 means the player changed it, so 3 is kept. auto_category is updated
            // in both cases.
            if (row.method_10550("category") == auto) row.method_10569("category", kind);
            row.method_10569("auto_category", kind);
        }
        // The flag is set even when no row changed.
        bank.method_10556("armor21", true);
        writeWork(p, work);
        // Persist through the datapack's save function.
        function(p, "hoarder:save");
        return 1;
    }

    private static int message(class_3222 p, String text) {
        p.method_7353(class_2561.method_43470(text), false);
        return 0;
    }

    /**
     * Moves up to 27 stacks, one chest's worth, in bank order. Each matching row gives at most one
     * stack capped at the item's maximum size.
     */
    public static int export(class_3222 p, int category) {
        if (category < 0 || category > ARMOR || !ready(p)) {
            return message(p, "Your owned stash is unavailable or busy.");
        }
        long now = p.method_5682().method_3780();
        if (now < AFTER.getOrDefault(p.method_5667(), 0L)) {
            return message(p, "Wait a moment before exporting again.");
        }

        // A detached copy, used later both to detect bank changes and to roll back.
        class_2487 original = work(p).method_10562("bank").method_10553();
        class_2499 rows = original.method_10554("items", 10);
        class_2487 next = original.method_10553();
        class_2499 remaining = new class_2499();
        ArrayList<class_1799> stacks = new ArrayList<>(27);
        for (int i = 0; i < rows.size(); i++) {
            class_2487 row = rows.method_10602(i).method_10553();
            class_1799 stack = class_1799.method_7915(row.method_10562("item"));
            // Rows outside the category, empty rows and every row after 27 stacks are kept
            // unchanged in `remaining`, in their original order.
            if ((category != 0 && row.method_10550("category") != category) || stack.method_7960() || stacks.size() >= 27) {
                remaining.add(row);
                continue;
            }
            // Example: a row of 100 items with a maximum of 64 moves 64 and keeps 36 in its row; a
            // row within its maximum leaves the bank entirely. Count is stored as a byte.
            int amount = Math.min(stack.method_7947(), stack.method_7914());
            class_1799 moved = stack.method_7972();
            moved.method_7939(amount);
            stacks.add(moved);
            // A row larger than one stack keeps the remainder in the bank.
            if (stack.method_7947() > amount) {
                row.method_10562("item").method_10567("Count", (byte) (stack.method_7947() - amount));
                remaining.add(row);
            }
        }
        if (stacks.isEmpty()) return message(p, "That category has no stacks to export.");
        next.method_10566("items", remaining);

        class_3218 world = p.method_51469();
        class_2350 direction = p.method_5735();
        // Two blocks ahead in the player's horizontal facing.
        class_2338 pos = p.method_24515().method_10079(direction, 2);
        // Check every world precondition before simulating the right-click placement;
        // nothing is committed to the bank before this point.
        if (!safe(p, pos)) {
            return message(p, "The chest needs a loaded, clear, supported and permitted space in front of you.");
        }
        // Simulates a click on the top face of the block below pos; the same hit is used for the
        // event and for the placement context.
        class_3965 hit = new class_3965(class_243.method_24953(pos.method_10074()).method_1031(0.0, 0.5, 0.0),
                class_2350.field_11036, pos.method_10074(), false);
        // Any result other than field_5811 stops the export before a block is placed.
        if (UseBlockCallback.EVENT.invoker().interact(p, world, class_1268.field_5808, hit)
                != class_1269.field_5811) {
            return message(p, "Placement was denied; every stack stays in your stash.");
        }
        // Checked again because event listeners may have changed the world or the bank.
        if (!safe(p, pos) || !original.equals(work(p).method_10562("bank"))) {
            return message(p, "The placement space or bank changed; every stack stays in your stash.");
        }
        class_1750 context = new class_1750(p, class_1268.field_5808,
                new class_1799(class_1802.field_8106), hit);
        // Places with a newly created chest item stack, so nothing is taken from the player's
        // hand.
        if (!((class_1747) class_1802.field_8106).method_7712(context).method_23665()) {
            return message(p, "Placement failed; every stack stays in your stash.");
        }
        // The block at pos must be a chest with a chest block entity and a type property equal to
        // field_12569; otherwise the export stops with the bank untouched.
        if (!(world.method_8321(pos) instanceof class_2595 chest) || !world.method_8320(pos).method_27852(class_2246.field_10034)
                || world.method_8320(pos).method_11654(class_2281.field_10770) != class_2745.field_12569) {
            return message(p, "Placement was changed by another rule; no bank items were moved.");
        }
        // Checks all 27 slots of the new chest.
        for (int i = 0; i < 27; i++) if (!chest.method_5438(i).method_7960()) {
            return message(p, "The new chest already contains items; your bank stays unchanged.");
        }

        // Tells the rollback whether storage was already overwritten and must be restored.
        boolean bankWritten = false;
        try {
            // Inserts copies so `stacks` stays intact for the check below.
            for (int i = 0; i < stacks.size(); i++) chest.method_5447(i, stacks.get(i).method_7972());
            chest.method_5431();
            for (int i = 0; i < stacks.size(); i++) {
                // Any slot that differs from its intended stack triggers the rollback.
                if (!class_1799.method_7973(stacks.get(i), chest.method_5438(i))) {
                    throw new IllegalStateException("Chest contents failed verification");
                }
            }
            // Last check before commit: the chest is still at pos and the bank is still owned and
            // identical to `original`.
            if (world.method_8321(pos) != chest
                    || !owned(p, work(p).method_10562("bank"))
                    || !original.equals(work(p).method_10562("bank"))) {
                throw new IllegalStateException("Bank or chest changed during placement");
            }
            class_2487 work = work(p);
            work.method_10566("bank", next);
            writeWork(p, work);
            bankWritten = true;
            // Saves, then reads back, and compares storage with `next` to confirm the commit.
            function(p, "hoarder:save");
            function(p, "hoarder:read");
            if (!next.equals(work(p).method_10562("bank"))) {
                throw new IllegalStateException("Persistent bank commit failed verification");
            }
            // Cooldown counts from the tick captured at the start of the export.
            AFTER.put(p.method_5667(), now + 10L);
            p.method_7353(class_2561.method_43470("Exported " + stacks.size() + " stacks to the chest. Overflow stays in your stash."), false);
            // Re-renders the menu only when hr.ui is 1.
            if (score(p, "hr.ui") == 1) function(p, "hoarder:ui/rerender");
            return 1;
        } catch (RuntimeException failure) {
            if (bankWritten) {
                class_2487 work = work(p);
                work.method_10566("bank", original);
                writeWork(p, work);
                function(p, "hoarder:save");
            }
            // Empty the chest before removing it so no items drop alongside the restored bank.
            if (world.method_8321(pos) == chest) {
                chest.method_5448();
                world.method_8650(pos, false);
            }
            return message(p, "Export was rolled back; no bank stacks were consumed.");
        }
    }

    /**
     * The checks cover what the placement message names: the abilities flag field_7476, a height
     * from one above the world's bottom up to but not including its top limit, loaded chunks for
     * pos and the block below, the world border, build permission, an empty space with no fluid,
     * and a solid top face underneath.
     */
    private static boolean safe(class_3222 p, class_2338 pos) {
        class_3218 w = p.method_51469();
        if (!p.method_31549().field_7476
                || pos.method_10264() < w.method_31607() + 1
                || pos.method_10264() >= w.method_31600()
                || !w.method_22340(pos) || !w.method_22340(pos.method_10074())
                || !w.method_8621().method_11952(pos)
                || !w.method_8505(p, pos) || !w.method_8505(p, pos.method_10074())
                || !w.method_8320(pos).method_26215()
                || !w.method_8316(pos).method_15769()
                || !w.method_8320(pos.method_10074()).method_26206(w, pos.method_10074(), class_2350.field_11036)) {
            return false;
        }
        // Any living entity in the block space blocks placement, except the
        // player's own menu decorations.
        for (class_1297 entity : w.method_8333(null, new class_238(pos), class_1297::method_5805)) {
            if (!ownLiveMenuDecoration(p, entity)) return false;
        }
        // A neighbouring chest could join the new one into a double chest.
        for (class_2350 d : class_2350.class_2353.field_11062) {
            if (w.method_8320(pos.method_10093(d)).method_27852(class_2246.field_10034)
                    || w.method_8320(pos.method_10093(d)).method_27852(class_2246.field_10380)) return false;
        }
        return true;
    }

    /**
     * Only the two decoration entity types, not removed and in the player's world, can qualify.
     * The player's open WorldMenu parts are accepted by identity; otherwise the scoreboard check
     * below decides.
     */
    private static boolean ownLiveMenuDecoration(class_3222 p, class_1297 entity) {
        if (entity.method_31481() || entity.method_37908() != p.method_51469()
                || !(entity instanceof class_8113 || entity instanceof class_8150)) return false;
        WorldMenu menu = WorldMenus.get(p);
        if (menu != null && menu.owner() == p && menu.isOpen() && menu.entities().stream().anyMatch(part -> part == entity)) {
            return true;
        }
        // Otherwise require a tagged decoration whose scoreboard identity matches
        // the player's current menu session.
        if (!entity.method_5752().contains("hr.menu") || strictScore(p, p.method_5820(), "hr.ui") != 1) return false;
        int owner = strictScore(p, p.method_5820(), "bso.id");
        int generation = strictScore(p, p.method_5820(), "bso.uigen");
        int epoch = strictScore(p, "#epoch", "bso.session");
        int until = strictScore(p, p.method_5820(), "bso.until");
        // The four player values must be positive, so strictScore's -1 fails, and `until` must be
        // later than the world time; then each of the entity's four scores must match exactly.
        return owner > 0 && generation > 0 && epoch > 0 && until > p.method_51469().method_8510()
                && strictScore(p, entity.method_5820(), "bso.owner") == owner
                && strictScore(p, entity.method_5820(), "bso.uigen") == generation
                && strictScore(p, entity.method_5820(), "bso.session") == epoch
                && strictScore(p, entity.method_5820(), "bso.until") == until;
    }

    /**
     * Returns -1 when the objective is missing or has no score for the name; callers treat -1 as
     * no match.
     */
    private static int strictScore(class_3222 p, String name, String key) {
        class_269 board = p.method_7327();
        class_266 objective = board.method_1170(key);
        return objective != null && board.method_1183(name, objective)
                ? board.method_1180(name, objective).method_1126() : -1;
    }
}
