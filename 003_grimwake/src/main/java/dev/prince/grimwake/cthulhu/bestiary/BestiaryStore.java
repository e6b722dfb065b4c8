/*
 * Keeps one record per player UUID in saved data attached to the overworld, so every dimension
 * shares the same records. read rebuilds the records from a tag and drops entries without a usable
 * id, strings that fail to parse, and anything past the per-list caps. method_75 writes every
 * record back in the same shape. A record's stored on set only counts once set is true; until then
 * effectiveOn answers DEFAULT_ON, and claim copies that default in before the first edit. Callers
 * in this package call method_80 on the store after each change.
 */
package dev.prince.grimwake.cthulhu.bestiary;

/**
 * Per-player Bestiary choice plus seen and slain species, persisted in the
 * overworld's persistent state. Players who never changed their choice use
 * DEFAULT_ON until they claim one.
 */
public final class BestiaryStore extends net.minecraft.class_18 {

    /** default ON-set for players who never made a choice */
    public static final java.util.List<String> DEFAULT_ON =
            java.util.List.of("grimwake_reborn:domain_piranha",
                    "minecraft:cod", "minecraft:salmon",
                    "minecraft:tropical_fish", "minecraft:pufferfish");

    /** ceiling on stored ON ids per player */
    public static final int MAX_STORED = 64;

    public static final class Rec {
        /**
         * False means the player never edited their choice, and on is then ignored by effectiveOn.
         */
        public boolean set;
        /**
         * LinkedHashSet keeps insertion order, which toggle relies on to evict the oldest id first
         * once MAX_STORED is reached.
         */
        public final java.util.LinkedHashSet<String> on = new java.util.LinkedHashSet<>();
        public final java.util.LinkedHashSet<String> seen = new java.util.LinkedHashSet<>();
        public final java.util.LinkedHashSet<String> slain = new java.util.LinkedHashSet<>();

        /** what the live game actually honours */
        public java.util.Collection<String> effectiveOn() {
            // When set is true this returns the record's own set, so later changes to on show
            // through it.
            return set ? on : DEFAULT_ON;
        }

        /** claim-on-first-change: snapshot the default into the stored ON-SET */
        public void claim() {
            // Only the first call copies the default. Example: a default player who disables cod
            // gets all five defaults stored, then cod removed, leaving four.
            if (!set) {
                on.clear();
                on.addAll(DEFAULT_ON);
                set = true;
            }
        }
    }

    final java.util.Map<java.util.UUID, Rec> players = new java.util.HashMap<>();

    /**
     * Every lookup goes through the overworld under one key, so a player's record is the same
     * whatever dimension they are in.
     */
    public static BestiaryStore get(net.minecraft.server.MinecraftServer server) {
        net.minecraft.class_3218 overworld = server.method_30002();
        return overworld.method_17983().method_17924(BestiaryStore::read, BestiaryStore::new,
                "grimwake_cth4_bestiary");
    }

    public Rec rec(java.util.UUID id) {
        // Looking up an unknown UUID stores a new empty record, which is why read-only callers
        // check has first.
        return players.computeIfAbsent(id, u -> new Rec());
    }

    public boolean has(java.util.UUID id) {
        return players.containsKey(id);
    }

    public static BestiaryStore read(net.minecraft.class_2487 tag) {
        BestiaryStore s = new BestiaryStore();
        // list element types: 10 = compound, 8 = string
        for (net.minecraft.class_2520 el :
                tag.method_10554("players", 10)) {
            // Elements that aren't compounds, or that lack the id entry, are skipped.
            if (!(el instanceof net.minecraft.class_2487 e) || !e.method_25928("id")) continue;
            Rec r = new Rec();
            r.set = e.method_10577("set");
            // Caps while loading: on keeps at most MAX_STORED valid ids and seen and slain at most
            // 512 each, the same limits used when adding at runtime; any entries past a cap are
            // dropped in list order.
            for (net.minecraft.class_2520 o : e.method_10554("on", 8))
                if (r.on.size() < MAX_STORED && valid(o.method_10714())) r.on.add(o.method_10714());
            for (net.minecraft.class_2520 o : e.method_10554("seen", 8))
                if (r.seen.size() < 512 && valid(o.method_10714())) r.seen.add(o.method_10714());
            for (net.minecraft.class_2520 o : e.method_10554("slain", 8))
                if (r.slain.size() < 512 && valid(o.method_10714())) r.slain.add(o.method_10714());
            // A repeated UUID in the tag replaces the earlier record.
            s.players.put(e.method_25926("id"), r);
        }
        return s;
    }

    private static boolean valid(String id) {
        // An id string counts as valid only when parsing it returns non-null.
        return net.minecraft.class_2960.method_12829(id) != null;
    }

    @Override
    public net.minecraft.class_2487 method_75(net.minecraft.class_2487 tag) {
        net.minecraft.class_2499 list = new net.minecraft.class_2499();
        // Every record is written, including those with set false, so seen and slain survive for
        // players still on the default.
        players.forEach((id, r) -> {
            net.minecraft.class_2487 e = new net.minecraft.class_2487();
            e.method_25927("id", id);
            e.method_10556("set", r.set);
            net.minecraft.class_2499 on = new net.minecraft.class_2499();
            for (String s : r.on) on.add(net.minecraft.class_2519.method_23256(s));
            e.method_10566("on", on);
            net.minecraft.class_2499 seen = new net.minecraft.class_2499();
            for (String s : r.seen) seen.add(net.minecraft.class_2519.method_23256(s));
            e.method_10566("seen", seen);
            net.minecraft.class_2499 slain = new net.minecraft.class_2499();
            for (String s : r.slain) slain.add(net.minecraft.class_2519.method_23256(s));
            e.method_10566("slain", slain);
            list.add(e);
        });
        tag.method_10566("players", list);
        return tag;
    }
}
