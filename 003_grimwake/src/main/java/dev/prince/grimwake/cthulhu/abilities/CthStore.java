/*
 * Keeps one record per player UUID and converts the whole map to and from a tag tree. get fetches
 * or creates the store under a fixed name, with read as the loader; p hands out records made on
 * first access; and method_75 writes every field back. read drops ids listed in
 * CthulhuAbilities.RETIRED from cooldowns, uses and binds, and clamps the gate selection and level
 * override into range, so callers can rely on those bounds after a load.
 */
package dev.prince.grimwake.cthulhu.abilities;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Per-player Eldritch Abilities data saved with the overworld: cooldown
 * deadlines, binds, gate selection and slots, a stashed tag, the berserk
 * flag, the level override and per-ability use counts.
 */
public final class CthStore extends class_18 {
    public static final int GATES = 4;
    public static final int TEMP = 3;

    /**
     * A mutable per-player record; every field that method_75 writes is read back by read under
     * the same key.
     */
    public static final class P {
        /** ability id -> deadline. */
        public final Map<String, Long> ready = new HashMap<>();

        public String bindA = "";
        public String bindB = "";

        // Forbidden Gates.
        /** 0-3: the selected gate. */
        public int gateSel;
        public long gateReady;
        /** One slot per gate. */
        public final class_2487[] gates = {new class_2487(), new class_2487(),
                new class_2487(), new class_2487()};
        public net.minecraft.class_2487 back = new net.minecraft.class_2487();
        /** Whether berserk is on; defaults to true. */
        public boolean berserk = true;

        /** The level set by an operator (0 = follow the devoured count). */
        public int levelSet;

        /** Per-ability use counts. */
        public final java.util.Map<String, Integer> uses = new HashMap<>();

        /** Time left until the id is ready, never negative. */
        public long ready(String id, long now) {
            // Returns the time left before the stored deadline. With a deadline of 1200, now at
            // 1000 gives 200 and now at 1300 gives 0; an id never stored also gives 0.
            Long end = ready.get(id);
            return end == null ? 0 : Math.max(0, end - now);
        }

    }

    /**
     * Records keyed by player UUID. p adds a fresh record on first lookup, so merely reading a
     * player's data creates an entry that method_75 then writes out.
     */
    final Map<UUID, P> players = new HashMap<>();

    public static CthStore get(MinecraftServer server) {
        return server.method_30002().method_17983()
                .method_17924(CthStore::read, CthStore::new, "grimwake_cthulhu_abilities");
    }

    public P p(UUID id) {
        return players.computeIfAbsent(id, key -> new P());
    }

    public P p(class_3222 player) {
        return p(player.method_5667());
    }

    /** A missing or retired bind id becomes empty. */
    private static String keep(String id) {
        // Checking RETIRED makes a bind to a retired id load as empty, the same as a missing one.
        return id == null ? "" : CthulhuAbilities.RETIRED.contains(id) ? "" : id;
    }

    public static CthStore read(net.minecraft.class_2487 root) {
        CthStore store = new CthStore();
        for (net.minecraft.class_2520 element : root.method_10554("players", 10)) {
            // Entries that are not compounds or have no id are skipped; a later entry with an id
            // already seen replaces the earlier one.
            if (!(element instanceof net.minecraft.class_2487 tag) || !tag.method_25928("id")) {
                continue;
            }
            P record = new P();
            net.minecraft.class_2487 ready = tag.method_10562("ready");
            for (String id : ready.method_10541()) {
                if (!CthulhuAbilities.RETIRED.contains(id))
                    record.ready.put(id, ready.method_10537(id));
            }
            record.bindA = keep(tag.method_10558("bindA"));
            record.bindB = keep(tag.method_10558("bindB"));
            // Clamped to 0..3, so a saved 7 loads as 3 and a saved -2 loads as 0.
            record.gateSel = Math.max(0, Math.min(GATES - 1, tag.method_10550("gateSel")));
            record.gateReady = tag.method_10537("gateReady");
            net.minecraft.class_2499 keys = tag.method_10554("gates", 10);
            // Copies at most GATES slots; extra entries are ignored, and missing ones keep the
            // empty tags that P created.
            for (int i = 0; i < GATES && i < keys.size(); i++) {
                record.gates[i] = keys.method_10602(i);
            }
            record.back = tag.method_10562("back");
            // Clamped to 0..10, so any negative value loads as 0, which means the level follows
            // the devoured count.
            record.levelSet = Math.max(0, Math.min(10, tag.method_10550("levelSet")));
            // Defaults to true when the key is missing.
            record.berserk = !tag.method_10545("berserk") || tag.method_10577("berserk");
            net.minecraft.class_2487 uses = tag.method_10562("uses");
            for (String id : uses.method_10541()) {
                if (!CthulhuAbilities.RETIRED.contains(id))
                    record.uses.put(id, uses.method_10550(id));
            }
            store.players.put(tag.method_25926("id"), record);
        }
        return store;
    }

    @Override
    public net.minecraft.class_2487 method_75(net.minecraft.class_2487 root) {
        net.minecraft.class_2499 list = new net.minecraft.class_2499();
        players.forEach((id, record) -> {
            net.minecraft.class_2487 tag = new net.minecraft.class_2487();
            tag.method_25927("id", id);
            net.minecraft.class_2487 ready = new net.minecraft.class_2487();
            record.ready.forEach(ready::method_10544);
            tag.method_10566("ready", ready);
            tag.method_10582("bindA", record.bindA);
            tag.method_10582("bindB", record.bindB);
            tag.method_10569("gateSel", record.gateSel);
            tag.method_10544("gateReady", record.gateReady);
            net.minecraft.class_2499 keys = new net.minecraft.class_2499();
            // All four slots are written every time, so read finds a full list.
            for (int i = 0; i < GATES; i++) {
                keys.add(record.gates[i]);
            }
            tag.method_10566("gates", keys);
            tag.method_10566("back", record.back);
            tag.method_10569("levelSet", record.levelSet);
            tag.method_10556("berserk", record.berserk);
            net.minecraft.class_2487 uses = new net.minecraft.class_2487();
            record.uses.forEach(uses::method_10569);
            tag.method_10566("uses", uses);
            list.add(tag);
        });
        root.method_10566("players", list);
        return root;
    }
}
