package dev.prince.grimwake.cthulhu.charm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.LoggerFactory;

/** Charm tuning via config/grimwake_reborn/cthulhu_charm.properties:
 *  the armor drain as a percent of max health (default 0.5, min 0), the
 *  Eldritch Piranha pet caps (defaults 5 per wearer and 50 per world), the
 *  pet cooldown (default 20 seconds), the fish glow, and the charm book
 *  rarity weights (charmBookRarity). The boss rule and the fill cap are
 *  constants in CharmArmor, not knobs. */
public final class CharmConfig {
	private CharmConfig() {}

	public static double drainPercent = 0.5;
	/** Book-level rarity weights for levels I..V. */
	public static double[] bookRarity = {1, 0.125, 0.04, 1.0 / 60, 1.0 / 150};
	public static int petsPerWearer = 5;
	public static int petsPerWorld = 50;
	public static int petCooldownSeconds = 20;
	/** How strongly the charm and crown fish shine (0.5 to 2.0); read by the
	 *  client. */
	public static double fishGlow = 1.0;

	private static boolean loaded;

	/** Health drained per second from a follower with `maxHealth`. */
	public static double drainPerSecond(double maxHealth) {
		// Example: a 20-health follower at the default 0.5 loses 0.1 HP per second.
		return Math.max(0, maxHealth) * drainPercent / 100.0;
	}

	public static void load() {
		if (loaded) return;
		// Set before reading, so a failed or partial read is never retried.
		loaded = true;
		Path file = FabricLoader.getInstance().getConfigDir()
				.resolve("grimwake_reborn").resolve("cthulhu_charm.properties");
		Properties props = new Properties();
		// A missing or unreadable file leaves props empty, and every knob keeps its default.
		try (InputStream in = Files.newInputStream(file)) {
			props.load(in);
		} catch (IOException ignored) {
		}
		drainPercent = num(props, "charmDrainPercent", drainPercent, 0, 100);
		// The cast truncates, so 2.9 becomes 2.
		petsPerWearer = (int) num(props, "charmPetsPerWearer", petsPerWearer, 0, 5);
		petsPerWorld = (int) num(props, "charmPetsPerWorld", petsPerWorld, 0, 200);
		petCooldownSeconds = (int) num(props, "charmPetCooldownSeconds", petCooldownSeconds, 0, 3600);
		fishGlow = num(props, "charmFishGlow", fishGlow, 0.5, 2.0);
		bookRarity = weights(props.getProperty("charmBookRarity"), bookRarity);
		// Append keys missing from an existing file (comment first, value second).
		if (Files.exists(file) && !props.containsKey("charmBookRarity")) {
			try {
				Files.writeString(file, "\n# charmBookRarity: five weights, Eldritch Charm book level I to V, relative to level I (1 = as often as I). A book rolled at level L becomes level j (1 to L) with chance weight(j)/sum(weight(1..L)); 1,1,1,1,1 gives vanilla.\ncharmBookRarity=1,0.125,0.04,0.0167,0.0067\n", StandardOpenOption.APPEND);
			} catch (IOException ignored) {
			}
		}
		if (Files.exists(file) && !props.containsKey("charmFishGlow")) {
			try {
				Files.writeString(file, "\n# charmFishGlow 0.5-2.0 (default 1.0, client): how strongly the charm fish and the crown fish shine, in the same neon as the charmed creatures (neon shell, halos, eyes, ground light).\ncharmFishGlow=1.0\n", StandardOpenOption.APPEND);
			} catch (IOException ignored) {
			}
		}
		// Runs after the append steps, which skip a missing file, so a new file gets every key
		// once, from store.
		if (!Files.exists(file)) {
			Properties out = new Properties();
			out.setProperty("charmDrainPercent", Double.toString(drainPercent));
			out.setProperty("charmPetsPerWearer", Integer.toString(petsPerWearer));
			out.setProperty("charmPetsPerWorld", Integer.toString(petsPerWorld));
			out.setProperty("charmPetCooldownSeconds", Integer.toString(petCooldownSeconds));
			out.setProperty("charmFishGlow", Double.toString(fishGlow));
			out.setProperty("charmBookRarity", "1,0.125,0.04,0.0167,0.0067");
			try {
				Files.createDirectories(file.getParent());
				try (OutputStream os = Files.newOutputStream(file)) {
					out.store(os, "Eldritch Charm armor: charmDrainPercent = percent of a follower's max health siphoned each second (0.5 = half of one percent); the wearer heals what is taken, at most 2 HP a second. The pet knobs cap the spectral Eldritch Piranha pets. charmFishGlow (0.5-2.0, default 1.0, client): how strongly the charm fish and the crown fish shine, in the same neon as the charmed creatures.");
				}
			} catch (IOException e) {
				LoggerFactory.getLogger("Grimwake").warn("Could not write {}", file, e);
			}
		}
	}

	/** Parse "w1,w2,w3,w4,w5" levels I..V; weight I is forced to 1 (it is the
	 *  unit), all in [0,1]. Anything malformed reads as the fallback. */
	static double[] weights(String s, double[] fallback) {
		if (s == null) return fallback;
		String[] parts = s.split(",");
		if (parts.length != 5) return fallback;
		double[] w = new double[5];
		try {
			for (int i = 0; i < 5; i++) {
				w[i] = (i == 0) ? 1 : Math.max(0, Math.min(1, Double.parseDouble(parts[i].trim())));
			}
			return w;
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static double num(Properties p, String key, double fallback, double min, double max) {
		try {
			// A missing key parses the fallback's own string, so it comes back unchanged apart
			// from the clamp.
			return Math.max(min, Math.min(max, Double.parseDouble(p.getProperty(key, Double.toString(fallback)).trim())));
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}
