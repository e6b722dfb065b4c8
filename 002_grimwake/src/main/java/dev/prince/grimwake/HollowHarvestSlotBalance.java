package dev.prince.grimwake;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Tuning for Hollow Harvest's slot wheel, read from {@code config/grimwake_hollow_slots.json}.
 *
 * <p>Weights are basis points ({@value #SCALE} = 100%). {@link #WEAPON_RACK} and
 * {@link #PUMPKIN_PATCH} get fixed shares from the config; the rest of the pool is split
 * over the other results by {@code REL} with largest-remainder rounding, so every table
 * keeps an exact total.
 */
public final class HollowHarvestSlotBalance {
    /** Basis points: 10000 = 100%. */
    public static final int SCALE = 10000;

    /** Result count every table here is built against. */
    public static final int RESULTS = 32;

    /** Result whose weight is the configured pumpkin-heads share. */
    public static final int PUMPKIN_PATCH = 20;

    /** Result whose weight is the configured weapon share. */
    public static final int WEAPON_RACK = 25;

    /**
     * Every tunable number. Constructing one clamps each value into range, so a bad config
     * can shift the odds but never crash or produce a no-op wheel.
     */
    public record Config(
            int slotKillRequirement, // kills to earn ONE pull
            int bossKillCredit,      // kills credited for a boss kill
            int weaponPercent,       // share of WEAPON_RACK, in percent
            int pumpkinHeadsPercent, // share of PUMPKIN_PATCH, in percent
            int tier2FromPull,       // first pull number at tier 2
            int tier3FromPull // first pull number at tier 3
    ) {
        public Config {
            // Bounded so a bad value tunes the wheel, never breaks it or overflows.
            slotKillRequirement = Math.max(1, Math.min(1000, slotKillRequirement));
            bossKillCredit = Math.max(1, Math.min(100, bossKillCredit));
            // Fixed shares are capped at 40% and 20%, so the pool left for the other results is at
            // least 4000 points and never negative.
            weaponPercent = Math.max(0, Math.min(40, weaponPercent));
            pumpkinHeadsPercent = Math.max(0, Math.min(20, pumpkinHeadsPercent));
            tier2FromPull = Math.max(1, Math.min(100, tier2FromPull));
            // Clamped after tier2FromPull so tier 3 always starts at least one pull later; with
            // tier2 at 100 the floor is 101, still under the cap of 200.
            tier3FromPull = Math.max(tier2FromPull + 1, Math.min(200, tier3FromPull));
        }
    }

    /** The defaults are exactly what {@link Config} normalizes to. */
    public static final Config DEFAULTS = new Config(50, 5, 20, 5, 6, 16);

    /**
     * Volatile so tier() and config() see the latest install without the lock. use() and weights()
     * still synchronize so that a cached table never outlives its config.
     */
    private static volatile Config config = DEFAULTS;

    /** Weight tables per tier, built lazily and rebuilt after config changes. */
    private static final int[][] CACHE = new int[4][];

    public static Config config() {
        return config;
    }

    /** Kills needed for one pull. */
    public static int slotKillRequirement() {
        return config.slotKillRequirement();
    }

    /** Install a config (null means defaults) and drop every cached weight table. */
    public static synchronized void use(Config next) {
        // The config changes before the cache is cleared, both under the lock that weights() also
        // takes.
        config = next == null ? DEFAULTS : next;
        for (int i = 0; i < CACHE.length; i++) {
            CACHE[i] = null;
        }
    }

    /** Load {@code config/grimwake_hollow_slots.json}; missing or malformed input keeps defaults. */
    public static void load() {
        try {
            Path file = FabricLoader.getInstance().getConfigDir().resolve("grimwake_hollow_slots.json");
            // A missing file also replaces any earlier config with the defaults.
            if (!Files.isRegularFile(file)) {
                use(DEFAULTS);
                return;
            }
            try (Reader in = Files.newBufferedReader(file)) {
                // Throws if the top level is not an object, and the outer catch then installs
                // defaults. Out-of-range values are clamped by Config, not rejected.
                JsonObject o = JsonParser.parseReader(in).getAsJsonObject();
                Config d = DEFAULTS;
                use(new Config(
                        num(o, "slotKillRequirement", d.slotKillRequirement()),
                        num(o, "bossKillCredit", d.bossKillCredit()),
                        num(o, "weaponPercent", d.weaponPercent()),
                        num(o, "pumpkinHeadsPercent", d.pumpkinHeadsPercent()),
                        num(o, "tier2FromPull", d.tier2FromPull()),
                        num(o, "tier3FromPull", d.tier3FromPull())));
            }
        } catch (Exception | LinkageError unreadable) {
            // Any read or parse failure, or a class that fails to link, ends in defaults instead
            // of propagating.
            use(DEFAULTS);
        }
    }

    private static int num(JsonObject o, String key, int fallback) {
        try {
            // Absent keys, JSON nulls and non-numeric values each fall back to that field's
            // default alone.
            return o.has(key) ? o.get(key).getAsInt() : fallback;
        } catch (RuntimeException bad) {
            return fallback;
        }
    }

    // ---- The weight table ----------------------------------------------------------

    /**
     * Relative weight of each result within the pool left after the fixed shares.
     * The entries at PUMPKIN_PATCH and WEAPON_RACK are not used.
     */
    private static final int[] REL = {
            // 0-9
            350, 700, 550, 550, 500, 400, 350, 400, 300, 150,
            // 10-15
            150, 250, 200, 60, 25, 150,
            // 16-19
            0, 300, 30, 250,
            // 20-21
            0, 10,
            // 22-29
            5, 2, 500, 0, 300, 250, 120, 15,
            // 30-31
            80, 150};

    /** Lowest tier each result may appear in; 0 means never. */
    private static final int[] MIN_TIER = {
            // 0-6
            1, 1, 1, 1, 1, 1, 1,
            // 7-10
            2, 2, 2, 2,
            // 11-12
            1, 1,
            // 13-14
            3, 3,
            // 15
            2,
            // 16-17
            0, 2,
            // 18-19
            3, 1,
            // 20-21
            1, 3,
            // 22-23
            3, 3,
            // 24-25
            1, 1,
            // 26-29
            2, 1, 2, 3,
            // 30-31
            2, 1};

    /** Tier of the next pull, given how many pulls came before it. */
    public static int tier(int pullsSoFar) {
        // Negative counts count as zero. With defaults (6, 16), pullsSoFar 0..4 is tier 1, 5 is
        // the sixth pull and tier 2, and 15 starts tier 3.
        int number = Math.max(0, pullsSoFar) + 1;
        Config c = config;
        return number >= c.tier3FromPull() ? 3 : number >= c.tier2FromPull() ? 2 : 1;
    }

    public static int minTier(int result) {
        // Out-of-range results map to 0, so allowed() rejects them.
        return result >= 0 && result < RESULTS ? MIN_TIER[result] : 0;
    }

    public static boolean allowed(int tier, int result) {
        int m = minTier(result);
        return m > 0 && m <= tier;
    }

    /**
     * Table for one tier (basis points, index = result, sums to {@link #SCALE}).
     * Built once per tier: the pool left after the fixed shares is split by {@code REL}
     * over the results allowed at that tier, rounding down and handing the leftover points
     * to the largest remainders; results not allowed get 0.
     */
    public static synchronized int[] weights(int tier) {
        // Out-of-range tiers clamp to 1..3, so CACHE slot 0 is never used.
        tier = Math.max(1, Math.min(3, tier));
        // Callers get a copy, so the cached table can't be altered through it.
        if (CACHE[tier] != null) return CACHE[tier].clone();
        Config c = config;
        int weapon = c.weaponPercent() * 100;
        int pumpkins = c.pumpkinHeadsPercent() * 100;
        // With defaults, 2000 + 500 points are fixed and the pool is 7500.
        int pool = SCALE - weapon - pumpkins;
        int[] out = new int[RESULTS];
        long sum = 0;
        // Result 0 is allowed from tier 1 with REL 350, so sum is positive at every tier and the
        // division below never divides by zero.
        for (int i = 0; i < RESULTS; i++) {
            if (i == WEAPON_RACK || i == PUMPKIN_PATCH) continue;
            if (allowed(tier, i) && REL[i] > 0) sum += REL[i];
        }
        long[] rest = new long[RESULTS];
        int given = 0;
        for (int i = 0; i < RESULTS; i++) {
            if (i == WEAPON_RACK || i == PUMPKIN_PATCH) continue;
            if (allowed(tier, i) && REL[i] > 0) {
                // At tier 1 with defaults the allowed REL sums to 5000, so result 1 gets 700 *
                // 7500 / 5000 = 1050 with no remainder.
                long exact = (long) REL[i] * pool;
                out[i] = (int) (exact / sum);
                rest[i] = exact % sum;
                given += out[i];
            }
        }
        // Each floor loses less than one point, so fewer points are left than results sharing the
        // pool. Each pass gives one point to the largest remainder, with the lowest index winning
        // ties, then marks it -1 so no result gets two.
        for (int left = pool - given; left > 0; left--) {
            int best = -1;
            for (int i = 0; i < RESULTS; i++) {
                // Requiring out > 0 or rest > 0 keeps results that got nothing, disallowed ones
                // included, from taking a leftover point.
                if (rest[i] >= 0 && (out[i] > 0 || rest[i] > 0)
                        && (best < 0 || rest[i] > rest[best])) best = i;
            }
            if (best < 0) break;
            out[best]++;
            rest[best] = -1;
        }
        // Set last. These indices were skipped above, so they hold exactly the configured shares
        // and the table sums to SCALE.
        out[WEAPON_RACK] = weapon;
        out[PUMPKIN_PATCH] = pumpkins;
        CACHE[tier] = out;
        return out.clone();
    }

    /** Chance of one result at one tier, in percent. */
    public static double percent(int tier, int result) {
        int[] w = weights(tier);
        // Basis points to percent: 1050 becomes 10.5.
        return result >= 0 && result < w.length ? w[result] / 100d : 0;
    }

    /**
     * Weighted pick: cumulative walk over {@link #weights}. {@code nextInt} receives the
     * bound {@link #SCALE} and should return a value in {@code [0, bound)}.
     */
    public static int roll(int tier, IntUnaryOperator nextInt) {
        int[] w = weights(tier);
        // For r in [0, SCALE) the walk always stops inside the table because the weights sum to
        // SCALE. A zero-weight result is never returned, since subtracting 0 can't turn r
        // negative.
        int r = nextInt.applyAsInt(SCALE);
        for (int i = 0; i < w.length; i++) {
            r -= w[i];
            if (r < 0) return i;
        }
        // Only reached when nextInt returns SCALE or more; a negative value returns result 0
        // instead.
        return 1; // fallback when the walk runs past the table
    }

    /** Pick accepted by {@code usable}, bounded to 12 rolls. */
    public static int rollWhere(int tier, IntUnaryOperator nextInt,
                                IntPredicate usable) {
        // Each try rolls again, so nextInt is called up to 12 times.
        for (int tries = 0; tries < 12; tries++) {
            int r = roll(tier, nextInt);
            if (usable.test(r)) return r;
        }
        // Returned without testing usable. Result 1 has weight at every tier.
        return 1; // no usable roll found
    }

    /** Odds line: "result:percent" for every result with a non-zero weight. */
    public static String describe(int tier) {
        int[] w = weights(tier);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < w.length; i++) {
            // Locale.ROOT keeps '.' as the decimal mark, as in 1:10.50; trim drops the final
            // space.
            if (w[i] > 0) sb.append(i).append(':')
                    .append(String.format(Locale.ROOT, "%.2f", w[i] / 100d))
                    .append(' ');
        }
        return sb.toString().trim();
    }
}
