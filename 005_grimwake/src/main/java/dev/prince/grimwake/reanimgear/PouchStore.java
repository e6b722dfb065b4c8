/*
 * Persistent world data for pouches, loaded or created through get() under NAME in the world
 * server.method_30002() returns. read() builds bags from the "owners" compound, and method_75
 * writes them back keyed by UUID string, leaving out empty bags. Pieces are held as saved
 * compounds and rebuilt into stacks on demand. remove() calls method_80 after a removal; bag(),
 * peek() and find() do not.
 */
package dev.prince.grimwake.reanimgear;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1799;
import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.server.MinecraftServer;

/** The reanimator pouches, one bag per player UUID, persistent: the
 * pieces held, an overflow list and an unseen counter. Empty bags are
 * not saved. */
public final class PouchStore extends class_18 {
    /**
     * get() loads under this name, so a different name would read a different, initially empty
     * store.
     */
    public static final String NAME = "grimwake_reanimator_pouch";

    /** A stored piece: its id, the saved item, where it came from ("" when
     *  unknown) and when it was stored. */
    public record Entry(java.util.UUID pid, class_2487 item, String from, long at) {
        public class_1799 stack() {
            return class_1799.method_7915(item);
        }

        /**
         * Each new piece gets a random pid, and a null origin is stored as "" so later string
         * comparisons need no null check.
         */
        static Entry of(class_1799 stack, String from, long at) {
            return new Entry(java.util.UUID.randomUUID(),
                    stack.method_7953(new class_2487()), from == null ? "" : from, at);
        }

        class_2487 write() {
            class_2487 tag = new class_2487();
            tag.method_25927("pid", pid);
            tag.method_10566("item", item.method_10553());
            tag.method_10582("from", from);
            tag.method_10544("at", at);
            return tag;
        }

        /**
         * An entry saved without "pid" gets a fresh random id on each load, so its id is not
         * stable across restarts.
         */
        static Entry read(class_2487 tag) {
            return new Entry(tag.method_25928("pid") ? tag.method_25926("pid")
                    : java.util.UUID.randomUUID(), tag.method_10562("item").method_10553(),
                    tag.method_10558("from"), tag.method_10537("at"));
        }
    }

    /**
     * empty() needs all three parts clear, so a nonzero unseen keeps an otherwise empty bag in the
     * save.
     */
    public static final class Bag {
        public final List<Entry> items = new ArrayList<>();
        public final List<Entry> overflow = new ArrayList<>();
        public int unseen;

        boolean empty() {
            return items.isEmpty() && overflow.isEmpty() && unseen == 0;
        }
    }

    /**
     * LinkedHashMap keeps owners in the order their bags were first created, and that is the order
     * method_75 writes them.
     */
    final Map<java.util.UUID, Bag> bags = new LinkedHashMap<>();

    public static PouchStore get(MinecraftServer server) {
        return server.method_30002().method_17983().method_17924(
                PouchStore::read, PouchStore::new, NAME);
    }

    /**
     * Creates and inserts a bag for a new owner, where peek() only looks.
     */
    public Bag bag(java.util.UUID owner) {
        return bags.computeIfAbsent(owner, id -> new Bag());
    }

    public Bag peek(java.util.UUID owner) {
        return bags.get(owner);
    }

    /** The piece by id, or null if it is no longer in the pouch. */
    public Entry find(java.util.UUID owner, java.util.UUID pid) {
        // Searches items only; a piece in overflow is not found here.
        Bag bag = bags.get(owner);
        if (bag == null || pid == null) return null;
        for (Entry entry : bag.items) {
            if (entry.pid().equals(pid)) return entry;
        }
        return null;
    }

    public Entry remove(java.util.UUID owner, java.util.UUID pid) {
        // Removes the first piece with that pid from items only, then marks the store changed
        // through method_80.
        Bag bag = bags.get(owner);
        if (bag == null || pid == null) return null;
        java.util.Iterator<Entry> iterator = bag.items.iterator();
        while (iterator.hasNext()) {
            Entry entry = iterator.next();
            if (entry.pid().equals(pid)) {
                iterator.remove();
                method_80();
                return entry;
            }
        }
        return null;
    }

    public static PouchStore read(class_2487 tag) {
        PouchStore store = new PouchStore();
        class_2487 owners = tag.method_10562("owners");
        for (String key : owners.method_10541()) {
            java.util.UUID id;
            // Owner keys that don't parse as UUIDs are skipped without error.
            try { id = java.util.UUID.fromString(key); }
            catch (IllegalArgumentException ignored) { continue; }
            class_2487 o = owners.method_10562(key);
            Bag bag = new Bag();
            // Type 10 asks for a list of compound tags, the form Entry.write produces.
            class_2499 items = o.method_10554("items", 10);
            for (int i = 0; i < items.size(); i++) {
                bag.items.add(Entry.read(items.method_10602(i)));
            }
            class_2499 over = o.method_10554("overflow", 10);
            for (int i = 0; i < over.size(); i++) {
                bag.overflow.add(Entry.read(over.method_10602(i)));
            }
            bag.unseen = o.method_10550("unseen");
            store.bags.put(id, bag);
        }
        return store;
    }

    public class_2487 method_75(class_2487 tag) {
        class_2487 owners = new class_2487();
        bags.forEach((id, bag) -> {
            // Empty bags are dropped from the save, so after a reload such an owner has no bag
            // until bag() creates one.
            if (bag.empty()) return;
            class_2487 o = new class_2487();
            class_2499 items = new class_2499();
            for (Entry entry : bag.items) items.add(entry.write());
            class_2499 over = new class_2499();
            for (Entry entry : bag.overflow) over.add(entry.write());
            o.method_10566("items", items);
            o.method_10566("overflow", over);
            o.method_10569("unseen", bag.unseen);
            owners.method_10566(id.toString(), o);
        });
        tag.method_10566("owners", owners);
        // read() never checks this version number.
        tag.method_10569("version", 1);
        return tag;
    }
}
