/*
 * Keeps, for each player UUID, the set of start page ids already recorded, and persists it as a
 * compound holding one string list per player under "players". get fetches or creates the single
 * stored instance named "grimwake_startpages", using read to load it and the constructor to create
 * it, and method_75 writes it back. mark and clear call method_80 after changing the map; mark
 * does so only when the id was new, so repeated marks add no extra call.
 */
package dev.prince.grimwake.startpages;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.server.MinecraftServer;

/** Per-player set of start page ids that have played on this save. */
public final class StartStore extends class_18 {

    /**
     * A player with no entry has no pages recorded; clear with a null page removes the entry
     * itself rather than leaving an empty set.
     */
    private final Map<UUID, Set<String>> started = new HashMap<>();

    public static StartStore get(MinecraftServer s) {
        return s.method_3847(class_1937.field_25179).method_17983()
                .method_17924(StartStore::read, StartStore::new, "grimwake_startpages");
    }

    public boolean has(UUID id, String page) {
        Set<String> s = started.get(id);
        return s != null && s.contains(page);
    }

    public void mark(UUID id, String page) {
        // Set.add returns false for a page already present, so method_80 runs only when the set
        // actually changes.
        if (started.computeIfAbsent(id, k -> new HashSet<>()).add(page)) method_80();
    }

    /** Clears one variant (or every variant when page is null) so the page plays again. */
    public void clear(UUID id, String page) {
        Set<String> s = started.get(id);
        // An unknown player has nothing to clear and method_80 is not called; for a known player
        // it is called even if the page was absent.
        if (s == null) return;
        if (page == null) started.remove(id);
        else s.remove(page);
        method_80();
    }

    static StartStore read(class_2487 n) {
        StartStore st = new StartStore();
        class_2487 players = n.method_10562("players");
        for (String key : players.method_10541()) {
            // A key that UUID.fromString rejects throws IllegalArgumentException, so only that
            // player is skipped and the others still load.
            try {
                HashSet<String> set = new HashSet<>();
                class_2499 list = players.method_10554(key, 8); // 8 = STRING
                for (int i = 0; i < list.size(); i++) set.add(list.method_10608(i));
                st.started.put(UUID.fromString(key), set);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return st;
    }

    @Override
    public class_2487 method_75(class_2487 n) {
        class_2487 players = new class_2487();
        // Mirror of read: UUID strings as keys, each mapped to a list of page ids; list order
        // follows HashSet iteration and can differ between saves.
        for (Map.Entry<UUID, Set<String>> e : started.entrySet()) {
            class_2499 list = new class_2499();
            for (String p : e.getValue()) list.add(class_2519.method_23256(p));
            players.method_10566(e.getKey().toString(), list);
        }
        n.method_10566("players", players);
        return n;
    }
}
