/*
 * Loads the Hollow Harvest gameplay settings from a JSON file in the Fabric config directory and
 * hands callers one shared Values snapshot. get() looks at the file at most once every five
 * seconds, and refresh() parses it again only when its modified time changes; if the file is
 * missing, refresh() writes one with the defaults. Each successful read builds a new Values and
 * swaps it in whole, so callers never see a half-filled object. Out-of-range numbers are clamped,
 * missing or malformed keys keep their defaults, and a failed read leaves the previous values in
 * place.
 */
package dev.prince.grimwake;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HollowHarvestConfig {

	/**
	 * The field initializers do two jobs: they are the values written into a freshly created file,
	 * and they are the fallbacks whenever a key is missing or unreadable.
	 */
	public static final class Values {
		// passive Dread per second at night. 0 disables it; kills always give Dread regardless.
		public double dreadNightPerSecond = 0.2D;
		// the pumpkin eyes you plant possess creatures near them every second
		public double placedPumpkinRadius = 4.0D;
		public double placedPumpkinPullRadius = 9.0D;
		public boolean placedPumpkinFreeMask = true;
		public boolean hostsMayWearHelmets = true;
		// speed scale applied to a creature you control
		public double controlSpeedScale = 1.0D;
		public double snowballDamage = 2.0D;
		public boolean controlDisguise = true;
		public boolean sneakPumpkin = true;
		public boolean hostGlow = true;
		// hide the Essential mod's cosmetics on your night form
		public boolean essentialHideAtNight = true;
		// a pumpkin you shoot breaks the grass, ferns, flowers or thin snow in its way and takes
		// their place
		public boolean pumpkinBreaksPlants = true;
	}

	private static final Logger LOG = LoggerFactory.getLogger("Grimwake");
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
	/**
	 * Declared volatile so that callers reading without the lock see each snapshot that refresh()
	 * swaps in.
	 */
	private static volatile Values values = new Values();
	/**
	 * Starts at 0, so the first get() always has more than five seconds of gap and reads the file.
	 */
	private static long checkedAt;
	/**
	 * This sentinel never equals a real file timestamp, so the first refresh() and any reload()
	 * always parse.
	 */
	private static long fileStamp = Long.MIN_VALUE;

	private HollowHarvestConfig() {
	}

	private static Path file() {
		return FabricLoader.getInstance().getConfigDir().resolve("grimwake_reborn").resolve("hollow_harvest.json");
	}

	public static Values get() {
		long now = System.currentTimeMillis();
		// The first check runs without the lock so most calls return at once. The second check,
		// inside the lock, stops two threads from both refreshing. Example: last check at 10000
		// ms, a call at 14000 returns the cached values, and a call at 15001 refreshes.
		if (now - checkedAt > 5000) {
			synchronized (HollowHarvestConfig.class) {
				if (now - checkedAt > 5000) {
					// This is set before refresh(), so after a failed read the file is not tried
					// again for another five seconds.
					checkedAt = now;
					refresh();
				}
			}
		}
		return values;
	}

	public static synchronized Values reload() {
		checkedAt = System.currentTimeMillis();
		// Resetting the stamp forces a full parse even if the file has not changed.
		fileStamp = Long.MIN_VALUE;
		refresh();
		return values;
	}

	// tests swap gameplay knobs in directly; the file reader backs off for an hour afterwards
	public static synchronized void useForTests(Values next) {
		values = next == null ? new Values() : next;
		// Pushing checkedAt an hour into the future makes now - checkedAt negative, so get() will
		// not overwrite the injected values. reload() still will.
		checkedAt = System.currentTimeMillis() + 3_600_000;
	}

	private static void refresh() {
		Path f = file();
		try {
			if (!Files.exists(f)) {
				Files.createDirectories(f.getParent());
				Files.writeString(f, GSON.toJson(describe(new Values())));
				values = new Values();
				fileStamp = Files.getLastModifiedTime(f).toMillis();
				return;
			}
			long stamp = Files.getLastModifiedTime(f).toMillis();
			if (stamp == fileStamp) {
				return;
			}
			// The stamp is recorded before parsing, so a malformed file is logged once per edit
			// rather than on every check.
			fileStamp = stamp;
			// getAsJsonObject throws if the top level is not an object, and that lands in the
			// catch below.
			JsonObject o = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
			Values v = new Values();
			v.dreadNightPerSecond = num(o, "dreadNightPerSecond", v.dreadNightPerSecond, 0.0D, 5.0D);
			v.placedPumpkinRadius = num(o, "placedPumpkinRadius", v.placedPumpkinRadius, 1.0D, 12.0D);
			v.placedPumpkinPullRadius = num(o, "placedPumpkinPullRadius", v.placedPumpkinPullRadius, 0.0D, 16.0D);
			v.placedPumpkinFreeMask = bool(o, "placedPumpkinFreeMask", v.placedPumpkinFreeMask);
			v.hostsMayWearHelmets = bool(o, "hostsMayWearHelmets", v.hostsMayWearHelmets);
			v.controlSpeedScale = num(o, "controlSpeedScale", v.controlSpeedScale, 0.3D, 2.0D);
			v.snowballDamage = num(o, "snowballDamage", v.snowballDamage, 0.0D, 20.0D);
			v.controlDisguise = bool(o, "controlDisguise", v.controlDisguise);
			v.sneakPumpkin = bool(o, "sneakPumpkin", v.sneakPumpkin);
			v.hostGlow = bool(o, "hostGlow", v.hostGlow);
			v.essentialHideAtNight = bool(o, "essentialHideAtNight", v.essentialHideAtNight);
			v.pumpkinBreaksPlants = bool(o, "pumpkinBreaksPlants", v.pumpkinBreaksPlants);
			// Values are published only after every field is filled.
			values = v;
		} catch (Exception e) {
			LOG.warn("couldn't read config/grimwake_reborn/hollow_harvest.json, keeping the last values", e);
		}
	}

	/**
	 * Worked example: a placedPumpkinRadius of 20 becomes min(12, 20) = 12, then max(1, 12) = 12.
	 * A non-numeric string makes getAsDouble throw, and NaN or Infinity fail the finiteness check;
	 * both cases return the fallback.
	 */
	private static double num(JsonObject o, String key, double fallback, double min, double max) {
		try {
			if (!o.has(key)) {
				return fallback;
			}
			double d = o.get(key).getAsDouble();
			if (!Double.isFinite(d)) {
				return fallback;
			}
			return Math.max(min, Math.min(max, d));
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	/**
	 * Gson reads a non-boolean primitive by parsing its text, so only "true" gives true. An object
	 * or array throws and gets the fallback.
	 */
	private static boolean bool(JsonObject o, String key, boolean fallback) {
		try {
			if (!o.has(key)) {
				return fallback;
			}
			return o.get(key).getAsBoolean();
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	/**
	 * The keys written here must match the ones refresh() reads. The _info entry is never read
	 * back.
	 */
	private static JsonObject describe(Values v) {
		JsonObject o = new JsonObject();
		o.addProperty("_info", "Hollow Harvest gameplay. Saved changes apply within a few seconds. "
				+ "dreadNightPerSecond: passive Dread at night (0 = none; kills always give Dread). "
				+ "placedPumpkin*: the pumpkin eyes you plant possess creatures near them every second. "
				+ "controlSpeedScale: speed of a creature you control. essentialHideAtNight: hide the "
				+ "Essential mod's cosmetics on your night form. pumpkinBreaksPlants: a pumpkin you "
				+ "shoot breaks grass, ferns, flowers and thin snow in its way and takes their place.");
		o.addProperty("dreadNightPerSecond", v.dreadNightPerSecond);
		o.addProperty("placedPumpkinRadius", v.placedPumpkinRadius);
		o.addProperty("placedPumpkinPullRadius", v.placedPumpkinPullRadius);
		o.addProperty("placedPumpkinFreeMask", v.placedPumpkinFreeMask);
		o.addProperty("hostsMayWearHelmets", v.hostsMayWearHelmets);
		o.addProperty("controlSpeedScale", v.controlSpeedScale);
		o.addProperty("snowballDamage", v.snowballDamage);
		o.addProperty("controlDisguise", v.controlDisguise);
		o.addProperty("sneakPumpkin", v.sneakPumpkin);
		o.addProperty("hostGlow", v.hostGlow);
		o.addProperty("essentialHideAtNight", v.essentialHideAtNight);
		o.addProperty("pumpkinBreaksPlants", v.pumpkinBreaksPlants);
		return o;
	}
}
