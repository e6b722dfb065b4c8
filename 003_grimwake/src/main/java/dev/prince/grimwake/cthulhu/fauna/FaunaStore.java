/*
 * Keeps each player's on or off choice per species id, keyed by player UUID and saved with the
 * overworld's persistent state. get loads the single instance stored under KEY, or creates it,
 * using read for saved data. set and clear change the map and flag the state for saving. read and
 * method_75 turn the map into and out of NBT lists of players, each with an id and its picks.
 */
package dev.prince.grimwake.cthulhu.fauna;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.server.MinecraftServer;

/**
 * Per-player fauna choices, saved with the overworld's persistent state. A player absent
 * from the map has made no choices.
 */
public final class FaunaStore extends class_18 {
    public static final String KEY = "grimwake_cth3_fauna";
    public static final int MAX_ON = 12;

    /**
     * Inner maps are LinkedHashMaps, so picks keep their insertion order through save and load.
     */
    final Map<UUID, Map<String, Boolean>> picks = new HashMap<>();

    public static FaunaStore get(MinecraftServer s) {
        return s.method_30002().method_17983()
                .method_17924(FaunaStore::read, FaunaStore::new, KEY);
    }

    /** Tri-state on purpose: null when the player made no choice for this species. */
    public Boolean explicit(UUID player, String speciesId) {
        Map<String, Boolean> m = picks.get(player);
        return m == null ? null : m.get(speciesId);
    }

    public void set(UUID player, String speciesId, boolean on) {
        // Setting the same id again overwrites the old choice: true then false leaves false, still
        // in the first position.
        picks.computeIfAbsent(player, k -> new LinkedHashMap<>()).put(speciesId, on);
        method_80();
    }

    public void clear(UUID player) {
        // The state is only flagged for saving when the player actually had an entry.
        if (picks.remove(player) != null) method_80();
    }

    public boolean touched(UUID player) {
        Map<String, Boolean> m = picks.get(player);
        return m != null && !m.isEmpty();
    }

    public static FaunaStore read(class_2487 root) {
        FaunaStore st = new FaunaStore();
        for (class_2520 el : root.method_10554("players", 10)) {
            // Type 10 asks for compound elements, and player entries without an id are skipped.
            if (!(el instanceof class_2487 p) || !p.method_25928("id")) continue;
            LinkedHashMap<String, Boolean> m = new LinkedHashMap<>();
            for (class_2520 pe : p.method_10554("picks", 10)) {
                // Picks without an "s" key are dropped, and at most 512 are read per player.
                if (pe instanceof class_2487 pick && pick.method_10545("s") && m.size() < 512) {
                    m.put(pick.method_10558("s"), pick.method_10577("on"));
                }
            }
            // Players left with no picks are not stored, so touched stays false for them.
            if (!m.isEmpty()) st.picks.put(p.method_25926("id"), m);
        }
        return st;
    }

    @Override
    public class_2487 method_75(class_2487 root) {
        class_2499 players = new class_2499();
        picks.forEach((id, m) -> {
            // Empty maps are skipped so they are never written out.
            if (m.isEmpty()) return;
            class_2487 p = new class_2487();
            p.method_25927("id", id);
            class_2499 lst = new class_2499();
            m.forEach((s, on) -> {
                class_2487 pick = new class_2487();
                pick.method_10582("s", s);
                pick.method_10556("on", on);
                lst.add(pick);
            });
            p.method_10566("picks", lst);
            players.add(p);
        });
        root.method_10566("players", players);
        return root;
    }
}
