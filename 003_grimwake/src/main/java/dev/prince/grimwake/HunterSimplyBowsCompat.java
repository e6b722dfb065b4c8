/*
 * Carries per-shot arrow-saving state on the current thread between hook calls. begin opens a Shot
 * for an eligible player, and decide computes HunterArchery.arrowSaving once and then reuses it.
 * free and spawned read that result to report a free shot or to mark spawned arrows, and end
 * clears the state.
 */
package dev.prince.grimwake;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1665;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

public final class HunterSimplyBowsCompat {
    // The shot in progress on this thread; arrow saving is decided once per shot.
    private static final ThreadLocal<Shot> CURRENT = new ThreadLocal<>();

    private static final class Shot {
        final class_3222 player;
        boolean decided;
        int saving;

        Shot(class_3222 player) {
            this.player = player;
        }
    }

    /**
     * Clears any leftover state first, so a shot from an ineligible user never inherits an earlier
     * one.
     */
    public static void begin(class_1309 user) {
        CURRENT.remove();
        if (user instanceof class_3222 player && HunterArchery.eligible(player)) {
            CURRENT.set(new Shot(player));
        }
    }

    public static int decide(class_1309 user, class_1799 ammo) {
        Shot shot = CURRENT.get();
        // A call for an entity other than the shooter gets 0 and leaves the cached decision alone.
        if (shot == null || shot.player != user) return 0;
        if (!shot.decided) {
            shot.decided = true;
            shot.saving = HunterArchery.arrowSaving(shot.player, ammo);
        }
        return shot.saving;
    }

    public static boolean free(class_1309 user) {
        Shot shot = CURRENT.get();
        return shot != null && shot.player == user && shot.decided && shot.saving > 0;
    }

    /**
     * Marks only arrows whose method_24921 is the shooter, and only after decide has produced a
     * positive saving.
     */
    public static void spawned(class_1297 entity) {
        Shot shot = CURRENT.get();
        if (shot != null && shot.saving > 0
                && entity instanceof class_1665 arrow
                && arrow.method_24921() == shot.player) {
            HunterArchery.savedProjectile(arrow, shot.saving);
        }
    }

    public static void end() {
        CURRENT.remove();
    }
}
