package dev.prince.grimwake.cthulhu;

import net.minecraft.class_1309;

/**
 * Scale-invariant numeric layer. Pure functions that compute effect magnitudes from a target's
 * factor v = maxHealth / 40 clamped to [0.75, 2.0].
 */
public final class CthulhuScale {
    private CthulhuScale() {}

    public static final String[] TIDES = {"MOON", "SHOAL", "DEEP"};
    /** Resonance axes per tide. */
    public static final String[][] AXES = {
        {"REACH", "DOME", "DURATION", "GAZE", "FEEDING", "COOLDOWN"},
        {"LEECH", "HEAL", "RANGE", "SCHOOL", "BITE", "COOLDOWN"},
        {"RADIUS", "DURATION", "PULL", "DAMAGE", "CHARM", "COOLDOWN"},
    };

    public static final int MOON = 0, SHOAL = 1, DEEP = 2;
    /** Per-axis level cap. */
    public static final int CAP = 10;

    /** Clamped vulnerability factor. */
    public static double v(double maxHealth) {
        // E.g. 20 HP gives 0.5, clamped to 0.75; 120 HP gives 3.0, clamped to 2.0.
        return Math.max(0.75, Math.min(2.0, maxHealth / 40.0));
    }

    public static double v(class_1309 e) {
        return v(e.method_6063());
    }

    /** Damage family: the factor itself. */
    public static double dmg(double v) {
        return v;
    }

    /** Radius family: sub-proportional. */
    public static double rad(double v) {
        // Spans 0.875 at v = 0.75 to 1.5 at v = 2.0.
        return 0.5 + 0.5 * v;
    }

    /** Duration family. */
    public static double dur(double v) {
        return 0.75 + 0.25 * v;
    }

    /** Charm-specific duration dampener. */
    public static double chm(double v) {
        return 0.85 + 0.15 * v;
    }

    /** Drain scaling: near-flat, 0.8 + 0.2 * v. */
    public static double drn(double v) {
        return 0.8 + 0.2 * v;
    }

    /** +3 %/level growth, level clamped to [0, CAP]. */
    public static double growth(int level) {
        // growth(10) = 1.30; negative levels count as 0 and levels above CAP as CAP.
        return 1.0 + 0.03 * Math.max(0, Math.min(CAP, level));
    }

    /** -3 %/level cooldown shortening, level clamped to [0, CAP]. */
    public static double shorten(int level) {
        // shorten(10) = 0.70, so cooldowns never drop below 70 %.
        return 1.0 - 0.03 * Math.max(0, Math.min(CAP, level));
    }

    /**
     * Charm capture chance: falls with the log of max health between 10 and 500, multiplied by the
     * charm scale and clamped to [0.05, 0.95]. Bosses and targets at 500 or more get 0.05.
     */
    public static double charmChance(double maxHealth, boolean bossException, double chmScale) {
        if (bossException || maxHealth >= 500.0) return 0.05;
        // E.g. 10 HP gives 0.95, 100 HP gives about 0.42, 500 HP gives 0.05; the 1e-6 floor keeps
        // the log finite for zero or negative health.
        double p = 0.95 - 0.9 * Math.log(Math.max(1e-6, maxHealth) / 10.0) / Math.log(50.0);
        p = Math.max(0.05, Math.min(0.95, p));
        // The charm scale applies after the first clamp, so the result is clamped again.
        return Math.max(0.05, Math.min(0.95, p * chmScale));
    }

    /**
     * Drain cooldown in ticks: 15 s at 20 HP rising linearly to 45 s at 500 HP.
     */
    public static int drainCooldownTicks(double targetMaxHealth) {
        // E.g. 20 HP gives 300 ticks, 260 HP gives 600, and 500 HP or more gives 900; below 20 HP
        // it stays 300.
        double k = Math.max(0.0, Math.min(1.0, (targetMaxHealth - 20.0) / 480.0));
        return (int) Math.round((15.0 + 30.0 * k) * 20.0);
    }
}
