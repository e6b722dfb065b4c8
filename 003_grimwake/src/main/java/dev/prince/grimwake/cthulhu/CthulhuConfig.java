package dev.prince.grimwake.cthulhu;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

/**
 * config/grimwake_reborn/cthulhu.properties. Shapes the dome and its powers:
 * <ul>
 *   <li>moonReach: 32-500 blocks; the dome is centred on the Moon at moonHeight above the cast point.</li>
 *   <li>domeStart/domeMax: dome radii (blocks).</li>
 *   <li>domainCap: domains at once; charmVillagers: whether villagers can be charmed too.</li>
 *   <li>blockShipbreakerInDomain: whether Shipbreaker is blocked inside the Eldritch's domain.</li>
 *   <li>bubblePop: whether bubbles burst at the end of the dome.</li>
 *   <li>moonHeight: 3-14 blocks above the cast point.</li>
 *   <li>gazeCost/gazeHeight: the gaze's cost and height.</li>
 *   <li>mercySeconds/mercyCooldown: the Spare-all Dome's duration and its cooldown.</li>
 *   <li>charmSlotsStart/charmSlotsMax: the charm cap (3, up to 6).</li>
 *   <li>gazeSeconds/gazeCooldown/gazeDevour: the gaze's duration, cooldown and devour amount.</li>
 *   <li>brine*: how the one Abyss pool (0 to 800) moves with water.</li>
 * </ul>
 * All values clamp to sane ranges and missing keys fall back to defaults, never a crash.
 */
public final class CthulhuConfig {

    private CthulhuConfig() {}

    /**
     * These starting values match the defaults in apply, so code that reads them before load, or
     * after a load that failed before apply ran, sees the same numbers.
     */
    public static volatile int moonReach = 500;
    public static volatile int domeStart = 24;
    public static volatile int domeMax = 48;
    /** Hard dome cap; not read from the file. */
    public static volatile int domeHardMax = 72;
    public static volatile int domainCap = 6;
    public static volatile boolean charmVillagers = false;
    /** Whether Shipbreaker is blocked inside the Eldritch's domain. */
    public static volatile boolean blockShipbreakerInDomain = true;
    public static volatile boolean bubblePop = true;
    /** Master switch. */
    public static volatile boolean enabled = true;
    public static volatile double moonHeight = 5.5;
    /** THE MAW by Eldritch level (level 1 = 1 + devoured / 100, up to 10): bites per second
     *  at level 1 and at level 10, the share of a creature's max health a bite takes at
     *  level 1 (1.0 at level 10 = a kill), and the range in blocks at level 1. */
    public static volatile double mawBitesPerSecondL1 = 0.4;
    public static volatile double mawBitesPerSecondMax = 40.0;
    public static volatile double mawDamageL1 = 0.34;
    public static volatile double mawRangeL1 = 40.0;
    /** Caps on what one bite takes from a boss or a big creature (max health of mawBigHealth or more). */
    public static volatile double mawBossFraction = 0.2;
    public static volatile double mawBigFraction = 0.34;
    public static volatile double mawBigHealth = 150.0;
    /** Shapes the climb: 1 = even, higher = slow at first. */
    public static volatile double mawCurve = 2.0;
    /** The most Maw bites in one tick. */
    public static volatile int mawMaxPerTick = 12;
    /** Near-sighted fog distance (in blocks) at domeDarkness 1.0;
     *  the real distance is that divided by domeDarkness. */
    public static volatile double fogCaster = 9.0;
    public static volatile double fogAlly = 8.0;
    public static volatile double fogOther = 6.5;
    /** Dome darkness 0.2-1.0 (default 0.7, 1.0 = the full darkness of the first versions):
     *  how dark the inside of a dome is (lightmap, fog, vignette). */
    public static volatile double domeDarkness = 0.7;
    /** How much of the world's own light (torches, lava, glowstone, lanterns, fire,
     *  daylight, other mods' dynamic lights) the dome cuts, 0-1; faded in over the last
     *  6 blocks. The eye, the fish, spirits and charmed creatures keep their own
     *  light. 0 = off. */
    public static volatile double domeLightCut = 0.9;
    /** How strongly the Eldritch's OWN lights (the eye and its teeth, the fish, charmed
     *  creatures, their light pools) read inside the dark dome, 0.5-2.0 (default 1.0, the
     *  pronounced look). 1.0 = the pools about 40% larger and 15% stronger, a soft rim on
     *  the tooth ring, the glows about 25% stronger. Only acts while domeLightCut cuts. */
    public static volatile double domeOwnLightBoost = 1.0;
    /** The exposure of the giant Eye MODEL's own glow (iris, pupil rim, tooth tips), 0.5-1.5
     *  (default 1.0 = the eye as it looked before the dark-dome boost). Independent of
     *  domeOwnLightBoost, which only scales the cast light (pools and halos). */
    public static volatile double eyeModelGlow = 1.0;
    /** Seconds for the whole Abyss pool (0-800) to go from full to empty when dry. */
    public static volatile int brineDrySeconds = 600;
    /** Seconds to fill the whole pool from empty in water. */
    public static volatile int brineFillSeconds = 90;
    /** Heal and saturation per second in water. */
    public static volatile float brineHeal = 0.5f;
    public static volatile float brineSaturation = 0.25f;
    /** The Parched hit when the pool is 0: seconds between hits, amount. */
    public static volatile int brineParchedSeconds = 4;
    public static volatile float brineParchedDamage = 2.0f;
    /** Whether the Parched hit is lethal, like starvation. */
    public static volatile boolean brineLethal = true;
    public static volatile int gazeCost = 30;
    public static volatile int gazeSeconds = 25;
    public static volatile int gazeCooldown = 45;
    public static volatile int gazeDevour = 5;
    public static volatile double gazeHeight = 11.0;
    public static volatile int charmSlotsStart = 3;
    public static volatile int charmSlotsMax = 6;
    public static volatile int mercySeconds = 7;
    public static volatile int mercyCooldown = 120;
    public static volatile int mercyEatReduction = 5;

    public static void load() {
        // The file is resolved under the Fabric config directory, so the folder name and file name
        // here must match what players are told to edit.
        Path file = FabricLoader.getInstance().getConfigDir().resolve("grimwake_reborn").resolve("cthulhu.properties");
        Properties props = new Properties();
        try {
            // A missing file leaves props empty, so apply below sets every field to its default.
            if (Files.isRegularFile(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    props.load(in);
                }
            }
            // apply runs before any writing, so a failed append or create can never undo the
            // values just read.
            apply(props);
            // Older files get the newer keys appended with their explanation.
            if (Files.isRegularFile(file) && !props.containsKey("domeLightCut")) {
                // Each append has its own try, so one failed write does not stop the later
                // appends. The appended value equals the default apply already used for the
                // missing key, so the running value and the file agree without a reload.
                try {
                    Files.writeString(file,
                            "\n# domeLightCut 0-1 (default 0.9): how much of the world's own light"
                                    + " (torches, lava, glowstone, lanterns, fire, daylight and other mods'"
                                    + " dynamic lights) is removed from view inside an Eldritch dome (client"
                                    + " only), faded in over the last 6 blocks.\n"
                                    + "# The eye, the fish, spirits and charmed creatures keep their own light."
                                    + " 0 turns it off; domeDarkness (fog, vignette, crush) is separate.\n"
                                    + "domeLightCut=0.9\n",
                            StandardOpenOption.APPEND);
                } catch (IOException ignored) {}
            }
            // Each newer key is checked on its own, so a file missing several of them gets each
            // block appended in turn.
            if (Files.isRegularFile(file) && !props.containsKey("domeOwnLightBoost")) {
                try {
                    Files.writeString(file,
                            "\n# domeOwnLightBoost 0.5-2.0 (default 1.0 = the pronounced look): how"
                                    + " strongly the Eldritch's own lights (the eye and its teeth, the fish,"
                                    + " charmed creatures, their light pools) read inside the dark dome"
                                    + " (client only).\n"
                                    + "# 1.0 = the pools about 40% larger and 15% stronger, a soft rim on the"
                                    + " tooth ring, the glows about 25% stronger; it only acts while"
                                    + " domeLightCut does.\n"
                                    + "domeOwnLightBoost=1.0\n",
                            StandardOpenOption.APPEND);
                } catch (IOException ignored) {}
            }
            if (Files.isRegularFile(file) && !props.containsKey("eyeModelGlow")) {
                try {
                    Files.writeString(file,
                            "\n# eyeModelGlow 0.5-1.5 (default 1.0 = the eye as it looked before the"
                                    + " dark-dome boost): the exposure of the giant Eye MODEL's own glow"
                                    + " (iris, pupil rim, tooth tips; client only).\n"
                                    + "# domeOwnLightBoost never changes it: that one only scales the light"
                                    + " the Eye casts (pools and halos).\n"
                                    + "eyeModelGlow=1.0\n",
                            StandardOpenOption.APPEND);
                } catch (IOException ignored) {}
            }
            // This branch and the appends above never both run on one load, since the appends need
            // the file to exist. A new file already holds every newer key, so later loads append
            // nothing.
            if (!Files.isRegularFile(file)) {
                // This creates the grimwake_reborn folder when it is absent; without it the writer
                // below would throw.
                Files.createDirectories(file.getParent());
                // The values written are the fields just set by apply from empty props, so they
                // are the defaults. Properties does not keep insertion order, so the keys in the
                // file need not follow this order. domeHardMax is never written.
                Properties out = new Properties();
                out.setProperty("moonReach", Integer.toString(moonReach));
                out.setProperty("domeStart", Integer.toString(domeStart));
                out.setProperty("domeMax", Integer.toString(domeMax));
                out.setProperty("domainCap", Integer.toString(domainCap));
                out.setProperty("charmVillagers", Boolean.toString(charmVillagers));
                out.setProperty("blockShipbreakerInDomain", Boolean.toString(blockShipbreakerInDomain));
                out.setProperty("bubblePop", Boolean.toString(bubblePop));
                out.setProperty("enabled", Boolean.toString(enabled));
                out.setProperty("moonHeight", Double.toString(moonHeight));
                out.setProperty("gazeCost", Integer.toString(gazeCost));
                out.setProperty("gazeHeight", Double.toString(gazeHeight));
                out.setProperty("mercySeconds", Integer.toString(mercySeconds));
                out.setProperty("mercyCooldown", Integer.toString(mercyCooldown));
                out.setProperty("mercyEatReduction", Integer.toString(mercyEatReduction));
                out.setProperty("charmSlotsStart", Integer.toString(charmSlotsStart));
                out.setProperty("charmSlotsMax", Integer.toString(charmSlotsMax));
                out.setProperty("gazeSeconds", Integer.toString(gazeSeconds));
                out.setProperty("gazeCooldown", Integer.toString(gazeCooldown));
                out.setProperty("gazeDevour", Integer.toString(gazeDevour));
                out.setProperty("fogCaster", Double.toString(fogCaster));
                out.setProperty("fogAlly", Double.toString(fogAlly));
                out.setProperty("fogOther", Double.toString(fogOther));
                out.setProperty("domeDarkness", Double.toString(domeDarkness));
                out.setProperty("domeLightCut", Double.toString(domeLightCut));
                out.setProperty("domeOwnLightBoost", Double.toString(domeOwnLightBoost));
                out.setProperty("eyeModelGlow", Double.toString(eyeModelGlow));
                out.setProperty("brineDrySeconds", Integer.toString(brineDrySeconds));
                out.setProperty("brineFillSeconds", Integer.toString(brineFillSeconds));
                out.setProperty("brineHeal", Float.toString(brineHeal));
                out.setProperty("brineSaturation", Float.toString(brineSaturation));
                out.setProperty("brineParchedSeconds", Integer.toString(brineParchedSeconds));
                out.setProperty("brineParchedDamage", Float.toString(brineParchedDamage));
                out.setProperty("brineLethal", Boolean.toString(brineLethal));
                // debugLog has no field in this class, so it is written as a literal false.
                out.setProperty("debugLog", "false");
                out.setProperty("mawBitesPerSecondL1", Double.toString(mawBitesPerSecondL1));
                out.setProperty("mawBitesPerSecondMax", Double.toString(mawBitesPerSecondMax));
                out.setProperty("mawDamageL1", Double.toString(mawDamageL1));
                out.setProperty("mawRangeL1", Double.toString(mawRangeL1));
                out.setProperty("mawBossFraction", Double.toString(mawBossFraction));
                out.setProperty("mawBigFraction", Double.toString(mawBigFraction));
                out.setProperty("mawBigHealth", Double.toString(mawBigHealth));
                out.setProperty("mawCurve", Double.toString(mawCurve));
                out.setProperty("mawMaxPerTick", Integer.toString(mawMaxPerTick));
                // newBufferedWriter creates the file or truncates it. store prefixes the comment
                // with # and adds a timestamp line above the keys.
                try (BufferedWriter writer = Files.newBufferedWriter(file)) {
                    out.store(writer, "Eldritch (Child of Cthulhu). moonHeight 3-14 blocks above"
                            + " the cast point (the dome is centred on the moon); domeDarkness"
                            + " 0.2-1.0 (default 0.7, 1.0 = the full darkness of the first"
                            + " versions): how dark the inside of a dome is (lightmap, fog,"
                            + " vignette); domeLightCut 0-1 (default 0.9): how much of the"
                            + " world's own light (torches, lava, glowstone, lanterns, fire,"
                            + " daylight and other mods' dynamic lights) is removed from view"
                            + " inside a dome, faded in over the last 6 blocks; the eye, the"
                            + " fish, spirits and charmed creatures keep their own light, 0 ="
                            + " off; domeOwnLightBoost 0.5-2.0 (default 1.0 = the pronounced"
                            + " look): how strongly those own lights (the eye and its teeth,"
                            + " the fish, charmed creatures, their light pools) read inside"
                            + " the dark dome, 1.0 = pools about 40% larger and 15% stronger,"
                            + " 2.0 much more, 0.5 less (it scales the light that is CAST:"
                            + " pools and halos, never the eye model); eyeModelGlow"
                            + " 0.5-1.5 (default 1.0 = the eye as it looked before the boost):"
                            + " the exposure of the eye model's own glow (iris, pupil rim,"
                            + " tooth tips); fogCaster/fogAlly/fogOther (3-48"
                            + " blocks, 9 / 8 / 6.5): the near-sighted fog distance at"
                            + " domeDarkness 1.0, the real distance is that divided by"
                            + " domeDarkness. moonReach 32-500 blocks (500 = the"
                            + " phylactery's range); dome radii in blocks; domainCap"
                            + " domains at once. maw*: THE MAW by Eldritch level (level 1 ="
                            + " 1 + devoured / 100, up to 10): mawBitesPerSecondL1 (0.4) and"
                            + " mawBitesPerSecondMax (40) are the bites per second at level 1"
                            + " and at level 10, mawCurve (2) shapes the climb (1 = even,"
                            + " higher = slow at first), mawDamageL1 (0.34) is the share of a"
                            + " creature's max health a bite takes at level 1 (1.0 at level 10"
                            + " = a kill), mawRangeL1 (40) the range in blocks at level 1"
                            + " (level 10 = the dome's Moon's Reach), mawBossFraction (0.2)"
                            + " and mawBigFraction (0.34, for max health of mawBigHealth 150"
                            + " or more) cap what one bite takes from a boss or a big creature"
                            + " at every level, mawMaxPerTick (12) the most bites in one tick."
                            + " brine*: how the one Abyss pool (0 to 800) moves with water"
                            + " (seconds for the whole pool from full to empty when dry, empty"
                            + " to full in water, heal and saturation per second in water,"
                            + " parched hit every N seconds when the pool is 0, its damage,"
                            + " lethal like starvation).");
                }
            }
        } catch (IOException | RuntimeException ignored) {}
    }

    /**
     * Some lines read fields set earlier in this method: domeStart comes before domeMax,
     * charmSlotsStart before charmSlotsMax, and mawBitesPerSecondL1 before mawBitesPerSecondMax.
     * Keep that order when moving lines. Fields are written one at a time, so another thread
     * reading during apply may see some new and some old values.
     */
    static void apply(Properties props) {
        moonReach = clamp(props, "moonReach", 500, 32, 500);
        domeStart = clamp(props, "domeStart", 24, 8, 64);
        // domeMax never ends below domeStart: domeStart=40 with domeMax=30 gives domeMax 40.
        domeMax = Math.max(domeStart, clamp(props, "domeMax", 48, 8, 96));
        domainCap = clamp(props, "domainCap", 6, 1, 32);
        charmVillagers = bool(props, "charmVillagers", false);
        blockShipbreakerInDomain = bool(props, "blockShipbreakerInDomain", true);
        bubblePop = bool(props, "bubblePop", true);
        enabled = bool(props, "enabled", true);
        // The max(lo, min(hi, value)) form clamps doubles: moonHeight=20 gives 14, and 1 gives 3.
        moonHeight = Math.max(3, Math.min(14, dbl(props, "moonHeight", 5.5)));
        gazeCost = clamp(props, "gazeCost", 30, 0, 800);
        gazeHeight = Math.max(4, Math.min(20, dbl(props, "gazeHeight", 11.0)));
        mercySeconds = clamp(props, "mercySeconds", 7, 2, 30);
        mercyCooldown = clamp(props, "mercyCooldown", 120, 0, 3600);
        mercyEatReduction = clamp(props, "mercyEatReduction", 5, 0, 120);
        charmSlotsStart = clamp(props, "charmSlotsStart", 3, 1, 12);
        // charmSlotsMax is raised to charmSlotsStart when it is set lower: a start of 8 with a max
        // of 5 gives 8.
        charmSlotsMax = Math.max(charmSlotsStart, clamp(props, "charmSlotsMax", 6, 1, 12));
        gazeSeconds = clamp(props, "gazeSeconds", 25, 5, 120);
        gazeCooldown = clamp(props, "gazeCooldown", 45, 0, 600);
        gazeDevour = clamp(props, "gazeDevour", 5, 0, 60);
        fogCaster = Math.max(3, Math.min(48, dbl(props, "fogCaster", 9.0)));
        fogAlly = Math.max(3, Math.min(48, dbl(props, "fogAlly", 8.0)));
        fogOther = Math.max(3, Math.min(48, dbl(props, "fogOther", 6.5)));
        domeDarkness = Math.max(0.2, Math.min(1.0, dbl(props, "domeDarkness", 0.7)));
        domeLightCut = Math.max(0.0, Math.min(1.0, dbl(props, "domeLightCut", 0.9)));
        domeOwnLightBoost = Math.max(0.5, Math.min(2.0, dbl(props, "domeOwnLightBoost", 1.0)));
        eyeModelGlow = Math.max(0.5, Math.min(1.5, dbl(props, "eyeModelGlow", 1.0)));
        brineDrySeconds = clamp(props, "brineDrySeconds", 600, 30, 86400);
        brineFillSeconds = clamp(props, "brineFillSeconds", 90, 5, 3600);
        brineParchedSeconds = clamp(props, "brineParchedSeconds", 4, 1, 120);
        // These are clamped as doubles, then narrowed to float for the float fields.
        brineHeal = (float) Math.max(0, Math.min(10, dbl(props, "brineHeal", 0.5)));
        brineSaturation = (float) Math.max(0, Math.min(5, dbl(props, "brineSaturation", 0.25)));
        brineParchedDamage = (float) Math.max(0, Math.min(20, dbl(props, "brineParchedDamage", 2.0)));
        brineLethal = bool(props, "brineLethal", true);
        // The debugLog key is read here, but its value is stored on EldritchGuard rather than in
        // this class.
        EldritchGuard.debugLog = bool(props, "debugLog", false);
        mawBitesPerSecondL1 = Math.max(0.05, Math.min(20, dbl(props, "mawBitesPerSecondL1", 0.4)));
        // The cap never falls below the level 1 rate. L1=10 with Max=5 gives Max 10. The 200
        // ceiling applies first.
        mawBitesPerSecondMax = Math.max(mawBitesPerSecondL1, Math.min(200, dbl(props, "mawBitesPerSecondMax", 40.0)));
        mawDamageL1 = Math.max(0.05, Math.min(1.0, dbl(props, "mawDamageL1", 0.34)));
        mawRangeL1 = Math.max(8, Math.min(500, dbl(props, "mawRangeL1", 40.0)));
        mawBossFraction = Math.max(0.02, Math.min(1.0, dbl(props, "mawBossFraction", 0.2)));
        mawBigFraction = Math.max(0.02, Math.min(1.0, dbl(props, "mawBigFraction", 0.34)));
        mawBigHealth = Math.max(20, Math.min(100000, dbl(props, "mawBigHealth", 150.0)));
        mawCurve = Math.max(1.0, Math.min(4.0, dbl(props, "mawCurve", 2.0)));
        mawMaxPerTick = clamp(props, "mawMaxPerTick", 12, 1, 64);
    }

    /** Reads a double; the default applies when the key is missing or unparsable. */
    private static double dbl(Properties props, String key, double def) {
        // The default is passed through as a string, so a missing key parses back to def. trim
        // drops trailing spaces, which Properties.load keeps. The caller clamps the result; def is
        // returned unclamped.
        try {
            return Double.parseDouble(props.getProperty(key, Double.toString(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * This reads an int clamped to lo..hi. A value that is not a whole number, such as 12.0, or
     * one beyond int range, such as 9999999999, throws. It then yields def itself, not the nearest
     * bound, so moonReach=9999999999 gives 500.
     */
    private static int clamp(Properties props, String key, int def, int lo, int hi) {
        try {
            return Math.max(lo, Math.min(hi, Integer.parseInt(props.getProperty(key, Integer.toString(def)).trim())));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Only "true", in any case and with surrounding spaces, reads as true. Any other present
     * value, such as yes or 1, reads as false. Only a missing key gives def.
     */
    private static boolean bool(Properties props, String key, boolean def) {
        String v = props.getProperty(key);
        return v == null ? def : v.trim().equalsIgnoreCase("true");
    }
}
