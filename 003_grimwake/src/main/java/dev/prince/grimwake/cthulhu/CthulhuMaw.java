package dev.prince.grimwake.cthulhu;

import dev.prince.grimwake.cthulhu.abilities.CthPower;

import java.util.ArrayList;
import java.util.Locale;

import net.minecraft.class_1309;
import net.minecraft.class_2398;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * The Moon Maw: MAW levels 1–10 set four numbers — bite rate, bite size, reach and
 * queue depth — and the per-domain tick banks bite credit and spends it on bites.
 */
public final class CthulhuMaw {
    private CthulhuMaw() {}

    /** Highest MAW level. */
    public static final int TOP = 10;

    /** 0 at Level 1, 1 at the top. */
    public static double step(int level) {
        // Levels outside 1–10 are clamped first. For example, level 4 gives 3/9 ≈ 0.33.
        int l = Math.max(1, Math.min(TOP, level));
        return (l - 1) / (double) (TOP - 1);
    }

    /** Bite rate in bites per second: a geometric ramp from
     *  {@link CthulhuConfig#mawBitesPerSecondL1} to {@code mawBitesPerSecondMax}, shaped by
     *  the configured curve. Floors keep a misconfig from giving a zero or negative rate. */
    public static double bitesPerSecond(int level) {
        double lo = Math.max(0.01, CthulhuConfig.mawBitesPerSecondL1);
        double hi = Math.max(lo, CthulhuConfig.mawBitesPerSecondMax);
        double t = Math.pow(step(level), Math.max(1.0, CthulhuConfig.mawCurve));
        // With lo 1, hi 16 and curve 1, level 4 gives 16^(1/3) ≈ 2.52 bites/s and level 10 gives
        // 16.
        return lo * Math.pow(hi / lo, t);
    }

    /** Damage per bite as a fraction of the target creature's own max health. */
    public static double biteFraction(int level) {
        double lo = Math.max(0.01, Math.min(1.0, CthulhuConfig.mawDamageL1));
        // Linear from lo up to 1.0 at the top level. A full fraction then reads as a one-hit kill
        // in biteDamage().
        return lo + (1.0 - lo) * step(level);
    }

    /** Reach in blocks, ramped linearly from the L1 reach (at least 8, at most {@code top})
     *  up to {@code top}. */
    public static double reachFor(int level, double top) {
        // When top is below 8, lo equals top and reach is top at every level.
        double lo = Math.min(top, Math.max(8, CthulhuConfig.mawRangeL1));
        return lo + (top - lo) * step(level);
    }

    /** Spirit queue depth: about twelve seconds of bites, kept between 8 and 64. */
    public static int queueCap(double bitesPerSecond) {
        // For example, 2 bites/s gives 24, 0.5 gives 8 (raised from 6), and 10 gives 64 (capped
        // from 120).
        return (int) Math.max(8, Math.min(64, Math.round(bitesPerSecond * 12)));
    }

    /**
     * One bite's damage. Bosses, and non-bosses at or above the big-health threshold, have
     * their fraction capped; an uncapped fraction of nearly 1 returns an overkill value.
     */
    public static double biteDamage(double frac, double maxHealth, boolean boss) {
        boolean capped = false;
        if (boss && frac > CthulhuConfig.mawBossFraction) {
            frac = CthulhuConfig.mawBossFraction;
            capped = true;
        } else if (!boss && maxHealth >= CthulhuConfig.mawBigHealth
                && frac > CthulhuConfig.mawBigFraction) {
            frac = CthulhuConfig.mawBigFraction;
            capped = true;
        }
        // A capped fraction never counts as a one-hit kill.
        if (!capped && frac >= 0.999) return 1_000_000.0;
        double d = frac * maxHealth;
        // A non-finite or non-positive product falls back to 1 damage.
        return Double.isFinite(d) && d > 0 ? d : 1.0;
    }

    /** The MAW row for a level: bite rate, bite size and reach. */
    public static String row(int level) {
        double top = CthulhuConfig.moonReach;
        return "MAW " + fmt(bitesPerSecond(level)) + " BITES/S · "
                + Math.round(biteFraction(level) * 100) + "% OF A CREATURE'S HEALTH A BITE · REACH "
                + Math.round(reachFor(level, top)) + " M";
    }

    /** The player's MAW level followed by its row. */
    public static String line(class_3222 p) {
        int l = CthPower.level(p);
        return "LEVEL " + l + " · " + row(l);
    }

    private static String fmt(double v) {
        // Below 10 two decimals are shown, so 2.5 prints "2.50". From 10 up, whole numbers are
        // shown, so 12.4 prints "12".
        return v >= 10 ? String.valueOf(Math.round(v)) : String.format(Locale.ROOT, "%.2f", v);
    }

    /** Recompute the cached maw numbers from the player's level. Called every 10 ticks and
     *  whenever the rate is not yet set. */
    static void refresh(CthulhuDomain d) {
        int lv = 1;
        try {
            if (d.player != null) lv = CthPower.level(d.player);
        } catch (Throwable ignored) {} // level 1 if the level cannot be read
        d.mawLevel = lv;
        d.mawRate = bitesPerSecond(lv);
        d.mawFrac = biteFraction(lv);
        // The maw reach never exceeds the domain's current reach.
        d.mawReach = Math.min(d.reach(), reachFor(lv, d.reach()));
        d.mawQueue = queueCap(d.mawRate);
    }

    /** Per-tick work: resets the tick's bite count, banks credit, and restocks once a second. */
    static void tick(CthulhuDomain d) {
        d.mawBitesThisTick = 0;
        // A rate of zero or less means refresh() has not run yet, so the numbers are computed at
        // once instead of waiting for the next tenth tick.
        if (d.age % 10 == 0 || d.mawRate <= 0.0) refresh(d);
        // Credit is capped at half a second of this level's rate, at least one bite and at most 24.
        double bucket = Math.max(1.0, Math.min(24.0, d.mawRate * 0.5));
        // Credit grows by rate/20 each tick. At 4 bites/s that is 0.2 a tick, and the bucket of 2
        // is full after 10 ticks.
        d.mawCredit = Math.min(bucket, d.mawCredit + d.mawRate / 20.0);
        // Restocking runs once a second, on ticks where age % 20 == 5, while the queue is below
        // its cap.
        if (d.age % 20 == 5 && d.spirits.size() < d.mawQueue)
            restock(d);
    }

    /**
     * Tops the spirit queue up from the domain's members: up to 16 per call, only
     * eligible creatures at or below 20% health, and bosses only at or below 10%.
     */
    static void restock(CthulhuDomain d) {
        class_3222 owner = d.player;
        if (owner == null) return;
        int n = 0;
        for (class_1309 e
                : new ArrayList<>(d.members)) {
            if (d.spirits.size() >= d.mawQueue || n >= 16) break;
            if (!e.method_5805() || e.method_31481() || e.method_6032() <= 0f) continue;
            // Only creatures at or below 20% of their max health are taken.
            if (e.method_6032() > e.method_6063() * 0.2) continue;
            if (d.spirits.containsKey(e.method_5667())) continue;
            if (!CthulhuAllies.eligible(owner, e)) continue;
            boolean boss = CthulhuAllies.isBoss(e);
            if (boss && e.method_6032() > e.method_6063() * 0.1) continue; // bosses enter at 10%
            if (CthulhuSpirits.mark(d, e, false)) n++;
        }
    }

    /**
     * A bite lands. Spends one credit, respects {@code mawMaxPerTick}, and lowers health by
     * {@link #biteDamage} without ever dealing the killing blow itself.
     *
     * @return 1 if a bite landed, 2 if it would be lethal (the caller handles the kill), 0 if
     *         the spirit is not due yet or the tick cap or credit held it back.
     */
    static int bite(CthulhuDomain d, CthulhuSpirits.Spirit s, class_1309 e) {
        if (d.age < s.nextBite) return 0;
        if (d.mawBitesThisTick >= CthulhuConfig.mawMaxPerTick) return 0;
        if (d.mawCredit < 1.0) return 0;
        d.mawCredit -= 1.0;
        d.mawBitesThisTick++;
        d.mawBites++;
        // Each spirit is bitten at most once a second.
        s.nextBite = d.age + 20;
        double want = biteDamage(d.mawFrac, e.method_6063(), s.boss);
        // Absorption counts toward what a bite must exceed.
        float have = e.method_6032() + e.method_6067();
        // Credit and counters are already spent when a lethal bite is handed back to the caller.
        if (want >= have - 0.001) return 2;
        // Health is floored at 0.5, so the bite itself never kills.
        e.method_6033((float) Math.max(0.5, e.method_6032() - want));
        d.world.method_14199(class_2398.field_23114,
                e.method_23317(), e.method_23323(0.5), e.method_23321(), 6, 0.25, 0.3, 0.25, 0.02);
        d.world.method_43128(null, e.method_23317(), e.method_23318(), e.method_23321(),
                class_3417.field_14590,
                class_3419.field_15251, 0.7f, 0.7f);
        try {
            CthulhuNet.sendAll(CthulhuNet.audience(d.world, d.center, d.player), CthulhuNet.EVENT,
                    CthulhuNet.write(new CthulhuNet.Event(1, d.owner, e.method_5628(),
                            e.method_23317(), e.method_23318(), e.method_23321())));
        } catch (RuntimeException ignored) {} // a failed broadcast does not undo the bite
        return 1;
    }
}
