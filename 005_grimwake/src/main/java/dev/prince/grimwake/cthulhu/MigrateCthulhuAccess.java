package dev.prince.grimwake.cthulhu;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Access to the Eldritch records kept in {@link CthulhuStore}, for migration code and tests.
 */
public final class MigrateCthulhuAccess {
    private MigrateCthulhuAccess() {}

    /** The Eldritch progress record of a player, live (not a copy). */
    public static CthulhuStore.P record(MinecraftServer server, UUID id) {
        // Returns null when the id has no record.
        return CthulhuStore.get(server).players.get(id);
    }

    /** Every Eldritch record id, as a snapshot copy (safe to iterate while records are removed). */
    public static Set<UUID> ids(MinecraftServer server) {
        return new HashSet<>(CthulhuStore.get(server).players.keySet());
    }

    /** Drop one Eldritch record by id and mark the store dirty if it existed. */
    public static void removeForTests(MinecraftServer server, UUID id) {
        CthulhuStore store = CthulhuStore.get(server);
        // The store is marked dirty only when a record was actually removed.
        if (store.players.remove(id) != null) store.method_80();
    }
}
