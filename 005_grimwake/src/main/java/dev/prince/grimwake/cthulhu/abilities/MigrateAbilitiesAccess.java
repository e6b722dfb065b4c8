package dev.prince.grimwake.cthulhu.abilities;

/** Exposes CthStore player records outside this package. */
public final class MigrateAbilitiesAccess {
    private MigrateAbilitiesAccess() {}

    public static CthStore.P record(net.minecraft.server.MinecraftServer server, java.util.UUID id) {
        // Only reads; no record is created and nothing is marked changed.
        return CthStore.get(server).players.get(id);
    }

    /** A snapshot copy: callers may iterate it while removing from the store. */
    public static java.util.Set<java.util.UUID> ids(net.minecraft.server.MinecraftServer server) {
        return new java.util.HashSet<>(CthStore.get(server).players.keySet());
    }

    /** Drop a record; the store is only marked dirty when one was actually removed. */
    public static void removeForTests(net.minecraft.server.MinecraftServer server, java.util.UUID id) {
        CthStore store = CthStore.get(server);
        if (store.players.remove(id) != null) store.method_80();
    }
}
