package dev.prince.grimwake;

/** Race stat scaling. Magnitudes are scaled by the difficulty factor and the
 * clamped per-race custom multiplier. */
public final class RaceStats {
    public static double scale(int difficulty, double raceMultiplier) {
        // The table is indexed by difficulty clamped to 0..3, so -1 reads 0.85 and 7 reads 1.15.
        double[] base = {0.85, 0.90, 1.00, 1.15};
        int level = Math.max(0, Math.min(base.length - 1, difficulty));
        // A non-finite multiplier counts as 1.0, and others are clamped to 0.5..2.0. Difficulty 2
        // with multiplier 3.0 gives 1.00 × 2.0 = 2.0.
        double custom = Double.isFinite(raceMultiplier) ? raceMultiplier : 1.0;
        return Math.min(2.5, base[level] * Math.max(0.5, Math.min(2.0, custom)));
    }

    public static double positive(double roll, double scale, double cap) {
        // Only positive rolls are scaled and capped. Zero and penalties pass unchanged. A roll of
        // 0.1 at scale 1.15 gives 0.115.
        return roll > 0 ? Math.min(cap, roll * scale) : roll;
    }

    public static double health(Catalog.Body body, boolean baby, double scale) {
        // Bonus over the player's base health of 20.
        return positive(body.health() * (baby ? 0.90 : 1.0) - 20.0, scale,
                body.race().equals("piglin") ? 30.0 : 10.0);
    }

    public static double armor(Catalog.Body body, double scale) {
        return positive(body.armor(), scale, 4.0);
    }

    public static double melee(Catalog.Body body, boolean baby, double scale) {
        // Player melee base is 1; the baby factor applies to the total.
        double bonus = positive(body.melee(), scale, 0.20);
        // A baby with bonus 0.1 gets 1.1 × 0.9 - 1 = -0.01.
        return baby ? (1.0 + bonus) * 0.90 - 1.0 : bonus;
    }

    public static double projectile(Catalog.Body body, double scale) {
        // Negative rolls are unscaled and floored at -0.5.
        return Math.max(-0.5, positive(body.ranged(), scale, 0.30));
    }

    /** Fraction of sun exposure left after the given shade percentage. */
    public static double sunFactor(int shadePercent) {
        // Shade 40 leaves 0.6. Values outside 0..100 are clamped first.
        return 1.0 - Math.max(0, Math.min(100, shadePercent)) / 100.0;
    }
}
