/*
 * Saved world data holding one workshop record per player UUID. get() loads it through the
 * server's persistent state manager under the name "grimwake_village_blacksmith". Loading goes
 * through read(), which clamps and filters the stored values, and saving goes through method_75,
 * which writes the same keys back. Callers look up a player's State with player(), change its
 * public fields in place, and then call method_80, as CopperStewards does.
 */
package dev.prince.grimwake.blacksmith;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1262;
import net.minecraft.class_1799;
import net.minecraft.class_18;
import net.minecraft.class_2338;
import net.minecraft.class_2371;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Workshop state for each player, keyed by player UUID. */
public final class BlacksmithState extends class_18 {
    /**
     * Size of each workshop inventory, and the bound on sortQueue slot numbers accepted on load.
     */
    public static final int SLOTS = 108;
    /**
     * Upper bound on storage links: read() loads at most this many and CopperStewards.link refuses
     * new positions beyond it.
     */
    public static final int MAX_LINKS = 512;

    /**
     * One player's workshop; forge stays null until a workshop position is set.
     */
    public static final class State {
        public int level = 0;
        public int mastery;
        public int ironReserve;
        public int theme;
        public long anvilReadyAt;
        public boolean roam;
        public String dimension = "";
        public class_2338 forge;
        /**
         * Fixed length of SLOTS, pre-filled with the empty stack, so reads by index never go out
         * of bounds for 0..107.
         */
        public final class_2371<class_1799> inventory = class_2371.method_10213(SLOTS, class_1799.field_8037);
        public final java.util.Map<class_2338, String> links = new java.util.LinkedHashMap<>();
        // Queued items keyed by their destination slot.
        public final java.util.Map<Integer, class_1799> sortQueue = new java.util.LinkedHashMap<>();
        public final java.util.Set<java.util.UUID> golems = new java.util.HashSet<>();
        /**
         * Loading keeps at most 16 entries.
         */
        public final java.util.Map<java.util.UUID, class_2487> stored = new java.util.LinkedHashMap<>();
        public final java.util.Map<String, Long> masteryAfter = new java.util.HashMap<>();
    }

    public final java.util.Map<java.util.UUID, State> players = new java.util.HashMap<>();

    /**
     * Any lookup creates and keeps an empty State, which will then be written on the next save.
     */
    public State player(java.util.UUID id) { return players.computeIfAbsent(id, key -> new State()); }

    public static BlacksmithState get(class_3222 player) { return get(player.method_5682()); }

    public static BlacksmithState get(MinecraftServer server) {
        return server.method_30002().method_17983().method_17924(
                BlacksmithState::read, BlacksmithState::new, "grimwake_village_blacksmith");
    }

    public static BlacksmithState read(class_2487 tag) {
        BlacksmithState save = new BlacksmithState();
        class_2487 players = tag.method_10562("players");
        // The try wraps each player separately, so a key that is not a UUID skips only that entry;
        // an IllegalArgumentException later in the block leaves that player partly filled.
        for (String key : players.method_10541()) try {
            class_2487 source = players.method_10562(key);
            State state = save.player(java.util.UUID.fromString(key));
            // Clamping examples: a stored level of 9 loads as 5 and -2 as 0; theme is clamped the
            // same way to 0..7.
            state.level = Math.max(0, Math.min(5, source.method_10550("level")));
            state.mastery = Math.max(0, source.method_10550("mastery"));
            state.ironReserve = Math.max(0, source.method_10550("iron"));
            state.roam = source.method_10577("roam");
            state.anvilReadyAt = Math.max(0, source.method_10537("anvilReadyAt"));
            state.theme = Math.max(0, Math.min(7, source.method_10550("theme")));
            state.dimension = source.method_10558("dimension");
            // Without a "forge" key the field stays null, which home() treats as no workshop yet.
            if (source.method_10545("forge")) state.forge = class_2338.method_10092(source.method_10537("forge"));
            class_1262.method_5429(source, state.inventory);
            class_2499 grouped = source.method_10554("sortQueue", 10);
            // Reads at most SLOTS entries, drops slots outside 0..107 and empty stacks, and a
            // repeated slot overwrites the earlier one.
            for (int i = 0; i < Math.min(SLOTS, grouped.size()); i++) {
                class_2487 queued = grouped.method_10602(i);
                int slot = queued.method_10550("slot");
                class_1799 queuedStack = class_1799.method_7915(queued.method_10562("item"));
                if (slot >= 0 && slot < SLOTS && !queuedStack.method_7960()) state.sortQueue.put(slot, queuedStack);
            }
            class_2499 list = source.method_10554("links", 10);
            for (int i = 0; i < Math.min(MAX_LINKS, list.size()); i++) {
                class_2487 link = list.method_10602(i);
                state.links.put(class_2338.method_10092(link.method_10537("pos")), link.method_10558("category"));
            }
            // Each golem string is parsed on its own, so one bad UUID drops only itself.
            for (class_2520 id : source.method_10554("golems", 8))
                try { state.golems.add(java.util.UUID.fromString(id.method_10714())); }
                catch (IllegalArgumentException ignored) {}
            class_2487 hidden = source.method_10562("stored");
            for (String id : hidden.method_10541())
                try {
                    // Entries beyond the 16th are ignored, as are keys that are not UUIDs.
                    if (state.stored.size() < 16)
                        state.stored.put(java.util.UUID.fromString(id), hidden.method_10562(id));
                } catch (IllegalArgumentException ignored) {}
            class_2487 mastery = source.method_10562("masteryAfter");
            for (String recipe : mastery.method_10541()) state.masteryAfter.put(recipe, mastery.method_10537(recipe));
        } catch (IllegalArgumentException ignored) {}
        return save;
    }

    @Override
    public class_2487 method_75(class_2487 root) {
        class_2487 all = new class_2487();
        players.forEach((id, state) -> {
            class_2487 tag = new class_2487();
            tag.method_10569("level", state.level);
            tag.method_10569("mastery", state.mastery);
            tag.method_10569("iron", state.ironReserve);
            tag.method_10556("roam", state.roam);
            tag.method_10582("dimension", state.dimension);
            // Omitting the key when forge is null makes read() leave it null again.
            if (state.forge != null) tag.method_10544("forge", state.forge.method_10063());
            class_1262.method_5426(tag, state.inventory);
            tag.method_10544("anvilReadyAt", state.anvilReadyAt);
            tag.method_10569("theme", state.theme);
            class_2499 grouped = new class_2499();
            state.sortQueue.forEach((slot, stack) -> {
                class_2487 queued = new class_2487();
                queued.method_10569("slot", slot);
                queued.method_10566("item", stack.method_7953(new class_2487()));
                grouped.add(queued);
            });
            tag.method_10566("sortQueue", grouped);
            class_2499 list = new class_2499();
            state.links.forEach((pos, category) -> {
                class_2487 link = new class_2487();
                link.method_10544("pos", pos.method_10063());
                link.method_10582("category", category);
                list.add(link);
            });
            tag.method_10566("links", list);
            class_2499 golems = new class_2499();
            state.golems.forEach(golem -> golems.add(class_2519.method_23256(golem.toString())));
            tag.method_10566("golems", golems);
            class_2487 hidden = new class_2487();
            state.stored.forEach((storedId, stored) -> hidden.method_10566(storedId.toString(), stored.method_10553()));
            tag.method_10566("stored", hidden);
            class_2487 mastery = new class_2487();
            state.masteryAfter.forEach(mastery::method_10544);
            tag.method_10566("masteryAfter", mastery);
            all.method_10566(id.toString(), tag);
        });
        root.method_10566("players", all);
        return root;
    }
}
