package dev.prince.grimwake.cthulhu.fauna;

import dev.prince.grimwake.client.OriginFxGate;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;

/**
 * The fauna's graphics budget: one reading of the effects tier (0 to 2), used to scale the
 * population target.
 */
public final class FaunaBudget {
    private FaunaBudget() {
    }

    /** A dedicated server has no screen, so it always counts as full quality. */
    private static final boolean CLIENT =
            FabricLoader.getInstance().getEnvironmentType()
                    == EnvType.CLIENT;

    public static int effects() {
        if (!CLIENT) return 2;
        try {
            // An out-of-range tier is clamped into 0..2. Any failure reading the gate falls back
            // to full quality.
            return Math.max(0, Math.min(2, Holder.effects()));
        } catch (RuntimeException | LinkageError ignored) {
            return 2;
        }
    }

    /**
     * Population target for a dome radius, scaled to the effects tier, at least 5 (3 on the lowest
     * tier) and never above hardCap.
     */
    public static int target(double radius, int hardCap) {
        int fx = effects();
        double f = fx >= 2 ? 1.0 : (fx == 1 ? 0.6 : 0.3);
        // Radius 40 on tier 1: max(6, 22) * 0.6 = 13.2, rounded to 13. Radius 5 on tier 0: 6 * 0.3
        // = 1.8, rounded to 2 and then raised to 3.
        int t = (int) Math.round(Math.max(6.0, radius * 0.55) * f);
        // hardCap wins over the 3 or 5 floor. A hardCap below 1 still yields 1.
        return Math.max(1, Math.min(hardCap, Math.max(fx == 0 ? 3 : 5, t)));
    }

    /** Keeps the client-only gate class from loading until it is actually asked. */
    private static final class Holder {
        static int effects() {
            return OriginFxGate.level(3);
        }
    }
}
