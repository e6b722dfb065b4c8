package dev.prince.grimwake.blacksmith;

import java.util.UUID;

/** Creator/recipient return policy. */
public final class SoulReturnRules {
    /**
     * 7 days: 604,800,000 ms.
     */
    public static final long INACTIVITY_MILLIS = 7L * 24L * 60L * 60L * 1_000L;

    private SoulReturnRules() { }

    /**
     * Unknown login (0) or a clock behind lastLogin never counts as expired.
     */
    public static boolean expired(long lastLogin, long now) {
        return lastLogin > 0 && now >= lastLogin && now - lastLogin >= INACTIVITY_MILLIS;
    }

    public static boolean automatic(UUID creator, UUID recipient, long lastLogin, long now,
                                    boolean recipientOnline, boolean retired,
                                    boolean alreadyPending) {
        return creator != null && recipient != null && !creator.equals(recipient)
                && !recipientOnline && !retired && !alreadyPending && expired(lastLogin, now);
    }

    /** Returns the next generation, or 0 when the current one is not positive or already Integer.MAX_VALUE. */
    public static int nextEpoch(int current) {
        return current <= 0 || current >= Integer.MAX_VALUE ? 0 : current + 1;
    }

    /**
     * True when the item carries the known creator and an epoch older than the
     * known positive epoch.
     */
    public static boolean revokedByLedger(UUID knownCreator, int knownEpoch,
                                          UUID itemCreator, int itemEpoch) {
        // With knownEpoch 5, item epoch 4 is revoked, but 5 or 6 is not.
        return knownCreator != null && itemCreator != null
                && knownCreator.equals(itemCreator) && knownEpoch > 0 && itemEpoch < knownEpoch;
    }
}
