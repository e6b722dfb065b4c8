/*
 * Holds the fauna settings as volatile statics, and load() refreshes them from
 * grimwake_reborn/cthulhu_fauna.properties in the config directory. Whatever the file holds passes
 * through apply, which gives each key its default and range. Only when no file existed are the
 * resulting values written back, with an explanatory header. An IOException or RuntimeException
 * stops load; values already assigned by apply are kept, and if it fails before apply, the
 * previous values remain.
 */
package dev.prince.grimwake.cthulhu.fauna;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

/**
 * cthulhu_fauna.properties: the domain fauna settings. The per-dome cap is clamped to 1..24 in the
 * code. A missing file is written with the current values.
 */
public final class FaunaConfig {
    /**
     * Upper bound applied by apply to both cap and firstBatch.
     */
    public static final int HARD_CAP = 24;

    private FaunaConfig() {
    }

    /**
     * These fields are volatile, so readers on other threads see each new write. apply updates
     * them one at a time, though, so a reader can see a mix of old and new values during a reload.
     */
    public static volatile boolean enabled = true;

    /** Creatures per dome. Hard-capped at 24 by the code. */
    public static volatile int cap = HARD_CAP;

    /** Cap across all domes together. */
    public static volatile int serverCap = 72;

    /** Ticks between population steps. */
    public static volatile int spawnEvery = 20;

    /** Fade length in ticks. */
    public static volatile int fadeTicks = 30;

    /** Size of the first batch. */
    public static volatile int firstBatch = 12;

    /**
     * Per-roll probability, clamped to 0..1 by apply.
     */
    public static volatile double mazeChance = 0.03;

    /**
     * Ticks between rolls, clamped to 20..12000.
     */
    public static volatile int mazeWindow = 300;

    /**
     * Smallest dome radius allowing a roll, clamped to 8..128.
     */
    public static volatile int mazeMinRadius = 40;

    /**
     * Per-dome limit, clamped to 0..4.
     */
    public static volatile int mazePerDome = 1;

    public static volatile boolean piranhaBite = true;

    /**
     * Clamped to 0..20 by apply.
     */
    public static volatile double biteDamage = 1.0;

    public static void load() {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("grimwake_reborn").resolve("cthulhu_fauna.properties");
        Properties p = new Properties();
        try {
            // A missing file leaves p empty, so apply assigns every default.
            if (Files.isRegularFile(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    p.load(in);
                }
            }
            // apply runs before the write, so a newly created file holds the values after
            // defaulting and clamping.
            apply(p);
            // The file is checked again here and written only when absent, so an existing file is
            // never overwritten. An out-of-range value stays in the file but is clamped in memory.
            if (!Files.isRegularFile(file)) {
                Files.createDirectories(file.getParent());
                Properties out = new Properties();
                out.setProperty("enabled", Boolean.toString(enabled));
                out.setProperty("cap", Integer.toString(cap));
                out.setProperty("serverCap", Integer.toString(serverCap));
                out.setProperty("spawnEvery", Integer.toString(spawnEvery));
                out.setProperty("fadeTicks", Integer.toString(fadeTicks));
                out.setProperty("firstBatch", Integer.toString(firstBatch));
                out.setProperty("mazeChance", Double.toString(mazeChance));
                out.setProperty("mazeWindow", Integer.toString(mazeWindow));
                out.setProperty("mazeMinRadius", Integer.toString(mazeMinRadius));
                out.setProperty("mazePerDome", Integer.toString(mazePerDome));
                out.setProperty("piranhaBite", Boolean.toString(piranhaBite));
                out.setProperty("biteDamage", Double.toString(biteDamage));
                try (BufferedWriter w = Files.newBufferedWriter(file)) {
                    out.store(w, "Child of Cthulhu domain fauna. cap = creatures per dome (1 to 24), serverCap = all domains together, spawnEvery/fadeTicks in ticks. Maze Mother (Aquamirae): mazeChance per roll (0.03 = 3%), a roll every mazeWindow ticks, only once the dome radius is at least mazeMinRadius, at most mazePerDome per dome and one at a time. piranhaBite/biteDamage: the domain piranhas hunt non-allies.");
                }
            }
        } catch (IOException | RuntimeException e) {
            // keep the current values
        }
    }

    /**
     * Each key is handled on its own: a missing key takes its default, an unparsable one also
     * takes its default (not a bound), and a parsed one is clamped. For example, cap=40 gives 24,
     * cap=0 gives 1, and cap=abc gives 24.
     */
    static void apply(Properties p) {
        enabled = bool(p, "enabled", true);
        cap = clamp(p, "cap", HARD_CAP, 1, HARD_CAP);
        serverCap = clamp(p, "serverCap", 72, 1, 512);
        spawnEvery = clamp(p, "spawnEvery", 20, 5, 200);
        fadeTicks = clamp(p, "fadeTicks", 30, 5, 200);
        firstBatch = clamp(p, "firstBatch", 12, 0, HARD_CAP);
        mazeChance = Math.max(0.0, Math.min(1.0, dbl(p, "mazeChance", 0.03)));
        mazeWindow = clamp(p, "mazeWindow", 300, 20, 12000);
        mazeMinRadius = clamp(p, "mazeMinRadius", 40, 8, 128);
        mazePerDome = clamp(p, "mazePerDome", 1, 0, 4);
        piranhaBite = bool(p, "piranhaBite", true);
        biteDamage = Math.max(0.0, Math.min(20.0, dbl(p, "biteDamage", 1.0)));
    }

    /**
     * A missing key falls back to the default's own string, which parses back to def; surrounding
     * spaces are trimmed.
     */
    private static double dbl(Properties p, String key, double def) {
        try {
            return Double.parseDouble(p.getProperty(key, Double.toString(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * For example, spawnEvery=2 is raised to 5, and " 30 " trims and parses to 30.
     */
    private static int clamp(Properties p, String key, int def, int lo, int hi) {
        try {
            int v = Integer.parseInt(p.getProperty(key, Integer.toString(def)).trim());
            return Math.max(lo, Math.min(hi, v));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Only "true", in any case, gives true; any other present value, such as "yes", gives false,
     * and an absent key gives def.
     */
    private static boolean bool(Properties p, String key, boolean def) {
        String v = p.getProperty(key);
        return v == null ? def : v.trim().equalsIgnoreCase("true");
    }
}
