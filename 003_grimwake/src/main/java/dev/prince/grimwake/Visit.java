package dev.prince.grimwake;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_2561;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * /visit: walk to another player, call them to you, through a rite that takes
 * standing still.
 */
public final class Visit implements ModInitializer {
    public static final String ROOT = "visit";
    public static final net.minecraft.class_2960 FX =
            new net.minecraft.class_2960("grimwake_reborn", "visit_fx");
    public static final Logger LOG = LoggerFactory.getLogger("Grimwake/Visit");

    /**
     * The fields are volatile so a reload on one thread is seen by readers on others.
     */
    public static final class Config {
        /** How long the traveller must stand still once the offer is accepted. */
        public volatile int channelSeconds = 5;
        /** The channel of /visit force (ops, no consent). */
        public volatile int forceSeconds = 2;
        /** The wait before the same player may ask again after a rite that WORKED (failures cost nothing). */
        public volatile int cooldownSeconds = 30;
        /** How long an offer waits for the answer. */
        public volatile int requestSeconds = 60;
        /** How many offers one player may have waiting (a bounded request queue). */
        public volatile int maxPending = 3;
        /** The least time between two offers from the same player (spam guard). */
        public volatile int rateSeconds = 3;
        /** Cross-dimension offers (false: refused while the two stand in different worlds). */
        public volatile boolean crossDimension = true;
        /** The visual effect packets (false: the rite happens quietly). */
        public volatile boolean effects = true;
        /** Whether the feature stands enabled before anyone runs /visit enable. */
        public volatile boolean enabled = false;

        public java.nio.file.Path file() {
            return net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir()
                    .resolve("grimwake_reborn").resolve("visit.properties");
        }

        /**
         * On first run this writes the defaults file and keeps the in-memory defaults. If reading
         * fails partway, the fields already assigned keep their new values.
         */
        public void load() {
            java.nio.file.Path f = file();
            try {
                if (!java.nio.file.Files.exists(f)) {
                    java.nio.file.Files.createDirectories(f.getParent());
                    java.nio.file.Files.writeString(f, defaults(),
                            java.nio.charset.StandardCharsets.UTF_8);
                    return;
                }
                java.util.Properties p = new java.util.Properties();
                p.load(new java.io.StringReader(java.nio.file.Files.readString(f,
                        java.nio.charset.StandardCharsets.UTF_8)));
                channelSeconds = num(p, "channelSeconds", channelSeconds, 1, 30);
                forceSeconds = num(p, "forceSeconds", forceSeconds, 0, 30);
                cooldownSeconds = num(p, "cooldownSeconds", cooldownSeconds, 0, 3600);
                requestSeconds = num(p, "requestSeconds", requestSeconds, 5, 600);
                maxPending = num(p, "maxPending", maxPending, 1, 20);
                rateSeconds = num(p, "rateSeconds", rateSeconds, 0, 60);
                crossDimension = bool(p, "crossDimension", crossDimension);
                effects = bool(p, "effects", effects);
                enabled = bool(p, "enabled", enabled);
            } catch (java.io.IOException | RuntimeException e) {
                LOG.warn("Could not read {}: {}; the defaults stay", f, e.toString());
            }
        }

        /**
         * A missing or non-numeric value keeps the fallback; other values are clamped. For
         * example, channelSeconds=0 gives 1 and channelSeconds=99 gives 30.
         */
        private static int num(java.util.Properties p, String key, int fallback, int lo, int hi) {
            String v = p.getProperty(key);
            if (v == null) return fallback;
            try {
                return Math.max(lo, Math.min(hi, Integer.parseInt(v.trim())));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        private static boolean bool(java.util.Properties p, String key, boolean fallback) {
            String v = p.getProperty(key);
            // Anything other than "true" in any letter case reads as false, including "yes" or
            // "1".
            return v == null ? fallback : v.trim().equalsIgnoreCase("true");
        }

        /**
         * Each value here must equal the field initialiser, or a first run would behave
         * differently from later runs.
         */
        private String defaults() {
            return "# /visit: walk to another player, or call them to you, through a short channelled rite.\n"
                    + "# enabled         the default for worlds where no admin has used /visit enable or /visit disable yet (an admin's choice is saved with the world and wins)\n"
                    + "enabled=false\n"
                    + "# channelSeconds  how long the traveller must stand still after an offer is accepted\n"
                    + "channelSeconds=5\n"
                    + "# forceSeconds    the channel of /visit force (ops, no consent)\n"
                    + "forceSeconds=2\n"
                    + "# cooldownSeconds the wait before the same player may ask again after a rite that WORKED (a broken rite costs nothing)\n"
                    + "cooldownSeconds=30\n"
                    + "# requestSeconds  how long an offer waits for an answer\n"
                    + "requestSeconds=60\n"
                    + "# rateSeconds     the least time between two offers from the same player (spam guard)\n"
                    + "rateSeconds=3\n"
                    + "# maxPending      how many offers one player may have waiting at once\n"
                    + "maxPending=3\n"
                    + "# crossDimension  false = the rite refuses to cross between worlds (the Nether, the End...)\n"
                    + "crossDimension=true\n"
                    + "# effects         false = no visual effect packets are sent at all\n"
                    + "effects=true\n";
        }
    }

    public static final Config CONFIG = new Config();

    public static class_2561 grimwakeHelpLine() {
        return VisitText.of("help.grimwake", ROOT);
    }

    @Override
    public void onInitialize() {
        // Loaded first so that anything the service and commands read from CONFIG already holds
        // the file's values.
        CONFIG.load();
        VisitService.init();
        VisitCommands.init();
    }
}
