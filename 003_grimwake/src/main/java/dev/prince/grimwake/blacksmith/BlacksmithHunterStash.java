/*
 * Keeps a per-player item stash in server storage as a compound with an "items" list of rows and a
 * queue of sort requests, and moves stacks between that stash and linked containers. Every stored
 * change goes through the same steps: bank reads a gated copy, the caller edits a further copy,
 * and commit writes it only if a fresh read still equals the original. Rows are tied to queue
 * entries by a random token plus a full snapshot of the row, so locate finds a queued row only
 * while that row is unchanged and its token is unique. collect and request add queue entries,
 * while sortOne, dispatches with current and deliver, and prune consume them within per-pass
 * limits. sortOne keeps rotating cursors for each player in memory between calls.
 */
package dev.prince.grimwake.blacksmith;

import dev.prince.grimwake.HunterRain;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_1263;
import net.minecraft.class_1747;
import net.minecraft.class_1772;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_266;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

public final class BlacksmithHunterStash {
    /**
     * Key of the request list inside the bank compound; each entry holds a "token" and an
     * "expected" copy of the row it targets.
     */
    public static final String QUEUE = "forge_sort_queue";
    /**
     * Key under which a row carries its token; queue entries store the same value under the plain
     * "token" key, so both keys must be written together when rows and requests are built.
     */
    public static final String TOKEN = "forge_sort_token";
    /**
     * Sort cursors per player object, held only in memory; weak keys let an entry go once nothing
     * else references that player, after which sorting starts again from the first request and
     * link.
     */
    private static final Map<class_3222, Cursor> CURSORS = new WeakHashMap<>();
    /**
     * Budgets for one pass: prune, dispatches and sortOne look at no more than 8 queue entries,
     * and sortOne also stops after 16 link checks counted across all those entries.
     */
    public static final int MAX_REQUESTS_PER_PASS = 8, MAX_LINKS_PER_PASS = 16;
    /**
     * request is a rotating queue position that keeps growing across calls and is reduced with
     * floorMod when used; links maps a request token to the index of the next link to try for it.
     */
    private static final class Cursor { int request; final Map<UUID, Integer> links = new HashMap<>(); }

    private BlacksmithHunterStash() {}

    /**
     * Reads the player's score on the named objective and yields 0 when the objective does not
     * exist, so a missing objective acts like a zero score in every gate below.
     */
    private static int score(class_3222 player, String key) {
        class_266 objective = player.method_7327().method_1165(key);
        return objective == null ? 0 :
                player.method_7327().method_1180(player.method_5820(), objective).method_1126();
    }

    /**
     * True only when the compound has a UUID "owner" equal to id; a compound with no owner fails.
     */
    private static boolean owned(class_2487 nbt, UUID id) {
        return nbt.method_25928("owner") && nbt.method_25926("owner").equals(id);
    }

    /**
     * Builds the storage key from hr.id; ids outside 1 to 1024, including the 0 a missing
     * objective gives, yield null. For hr.id 7 the key is hoarder:bank/p7.
     */
    private static class_2960 key(class_3222 player) {
        int id = score(player, "hr.id");
        return id < 1 || id > 1024 ? null :
                new class_2960("hoarder", "bank/p" + id);
    }

    /**
     * Returns a detached copy of the player's bank, or null when a gate fails: the server must
     * report method_18854, the player must pass eligible or hoarder, hr.job must be below 9 and
     * hr.craft 0, the id must be valid, the mode must fit the path, owners must match and there
     * may be at most 432 rows.
     */
    public static class_2487 bank(class_3222 player) {
        if (player == null || !player.method_5682().method_18854() ||
                (!HunterRain.eligible(player) && !CopperStewards.hoarder(player)) ||
                score(player, "hr.job") >= 9 || score(player, "hr.craft") != 0) return null;
        class_2960 key = key(player);
        if (key == null) return null;
        class_2487 root = player.method_5682().method_22827().method_22546(key);
        // Hoarders read the "value" compound and need hr.mode 0; all other players read
        // mini.hunter and need hr.mode 3, with the owner checked on both the parent and the bank.
        if (CopperStewards.hoarder(player)) {
            if (score(player, "hr.mode") != 0) return null;
            class_2487 bank = root.method_10562("value");
            // Returning a copy means edits made by callers never reach storage until they pass
            // through commit.
            return owned(bank, player.method_5667()) &&
                    bank.method_10554("items", 10).size() <= 432 ?
                    bank.method_10553() : null;
        }
        if (score(player, "hr.mode") != 3) return null;
        class_2487 parent = root.method_10562("mini");
        class_2487 bank = parent.method_10562("hunter");
        return owned(parent, player.method_5667()) &&
                owned(bank, player.method_5667()) &&
                bank.method_10554("items", 10).size() <= 432 ?
                bank.method_10553() : null;
    }

    /**
     * Optimistic write: reloads the bank through the same gates and refuses when it no longer
     * equals before, so two edits started from one read cannot both land. On success the whole
     * root is rewritten at the path bank reads from, and hr.rev rises by 1 when that objective
     * exists.
     */
    static boolean commit(class_3222 player, class_2487 before, class_2487 after) {
        class_2487 current = bank(player);
        if (current == null || !current.equals(before)) return false;
        // key cannot be null here, because bank returned a value only after key succeeded.
        class_2960 key = key(player);
        // The root is copied so the stored compound is replaced as a whole rather than edited in
        // place.
        class_2487 root = player.method_5682().method_22827().method_22546(key).method_10553();
        if (CopperStewards.hoarder(player)) {
            root.method_10566("value", after.method_10553());
        } else {
            root.method_10562("mini").method_10566("hunter", after.method_10553());
        }
        player.method_5682().method_22827().method_22547(key, root);
        class_266 revision = player.method_7327().method_1165("hr.rev");
        if (revision != null) player.method_7327().method_1180(player.method_5820(),
                revision).method_1124(1);
        return true;
    }

    /**
     * Number of queued requests, or 0 when the bank is unavailable.
     */
    public static int queued(class_3222 player) {
        class_2487 bank = bank(player);
        return bank == null ? 0 : bank.method_10554(QUEUE, 10).size();
    }

    /**
     * after is the edited copy, null when before was null, and remaining is how much of the asked
     * amount could not be taken.
     */
    public record Payment(class_2487 after, int remaining) {}

    /**
     * Takes amount units of item from a copy of the bank without storing anything. Rows are walked
     * from last to first so removing an emptied row does not shift rows still to visit. Example:
     * amount 10 with the last row at 4 and an earlier row at 64 removes the last row, leaves 58 in
     * the earlier one and returns remaining 0.
     */
    public static Payment preparePayment(class_2487 before, class_1792 item, int amount) {
        if (before == null) return new Payment(null, amount);
        class_2487 after = before.method_10553();
        class_2499 rows = after.method_10554("items", 10);
        // Tokens of queued requests; rows carrying one of these are held for sorting and are not
        // spent.
        HashSet<UUID> reserved = new HashSet<>();
        for (class_2520 value : after.method_10554(QUEUE, 10)) {
            class_2487 n = (class_2487) value;
            if (n.method_25928("token")) reserved.add(n.method_25926("token"));
        }
        for (int i = rows.size() - 1; i >= 0 && amount > 0; --i) {
            class_2487 row = rows.method_10602(i);
            class_1799 stack = class_1799.method_7915(row.method_10562("item"));
            // Rows whose stack is a different item or reports method_7985 are left alone.
            if (!stack.method_31574(item) || stack.method_7985()) continue;
            if (row.method_25928(TOKEN) && reserved.contains(row.method_25926(TOKEN))) continue;
            int taken = Math.min(amount, stack.method_7947());
            stack.method_7934(taken);
            amount -= taken;
            if (stack.method_7960()) rows.method_10536(i);
            else row.method_10566("item", stack.method_7953(new class_2487()));
        }
        return new Payment(after, amount);
    }

    /**
     * Adds every offered stack to a copy of the bank or returns null, never a partial result: a
     * wrong owner, a stack refused by safeCollected, or running out of rows aborts. Capacity is
     * the lower of 432 and hr.cap, so a missing hr.cap objective allows no new rows.
     */
    public static class_2487 prepareInsert(class_3222 player, class_2487 before,
                                           List<class_1799> offered) {
        if (before == null || !owned(before, player.method_5667())) return null;
        int capacity = Math.min(432, score(player, "hr.cap"));
        class_2487 after = before.method_10553();
        class_2499 rows = after.method_10554("items", 10);
        HashSet<UUID> reserved = new HashSet<>();
        for (class_2520 value : after.method_10554(QUEUE, 10)) {
            class_2487 request = (class_2487) value;
            if (request.method_25928("token")) reserved.add(request.method_25926("token"));
        }
        for (class_1799 material : offered) {
            class_1799 remaining = material.method_7972();
            if (!safeCollected(remaining)) return null;
            // First pass tops up existing rows that are not reserved and hold an equal item with
            // equal data, each only up to its max stack size.
            for (int i = 0; i < rows.size() && !remaining.method_7960(); ++i) {
                class_2487 row = rows.method_10602(i);
                if (row.method_25928(TOKEN) && reserved.contains(row.method_25926(TOKEN))) continue;
                class_1799 old = class_1799.method_7915(row.method_10562("item"));
                if (class_1799.method_31577(old, remaining) && !old.method_7960()) {
                    int amount = Math.min(remaining.method_7947(),
                            Math.max(0, old.method_7914() - old.method_7947()));
                    if (amount != 0) {
                        old.method_7933(amount);
                        row.method_10566("item", old.method_7953(new class_2487()));
                        remaining.method_7934(amount);
                    }
                }
            }
            // Leftovers go into new rows of at most one max stack each. Example: 100 units of a
            // 64-max item with one row at 50 fill that row by 14, then add rows of 64 and 22.
            while (!remaining.method_7960()) {
                if (rows.size() >= capacity) return null;
                int amount = Math.min(remaining.method_7914(), remaining.method_7947());
                rows.add(newRow(remaining.method_46651(amount)));
                remaining.method_7934(amount);
            }
        }
        after.method_10566("items", rows);
        return after;
    }

    /**
     * Builds a row holding the stack, its display name, max stack size, registry index as "order"
     * and a numeric category; auto_category keeps the computed value next to category.
     */
    private static class_2487 newRow(class_1799 stack) {
        class_2487 row = new class_2487();
        row.method_10566("item", stack.method_7953(new class_2487()));
        row.method_10582("name", stack.method_7964().getString());
        row.method_10569("max", stack.method_7914());
        row.method_10569("order", class_7923.field_41178.method_10206(stack.method_7909()));
        String kind = BlacksmithForge.category(stack);
        // Codes are chosen in this order: armor 7, weapons 2, a class_1772 item 5, a stack for
        // which method_19267 is true 1, a class_1747 item 3, otherwise 4.
        int category = kind.equals("armor") ? 7 :
                kind.equals("weapons") ? 2 : stack.method_7909()
                        instanceof class_1772 ? 5 : stack.method_19267() ?
                        1 : stack.method_7909()
                        instanceof class_1747 ? 3 : 4;
        row.method_10569("category", category);
        row.method_10569("auto_category", category);
        return row;
    }

    /**
     * Queues the row at index, checked against the expected snapshot, or with all set every
     * non-empty row, and returns a message for the player. The edit is committed once, so either
     * all selected rows are queued or none are.
     */
    public static String request(class_3222 player, int index, class_2487 expected,
                                 boolean all) {
        if (!CopperStewards.active(player)) return "Your copper workshop is inactive.";
        var state = BlacksmithState.get(player).player(player.method_5667());
        if (state.forge == null) return "Establish a home forge first.";
        class_2487 before = bank(player);
        if (before == null) return "Your shared stash is unavailable or busy. Items were not moved.";
        class_2487 after = before.method_10553();
        class_2499 rows = after.method_10554("items", 10);
        if (!all && (index < 0 || index >= rows.size() || expected == null ||
                !rows.method_10602(index).equals(expected)))
            return "The selected stack changed. Select it again.";
        class_2499 queue = after.method_10554(QUEUE, 10);
        int requested = 0;
        for (int i = 0; i < rows.size(); ++i) if (all || i == index) {
            class_2487 row = rows.method_10602(i);
            if (class_1799.method_7915(row.method_10562("item")).method_7960()) continue;
            // The token is assigned before the snapshot is taken, so the stored expected row
            // includes its own token and the equals check in locate can match.
            if (!row.method_25928(TOKEN)) row.method_25927(TOKEN, UUID.randomUUID());
            UUID token = row.method_25926(TOKEN);
            // Earlier requests for the same token are removed, walking backward so removals skip
            // nothing; requesting a row twice leaves a single request.
            for (int q = queue.size() - 1; q >= 0; --q)
                if (queue.method_10602(q).method_25928("token") &&
                        queue.method_10602(q).method_25926("token").equals(token))
                    queue.method_10536(q);
            class_2487 request = new class_2487();
            request.method_25927("token", token);
            request.method_10566("expected", row.method_10553());
            queue.add(request);
            ++requested;
        }
        if (requested == 0) return "Your stash has no items to send.";
        after.method_10566(QUEUE, queue);
        return commit(player, before, after) ?
                "Queued " + requested + " stack(s). Blocked items stay safely in your shared stash." :
                "The stash changed; nothing was sent.";
    }

    /**
     * Index of the row a request points at, or -1. The token must occur on exactly one row and
     * that row must still equal the stored snapshot, so any change to the row or a duplicated
     * token makes the request stale.
     */
    public static int locate(class_2499 rows, class_2487 request) {
        if (!request.method_25928("token")) return -1;
        UUID token = request.method_25926("token"); int found = -1;
        for (int i = 0; i < rows.size(); ++i) {
            class_2487 row = rows.method_10602(i);
            if (row.method_25928(TOKEN) && row.method_25926(TOKEN).equals(token)) {
                if (found != -1) return -1; found = i;
            }
        }
        return found >= 0 && rows.method_10602(found).equals(request.method_10562("expected")) ? found : -1;
    }

    /**
     * Detached token and snapshot handed out by dispatches and checked again by current and
     * deliver.
     */
    public record Dispatch(UUID token, class_2487 expected) {}

    /**
     * Drops stale requests from a window of min(limit, 8, queue size) entries starting at start
     * and wrapping around the queue.
     */
    public static void prune(class_3222 player, int start, int limit) {
        class_2487 before = bank(player);
        if (before == null) return;
        class_2487 after = before.method_10553();
        class_2499 rows = after.method_10554("items", 10);
        class_2499 queue = after.method_10554(QUEUE, 10);
        boolean changed = false;
        int size = queue.size();
        // Indices are kept in descending order so removing one does not move those still to be
        // removed. Example: with stale indices 1 and 4, 4 goes first and 1 still names the same
        // entry.
        TreeSet<Integer> remove = new TreeSet<>(Comparator.reverseOrder());
        for (int i = 0; i < Math.min(Math.min(limit, MAX_REQUESTS_PER_PASS), size); ++i) {
            int index = Math.floorMod(start + i, size);
            if (locate(rows, queue.method_10602(index)) < 0) remove.add(index);
        }
        for (int index : remove) { queue.method_10536(index); changed = true; }
        // Commits only when something was removed; with an empty queue the loop never runs, so
        // floorMod never gets a zero divisor.
        if (changed) { after.method_10566(QUEUE, queue); commit(player, before, after); }
    }

    /**
     * Lists the live requests in the same wrapping window prune uses, as detached copies that stay
     * valid only while current confirms them.
     */
    public static List<Dispatch> dispatches(class_3222 player, int start, int limit) {
        class_2487 bank = bank(player);
        if (bank == null) return List.of();
        class_2499 queue = bank.method_10554(QUEUE, 10);
        class_2499 rows = bank.method_10554("items", 10);
        ArrayList<Dispatch> out = new ArrayList<>();
        for (int i = 0; i < Math.min(Math.min(limit, MAX_REQUESTS_PER_PASS), queue.size()); ++i) {
            class_2487 request = queue.method_10602(Math.floorMod(start + i, queue.size()));
            if (locate(rows, request) >= 0)
                out.add(new Dispatch(request.method_25926("token"),
                        request.method_10562("expected").method_10553()));
        }
        return List.copyOf(out);
    }

    /**
     * True only when exactly one queued request has this token and snapshot and still locates its
     * row.
     */
    public static boolean current(class_3222 player, Dispatch dispatch) {
        class_2487 bank = bank(player);
        if (bank == null) return false;
        class_2499 rows = bank.method_10554("items", 10);
        class_2499 queue = bank.method_10554(QUEUE, 10);
        int found = 0;
        for (int i = 0; i < queue.size(); ++i) {
            class_2487 request = queue.method_10602(i);
            if (request.method_25928("token") &&
                    request.method_25926("token").equals(dispatch.token()) &&
                    request.method_10562("expected").equals(dispatch.expected()) &&
                    locate(rows, request) >= 0) ++found;
        }
        return found == 1;
    }

    /**
     * Moves the dispatched row into one slot of the container at destinationPos, provided that
     * position is linked to a category matching the item. The request must occur once with an
     * unchanged snapshot, and the first slot that accepts the stack and is empty or holds an equal
     * item with equal data takes as much as fits.
     */
    public static boolean deliver(class_3222 player, Dispatch dispatch, class_2338 destinationPos) {
        var state = BlacksmithState.get(player).player(player.method_5667());
        String category = BlacksmithForge.category(
                class_1799.method_7915(dispatch.expected().method_10562("item")));
        String linked = state.links.get(destinationPos);
        if (linked == null || !BlacksmithForge.matches(linked, category)) return false;
        class_1263 destination = BlacksmithForge.destination(player, destinationPos);
        class_2487 before = bank(player);
        if (before == null || destination == null) return false;
        class_2487 after = before.method_10553();
        class_2499 rows = after.method_10554("items", 10);
        class_2499 queue = after.method_10554(QUEUE, 10);
        int q = -1;
        for (int i = 0; i < queue.size(); ++i) {
            class_2487 request = queue.method_10602(i);
            if (request.method_25928("token") &&
                    request.method_25926("token").equals(dispatch.token())) {
                if (q != -1) return false; q = i;
            }
        }
        if (q < 0 || !queue.method_10602(q).method_10562("expected").equals(dispatch.expected()))
            return false;
        int index = locate(rows, queue.method_10602(q));
        if (index < 0) return false;
        class_2487 row = rows.method_10602(index);
        class_1799 stack = class_1799.method_7915(row.method_10562("item"));
        for (int slot = 0; slot < destination.method_5439(); ++slot) {
            class_1799 old = destination.method_5438(slot).method_7972();
            if (!destination.method_5437(slot, stack)) continue;
            if (old.method_7960() ? false : !class_1799.method_31577(old, stack)) continue;
            // Room is capped by both the container's slot limit and the stack's own max. Example:
            // limit 64, max 16 and 10 already in the slot give room 6; a row of 20 moves 6 and
            // keeps 14.
            int room = Math.min(destination.method_5444(), stack.method_7914()) - old.method_7947();
            if (room <= 0) continue;
            int amount = Math.min(room, stack.method_7947());
            class_1799 next = old.method_7960() ? stack.method_46651(amount) :
                    old.method_46651(old.method_7947() + amount);
            class_1799 remaining = stack.method_7972();
            remaining.method_7934(amount);
            // A fully moved row leaves both lists; a partial one is rewritten and its request
            // snapshot refreshed, so the request still locates the row after commit.
            if (remaining.method_7960()) { rows.method_10536(index); queue.method_10536(q); }
            else {
                row.method_10566("item", remaining.method_7953(new class_2487()));
                queue.method_10602(q).method_10566("expected", row.method_10553());
            }
            after.method_10566(QUEUE, queue);
            // The slot is written before the commit and read back; if the container did not keep
            // the new stack or commit refuses, the old stack is put back.
            destination.method_5447(slot, next);
            if (class_1799.method_7973(destination.method_5438(slot), next) &&
                    commit(player, before, after)) { destination.method_5431(); return true; }
            destination.method_5447(slot, old); // roll the slot back when the commit fails
            destination.method_5431(); return false;
        }
        // Reached when no slot can take any of the stack; nothing is written.
        return false;
    }

    private static boolean safeCollected(class_1799 stack) {
        // Rejects oversized stacks, hoarder crates and containers that carry nested items.
        if (stack.method_7960() || stack.method_7947() > stack.method_7914() ||
                stack.method_7947() > 127) return false;
        class_2487 nbt = stack.method_7969();
        // A stack with no tag data passes once the size checks hold.
        if (nbt == null) return true;
        if (nbt.method_10577("HoarderCrate")) return false;
        for (String key : List.of("BlockEntityTag", "Inventory", "ToolsInventory",
                "Upgrades", "CraftingInventory")) {
            class_2487 body = nbt.method_10562(key);
            if (!body.method_10554("Items", 10).isEmpty()) return false;
        }
        if (!nbt.method_10554("Items", 10).isEmpty()) return false;
        String id = class_7923.field_41178.method_10221(stack.method_7909()).toString();
        // Items whose id starts with wands:magic_bag_ pass only when the tag's "total" is 0 or
        // below.
        return !id.startsWith("wands:magic_bag_") || nbt.method_10550("total") <= 0;
    }

    /**
     * Moves the stack in one slot of the container at pos into the stash as a new row with a fresh
     * token and queues it for sorting at once. expected must equal the slot's stack exactly; the
     * stack is stored whole, not merged into other rows, and needs a free row under min(432,
     * hr.cap).
     */
    public static boolean collect(class_3222 player, class_2338 pos, int slot,
                                  class_1799 expected) {
        var state = BlacksmithState.get(player).player(player.method_5667());
        // Only containers linked as uncategorized feed the stash.
        if (!"uncategorized".equals(state.links.get(pos))) return false;
        class_1263 source = BlacksmithForge.destination(player, pos);
        class_2487 before = bank(player);
        if (source == null || before == null || slot < 0 || slot >= source.method_5439() ||
                expected == null || !class_1799.method_7973(source.method_5438(slot), expected) ||
                !safeCollected(expected)) return false;
        int capacity = Math.min(432, score(player, "hr.cap"));
        class_2487 after = before.method_10553();
        class_2499 rows = after.method_10554("items", 10);
        if (rows.size() >= capacity) return false;
        class_2487 row = newRow(expected);
        UUID token = UUID.randomUUID();
        row.method_25927(TOKEN, token);
        rows.add(row);
        after.method_10566("items", rows);
        class_2499 queue = after.method_10554(QUEUE, 10);
        class_2487 request = new class_2487();
        request.method_25927("token", token);
        request.method_10566("expected", row.method_10553());
        queue.add(request);
        after.method_10566(QUEUE, queue);
        // The slot is emptied first and read back; if it did not clear or commit refuses, a copy
        // of expected is put back so a failed call leaves the container holding the stack.
        source.method_5447(slot, class_1799.field_8037);
        if (!source.method_5438(slot).method_7960() || !commit(player, before, after)) {
            source.method_5447(slot, expected.method_7972());
            source.method_5431();
            return false;
        }
        source.method_5431();
        return true;
    }

    /**
     * Places one queued row into a matching linked container and returns true only after a
     * committed move. Within the pass budgets it rotates through requests from the player's cursor
     * and, per request, through links from that token's saved index. Stale requests met on the way
     * are dropped, and if nothing moved that pruning alone is committed.
     */
    public static boolean sortOne(class_3222 player) {
        if (!BlacksmithForge.hasSortingSteward(player)) return false;
        class_2487 before = bank(player);
        if (before == null) return false;
        class_2499 queue = before.method_10554(QUEUE, 10);
        if (queue.isEmpty()) return false;
        class_2487 after = before.method_10553();
        class_2499 rows = after.method_10554("items", 10);
        class_2499 pending = after.method_10554(QUEUE, 10);
        boolean pruned = false;
        var state = BlacksmithState.get(player).player(player.method_5667());
        Cursor cursor = CURSORS.computeIfAbsent(player, p -> new Cursor());
        ArrayList<Map.Entry<class_2338, String>> links = new ArrayList<>(state.links.entrySet());
        int inspected = 0;
        for (int checked = 0; checked < MAX_REQUESTS_PER_PASS && !pending.isEmpty() &&
                inspected < MAX_LINKS_PER_PASS; ++checked) {
            // The cursor advances on every pick, so the next call starts after the last entry
            // tried.
            int q = Math.floorMod(cursor.request++, pending.size());
            class_2487 request = pending.method_10602(q);
            int index = locate(rows, request);
            // After removing entry q, stepping the cursor back makes the next pick land on the
            // same index, which now holds the following entry.
            if (index < 0) { pending.method_10536(q); --cursor.request; pruned = true; continue; }
            class_2487 row = rows.method_10602(index);
            class_1799 stack = class_1799.method_7915(row.method_10562("item"));
            String category = BlacksmithForge.category(stack);
            UUID token = request.method_25926("token");
            // The link map is cleared once it holds more than 864 tokens, bounding its size;
            // rotation then restarts from link 0 for every token.
            if (cursor.links.size() > MAX_REQUESTS_PER_PASS * 108) cursor.links.clear();
            for (int checkedLink = 0; checkedLink < links.size() &&
                    inspected < MAX_LINKS_PER_PASS; ++checkedLink, ++inspected) {
                // Each inspection, matched or not, advances this token's saved index and counts
                // toward the 16-check budget; reducing modulo the current link count keeps an
                // index saved when more links existed in range. Example: with 3 links and saved
                // index 2, link 2 is tried and 0 is saved.
                int nextLink = cursor.links.getOrDefault(token, 0);
                cursor.links.put(token, (nextLink + 1) % links.size());
                var link = links.get(nextLink % links.size());
                if (!BlacksmithForge.matches(link.getValue(), category)) continue;
                class_1263 destination = BlacksmithForge.destination(player, link.getKey());
                if (destination == null) continue;
                for (int slot = 0; slot < destination.method_5439(); ++slot) {
                    class_1799 old = destination.method_5438(slot).method_7972();
                    if (!destination.method_5437(slot, stack)) continue;
                    if (old.method_7960() ? false : !class_1799.method_31577(old, stack)) continue;
                    int room = Math.min(destination.method_5444(), stack.method_7914()) - old.method_7947();
                    if (room <= 0) continue;
                    int count = Math.min(room, stack.method_7947());
                    class_1799 next = old.method_7960() ? stack.method_46651(count) :
                            old.method_46651(old.method_7947() + count);
                    class_1799 remaining = stack.method_7972();
                    remaining.method_7934(count);
                    // A fully moved row leaves rows and queue, and its saved link index is
                    // forgotten.
                    if (remaining.method_7960()) { rows.method_10536(index); pending.method_10536(q); cursor.links.remove(token); }
                    else {
                        row.method_10566("item", remaining.method_7953(new class_2487()));
                        request.method_10566("expected", row.method_10553());
                    }
                    after.method_10566(QUEUE, pending); destination.method_5447(slot, next);
                    if (class_1799.method_7973(destination.method_5438(slot), next) && commit(player, before, after)) {
                        destination.method_5431(); return true;
                    }
                    // Same rollback as deliver: the old stack returns to the slot when the write
                    // did not hold or commit refused.
                    destination.method_5447(slot, old); destination.method_5431(); return false;
                }
            }
        }
        // Reached when no slot took anything in this pass.
        if (pruned) { after.method_10566(QUEUE, pending); commit(player, before, after); }
        return false;
    }
}
