package dev.prince.grimwake.cthulhu.companion;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Read and write access to the stored patron progress, for migrating it elsewhere.
 */
public final class MigratePatronAccess {
    private MigratePatronAccess() { }

    /** Copy of the offerings each art needs, in order. */
    public static Map<String, Integer> need() { return new LinkedHashMap<>(PatronProgress.NEED); }
    /** Copy of the arts that are gated on tidal offerings. */
    public static Set<String> tidalArts() { return new HashSet<>(PatronProgress.TIDAL); }
    /** Display name of an art, or the id itself when unknown. */
    public static String name(String art) { return PatronProgress.NAME.getOrDefault(art, art); }

    static PatronProgress.Store store(MinecraftServer s) { return PatronProgress.Store.get(s); }
    /** True iff this player has ANY stored state. Read only. */
    public static boolean has(MinecraftServer server, UUID player) {
        PatronProgress.Store s = store(server);
        // A stored zero still counts as state.
        return s.m.containsKey(player) || s.tidal.containsKey(player);
    }
    public static int offerings(MinecraftServer server, UUID player) {
        return store(server).m.getOrDefault(player, 0);
    }
    public static int tidal(MinecraftServer server, UUID player) {
        return store(server).tidal.getOrDefault(player, 0);
    }
    /** Every player with stored progress. */
    public static Set<UUID> ids(MinecraftServer server) {
        PatronProgress.Store s = store(server);
        HashSet<UUID> out = new HashSet<>(s.m.keySet());
        out.addAll(s.tidal.keySet());
        return out;
    }
    /** Raises only, never lowers, and reports whether it changed anything. */
    public static boolean raise(MinecraftServer server, UUID player, int offerings, int tidal) {
        PatronProgress.Store s = store(server);
        boolean changed = false;
        // Missing entries read as 0, so zero or negative input never creates an entry.
        int o = s.m.getOrDefault(player, 0);
        int t = s.tidal.getOrDefault(player, 0);
        if (offerings > o) { s.m.put(player, offerings); changed = true; }
        if (tidal > t) { s.tidal.put(player, tidal); changed = true; }
        // method_80 runs only when a count actually rose, so a migration that changes nothing
        // causes no extra call.
        if (changed) s.method_80();
        return changed;
    }
    /** Negative counts clear the field. */
    public static void setForTests(MinecraftServer server, UUID player, int offerings, int tidal) {
        PatronProgress.Store s = store(server);
        // Once both fields are cleared, has() and ids() stop reporting the player.
        if (offerings < 0) s.m.remove(player); else s.m.put(player, offerings);
        if (tidal < 0) s.tidal.remove(player); else s.tidal.put(player, tidal);
        s.method_80();
    }
}
