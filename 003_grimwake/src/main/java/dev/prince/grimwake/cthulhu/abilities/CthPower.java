package dev.prince.grimwake.cthulhu.abilities;

import dev.prince.grimwake.cthulhu.CthulhuStore;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_3222;

/**
 * The eldritch damage model. A node's POWER is how hard its damaging
 * art hits (a multiplier on the art's raw damage), and a cast may take at
 * most a fraction of any one target's max health (the CAP).
 *
 * Both scale with one LEVEL (1-10) that grows with the creatures devoured by
 * the moon.
 *
 * All curve numbers (and the devour requirement) live in a properties file
 * in the config directory.
 */
public final class CthPower {
    /**
     * Defaults apply until load() runs; load() replaces each one with a value clamped to its
     * configured range.
     */
    private CthPower() {}

    public static volatile double powerStart = 0.30;
    public static volatile double powerMax = 1.00;
    public static volatile double capStart = 0.12;
    public static volatile int devouredPerLevel = 150;
    public static volatile boolean keepReachedLevel = true;

    // LEECH's Growth axis (Feeding Frenzy): each level raises the soft cap by
    // leechCapStep and the share healed beyond it by leechOverStep, up to
    // leechOverMax.
    public static volatile double leechOverStep = 0.02;
    public static volatile double leechOverMax = 0.35;
    public static volatile double leechCapStep = 0.08;

    public static final int MAX_LEVEL = 10;

    /**
     * Damage budget for one whole cast. Power and cap are fixed when the cast is created. The
     * dealt map adds up, per target UUID, the health and absorption actually taken by this cast.
     */
    public static final class Cast {
        public final double power;
        public final double cap;
        final Map<UUID, Double> dealt = new HashMap<>();

        Cast(double power, double cap) {
            this.power = power;
            this.cap = cap;
        }

        public double dealtTo(UUID id) {
            return dealt.getOrDefault(id, 0.0);
        }

        public double total() {
            double sum = 0;
            for (double d : dealt.values()) sum += d;
            return sum;
        }

        /**
         * A cap of 0.999 or more counts as no cap. capStart rises to exactly 1.0 at level 10, so
         * at that level hits are never clipped.
         */
        public boolean capped() {
            return cap < 0.999;
        }
    }

    public static int devoured(class_3222 player) {
        return CthulhuStore.get(player.method_5682()).p(player).meals;
    }

    /**
     * An operator-set level from CthStore wins, clamped to 1-10. Otherwise the level comes from
     * the devoured count, raised to the remembered floor when keepReachedLevel is on.
     */
    public static int level(class_3222 player) {
        CthStore.P rec = CthStore.get(player.method_5682()).p(player);
        if (rec.levelSet > 0) return Math.max(1, Math.min(MAX_LEVEL, rec.levelSet));
        int auto = levelFor(devoured(player));
        // With keepReachedLevel off, the level follows the count directly and falls if the count
        // falls.
        if (!keepReachedLevel) return auto;
        // Remember the highest level reached so it is never lowered again.
        CthulhuStore store = CthulhuStore.get(player.method_5682());
        CthulhuStore.P p = store.p(player);
        // The floor is written only when it rises, so repeated calls at the same level do not
        // touch the store.
        if (p.levelFloor < auto) {
            p.levelFloor = auto;
            store.method_80();
        }
        return Math.max(auto, Math.min(MAX_LEVEL, p.levelFloor));
    }

    /**
     * Negative counts are treated as 0, and the divisor is at least 1. With 150 per level: 0-149
     * gives level 1, 150 gives 2, and 1350 or more gives 10.
     */
    public static int levelFor(int devoured) {
        return Math.max(1, Math.min(MAX_LEVEL, 1 + Math.max(0, devoured) / Math.max(1, devouredPerLevel)));
    }

    /** { devouredIntoThisLevel, devouredPerLevel, nextLevel(0 = highest level) }:
     *  progress measured from the START of the current level. */
    public static int[] progress(class_3222 player) {
        // The level can be above what the count gives, through an override or the floor. Clamping
        // keeps the bar between 0 and per. Example: level 3 with 372 devoured gives 372 - 300 = 72
        // of 150, to level 4.
        int lv = level(player);
        int per = Math.max(1, devouredPerLevel);
        // At the top level the bar shows full and the next level is 0, which progressLine reads as
        // HIGHEST LEVEL.
        if (lv >= MAX_LEVEL) return new int[] { per, per, 0 };
        return new int[] { Math.max(0, Math.min(per, devoured(player) - (lv - 1) * per)), per, lv + 1 };
    }

    /** One line such as "72 / 150 TO LEVEL 4", or "HIGHEST LEVEL" at
     *  level 10. */
    public static String progressLine(class_3222 player) {
        int[] guide = progress(player);
        return guide[2] == 0
                ? "HIGHEST LEVEL"
                : guide[0] + " / " + guide[1] + " TO LEVEL " + guide[2];
    }

    public static void setLevel(class_3222 player, int level) {
        CthStore store = CthStore.get(player.method_5682());
        // Zero or a negative level clears the override. Any other value is clamped, so 15 is
        // stored as 10.
        store.p(player).levelSet = level <= 0 ? 0 : Math.max(1, Math.min(MAX_LEVEL, level));
        store.method_80();
    }

    /** 0 at level 1, 1 at level 10, shared by the power and cap curves. */
    static double step(class_3222 player) {
        // Example: level 4 gives 3 / 9 = 0.333.
        return (level(player) - 1) / 9.0;
    }

    /** The node's damage multiplier at the player's level. */
    public static double power(class_3222 player) {
        // Example with the defaults at level 4: 0.30 + 0.70 * 0.333 = 0.533.
        return powerStart + (powerMax - powerStart) * step(player);
    }

    /** The cap: max fraction of one target's maximum health per whole cast. */
    public static double capFrac(class_3222 player) {
        // Example with capStart 0.12 at level 4: 0.12 + 0.88 * 0.333 = 0.413. Level 10 gives 1.0.
        return capStart + (1.0 - capStart) * step(player);
    }

    public static String line(class_3222 player) {
        int l = level(player);
        double cap = capFrac(player);
        // Uses the same 0.999 threshold as Cast.capped().
        String capText = cap >= 0.999
                ? " · NO CAP"
                : " · A CAST TAKES AT MOST " + Math.round(cap * 100) + "% OF A TARGET'S HEALTH";
        return "LEVEL " + l + " · POWER "
                + String.format(Locale.ROOT, "%.2f", power(player))
                + capText + " · DEVOURED " + devoured(player) + " · " + progressLine(player);
    }

    /**
     * A fresh budget for one whole cast: create it before the target loop
     * and pass it to every hit, so the cap counts per target across the
     * whole cast.
     */
    public static Cast cast(class_3222 player) {
        // Power and cap are read once here, so a level change during the cast does not alter it.
        return new Cast(power(player), capFrac(player));
    }

    /**
     * The single choke point for a node hurting one target: scales the raw
     * damage by the cast's power, clips it to whatever of the max-health cap
     * is left for this target in this cast, and deals it with invulnerability
     * frames cleared and the target's velocity restored afterwards. Returns
     * the health and absorption actually lost; voided hits deal nothing.
     */
    public static double hit(Cast cast, class_1309 target, class_1282 src, double raw) {
        // Example: raw 24 at power 0.533 gives 12.8. With cap 0.413 on a target with 20 max
        // health, at most 8.27 minus what this cast already dealt that target.
        double amount = raw * cast.power;
        if (cast.capped()) {
            double allowed = cast.cap * target.method_6063()
                    - cast.dealtTo(target.method_5667());
            // Once a target's budget is spent, allowed goes negative and the hit becomes 0.
            amount = Math.min(amount, Math.max(0, allowed));
        }
        // Infinite or NaN amounts, and amounts of 0.001 or less, deal nothing and record nothing.
        if (Double.isFinite(amount) && !(amount <= 0.001)) {
            // The 1E06 ceiling keeps the value within what the float passed to the damage call can
            // carry.
            amount = Math.min(amount, 1E06);
            // Health plus absorption is read before the hit, so damage soaked by absorption still
            // counts against the cap.
            float before = target.method_6032() + target.method_6067();
            // The velocity is saved here and put back after the hit, so the hit leaves the
            // target's motion as it was.
            class_243 keep = target.method_18798();
            target.field_6008 = 0;
            target.method_5643(src, (float) amount);
            target.method_18799(keep);
            // The measured loss, not the requested amount, feeds the cap. It is never negative,
            // even if health rose during the hit.
            double dealt = Math.max(0.0F, before - (target.method_6032() + target.method_6067()));
            // Adds to earlier hits on the same target in this cast.
            cast.dealt.merge(target.method_5667(), dealt, Double::sum);
            return dealt;
        }
        return 0.0;
    }

    /**
     * Reads the config file, migrates a file that has no levelRule, and writes a fresh file when
     * none exists. Any I/O or runtime error stops loading at that point and keeps the values
     * already set.
     */
    public static void load() {
        Path file = FabricLoader.getInstance().getConfigDir()
                .resolve("grimwake_reborn").resolve("eldritch_abilities.properties");
        Properties props = new Properties();
        boolean existed = Files.isRegularFile(file);
        try {
            if (existed) try (InputStream in = Files.newInputStream(file)) { props.load(in); }
            powerStart = num(props, "powerStart", 0.30, 0.02, 1.0);
            // powerMax is never below powerStart, so power never falls as the level rises.
            powerMax = Math.max(powerStart, num(props, "powerMax", 1.00, 0.02, 1.0));
            capStart = num(props, "capStart", 0.12, 0.01, 1.0);
            // The value is parsed as a double and truncated, so "150.7" becomes 150.
            devouredPerLevel = (int) num(props, "devouredPerLevel", 150, 1, 100000);
            // Only "false", in any case, turns this off. Missing or other text keeps it on.
            keepReachedLevel = !"false".equalsIgnoreCase(
                    props.getProperty("keepReachedLevel", "true").trim());
            // Runs once per file: writing levelRule 2 stops it from running again. Every other key
            // already in the file is written back unchanged.
            if (existed && props.getProperty("levelRule") == null) {
                // Files without a levelRule: an old default of 100 becomes
                // 150, any other value is kept, and the file is marked.
                if (devouredPerLevel == 100) devouredPerLevel = 150;
                props.setProperty("devouredPerLevel", Integer.toString(devouredPerLevel));
                props.setProperty("keepReachedLevel", Boolean.toString(keepReachedLevel));
                props.setProperty("levelRule", "2");
                try (BufferedWriter w = Files.newBufferedWriter(file)) {
                    props.store(w, "Eldritch abilities (levelRule 2: one level per "
                            + "devouredPerLevel = 150 creatures the moon devoured, counted "
                            + "for good; keepReachedLevel = never lower a level once "
                            + "reached; the other keys are explained in the file as it was "
                            + "first written: power = powerStart at level 1 up to powerMax "
                            + "at level 10, a cast may take at most capStart of one "
                            + "target's max health at level 1 rising to all of it at level "
                            + "10, LEECH Growth axis leechCapStep / leechOverStep / "
                            + "leechOverMax).");
                }
            }
            // The leech values are clamped to their own ranges. The step allows at most 0.20 per
            // level.
            leechOverStep = num(props, "leechOverStep", 0.02, 0.0, 0.20);
            leechOverMax = num(props, "leechOverMax", 0.35, 0.0, 1.0);
            leechCapStep = num(props, "leechCapStep", 0.08, 0.0, 1.0);
            // Only a missing file is written, using the values computed above.
            if (!Files.isRegularFile(file)) {
                Files.createDirectories(file.getParent());
                Properties out = new Properties();
                out.setProperty("powerStart", Double.toString(powerStart));
                out.setProperty("powerMax", Double.toString(powerMax));
                out.setProperty("capStart", Double.toString(capStart));
                out.setProperty("devouredPerLevel", Integer.toString(devouredPerLevel));
                out.setProperty("keepReachedLevel", Boolean.toString(keepReachedLevel));
                out.setProperty("levelRule", "2");
                out.setProperty("leechOverStep", Double.toString(leechOverStep));
                out.setProperty("leechOverMax", Double.toString(leechOverMax));
                out.setProperty("leechCapStep", Double.toString(leechCapStep));
                try (BufferedWriter w = Files.newBufferedWriter(file)) {
                    out.store(w, "Eldritch abilities. power = powerStart at level 1 up "
                            + "to powerMax at level 10 (damage multiplier of every "
                            + "damaging art); a cast may take at most capStart of one "
                            + "target's max health at level 1 rising to all of it at level "
                            + "10; one level per devouredPerLevel (150) creatures the moon "
                            + "devoured, counted for good (a dome ending never loses "
                            + "them); keepReachedLevel (true) never lowers a level once "
                            + "reached; levelRule marks the file as written for the 150 "
                            + "rule. LEECH Growth axis (Feeding Frenzy): each level raises "
                            + "the soft cap by leechCapStep and the share healed beyond it "
                            + "by leechOverStep up to leechOverMax.");
                }
            }
        } catch (IOException | RuntimeException e) {
            // Keep whatever values were set so far.
        }
    }

    /**
     * A missing key falls back to the default and is then clamped. An unparsable value returns the
     * fallback without clamping, and every fallback passed in lies inside its range.
     */
    private static double num(Properties props, String key, double fallback, double lo, double hi) {
        try {
            return Math.max(lo, Math.min(hi, Double.parseDouble(
                    props.getProperty(key, Double.toString(fallback)).trim())));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
