package dev.prince.grimwake.gift;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Read/raise access to the gift play-time record for migration. The store lives inside {@link GiftOrb},
 * so migration gets a named surface here.
 *
 * <p>{@link #raise} only ever moves a player's counter upward, and reports whether it wrote anything so
 * the caller knows whether something changed.
 */
public final class MigrateGiftAccess {
    private MigrateGiftAccess() {}

    /** Whether the store has any recorded play time for this account. */
    public static boolean has(MinecraftServer server, UUID id) {
        return GiftOrb.Store.get(server).played.containsKey(id);
    }

    /** Recorded play-time ticks for an account, 0 when untracked. */
    public static int played(MinecraftServer server, UUID id) {
        return GiftOrb.Store.get(server).played.getOrDefault(id, 0);
    }

    /**
     * Raises the account's counter to {@code ticks}, kept below an hour, if that's more than the store
     * already holds. Returns true when the counter was written (and the store marked dirty), false when
     * the account already had an entry and nothing changed.
     */
    public static boolean raise(MinecraftServer server, UUID id, int ticks) {
        GiftOrb.Store st = GiftOrb.Store.get(server);
        int now = st.played.getOrDefault(id, 0);
        // ticks 100,000 becomes 71,999. With 500 held and ticks 300, the counter stays at 500.
        int to = Math.max(now, Math.min(GiftOrb.HOUR - 1, ticks)); // below an hour, so no orb is owed at once
        // Write whenever the account has no entry yet, or the counter goes up.
        if (to == now && st.played.containsKey(id)) {
            // The account already holds at least this much, so nothing is written.
            return false;
        }
        st.played.put(id, to);
        st.method_80();
        return true;
    }

    /** Test-only: overwrites the counter unconditionally (including downward); negative removes it. */
    public static void setForTests(MinecraftServer server, UUID id, int ticks) {
        GiftOrb.Store st = GiftOrb.Store.get(server);
        if (ticks < 0) {
            // Removing the entry makes has() false and played() return 0.
            st.played.remove(id);
        } else {
            st.played.put(id, ticks);
        }
        st.method_80();
    }
}
