/*
 * Turns body baselines into capped stat bonuses, using one shared scale from vanilla difficulty
 * and pack strength.
 */
package dev.prince.grimwake;

/** Race stat bonuses derived from body baselines, scaled by difficulty and pack strength. */
public final class RaceStats {
    public static double scale(int vanillaDifficulty, double packStrength) {
        // Difficulty 0 to 3 picks .85 to 1.15. Pack strength clamps to .5 to 2, with non-finite
        // values counting as 1. The product caps at 2.5, so difficulty 3 with pack 2 gives 2.3.
        double[] vanilla = {.85, .9, 1, 1.15};
        int bucket = Math.max(0, Math.min(3, vanillaDifficulty));
        double pack = Math.max(.5, Math.min(2, Double.isFinite(packStrength) ? packStrength : 1));
        return Math.min(2.5, vanilla[bucket] * pack);
    }

    /** Scales positive amounts up to the cap; zero and negative amounts pass through unchanged. */
    public static double positive(double multiplier, double scale, double maximumAddedFloor) {
        if (multiplier <= 0) return multiplier;
        return Math.min(maximumAddedFloor, multiplier * scale);
    }

    public static double health(Catalog.Body body, boolean babyStage, double scale) {
        // Bonus over 20 base health: body health 40 at scale 1.15 gives 23, capped to 10, or to 30
        // for piglins.
        return positive(body.health() * (babyStage ? .9 : 1) - 20,
                scale, "piglin".equals(body.race()) ? 30 : 10);
    }

    public static double armor(Catalog.Body body, double scale) {
        return positive(body.armor(), scale, 4);
    }

    public static double melee(Catalog.Body body, boolean babyStage, double scale) {
        double amount = positive(body.melee(), scale, .2);
        // Baby melee takes ten percent off the total multiplier, so a .2 bonus becomes .08 and a
        // zero bonus becomes -.1.
        return babyStage ? (1 + amount) * .9 - 1 : amount;
    }

    public static double projectile(Catalog.Body body, double scale) {
        return "skeleton".equals(body.race()) ? positive(Math.max(0, body.ranged()), scale, .3) : 0;
    }

    public static double sunFactor(int sensitivityPercent) {
        return 1 - Math.max(0, Math.min(100, sensitivityPercent)) / 100.0;
    }
}
