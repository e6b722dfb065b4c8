package dev.prince.grimwake.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_4184;

import org.slf4j.LoggerFactory;

/** Renderer-only anti-lag toggles. */
public final class Performance {

	public enum Preset {
		QUALITY,
		BALANCED,
		PERFORMANCE,
		POTATO,
		/** Any combination of controls that matches no named preset. */
		CUSTOM
	}
	/**
	 * These are the steps used by cycleRange; load may accept values between them.
	 */
	public static final int[] RANGES = {16, 24, 32, 48, 64, 96};

	private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("grimwake-performance.properties");

	/**
	 * While disabled, every check below reports full quality.
	 */
	public static boolean enabled = false;
	public static boolean otherForms = true;
	public static boolean everyonePoses = true;
	public static boolean mobAnimations = true;
	public static boolean autoReduce = true;
	public static boolean menuMotion = true;
	public static int range = 48;

	/** 0 off, 1 minimal, 2 full. */
	public static int effects = 2;

	/** Whether the auto-reduce is currently clamping. */
	public static boolean reduced = false;
	private static int lowTicks = 0;
	private static int highTicks = 0;

	/** Number of world frames rendered. */
	public static long frame = 0;
	private static long formNanos;
	private static long artNanos;
	private static int formsThisFrame;
	/** Exponential average of the Form/Art render cost, in milliseconds per frame. */
	public static float formMs;
	public static float artMs;
	public static int formsDrawn;

	/** The latest tick cost report from the server. */
	public static ServerReport server;

	/** Tick cost figures reported by the server. */
	public record ServerReport(
			float mspt, float functionsMs, float grimwakeMs, int entities, int chunks, int players, int arts,
			List<String> top, long received) {
	}

	public static void init() {
		load();

		WorldRenderEvents.START.register(context -> {
			frame++;
			// Folds the previous frame's totals into a 0.9/0.1 moving average, then resets them. A
			// steady 2 ms per frame converges to 2.
			formMs = formMs * 0.9f + formNanos / 1_000_000f * 0.1f;
			artMs = artMs * 0.9f + artNanos / 1_000_000f * 0.1f;
			formsDrawn = formsThisFrame;
			artNanos = 0;
			formNanos = 0;
			formsThisFrame = 0;
		});

		ClientTickEvents.END_CLIENT_TICK.register(Performance::tick);
	}

	/** Watches the frame rate and clamps the radius while the client struggles. */
	private static void tick(class_310 client) {
		// Turning the feature off, disabling auto-reduce or leaving the world drops any clamp and
		// both counters.
		if (!enabled || !autoReduce || client.field_1687 == null) {
			reduced = false;
			highTicks = 0;
			lowTicks = 0;
			return;
		}
		int fps = client.method_47599();
		if (!reduced) {
			highTicks = 0;
			// Clamping needs more than 60 consecutive ticks under 30 FPS, about three seconds at
			// 20 ticks per second.
			lowTicks = fps < 30 ? lowTicks + 1 : 0;
			if (lowTicks > 60) {
				reduced = true;
				lowTicks = 0;
			}
		} else {
			lowTicks = 0;
			// Release needs more than 100 consecutive ticks at 50 FPS or better. The 30-50 gap
			// keeps a rate near one threshold from flipping the state back and forth.
			highTicks = fps >= 50 ? highTicks + 1 : 0;
			if (highTicks > 100) {
				reduced = false;
				highTicks = 0;
			}
		}
	}

	/** Adds the measured cost of one drawn form. */
	public static void recordForm(long nanos) {
		formNanos += nanos;
		formsThisFrame++;
	}

	/** Adds measured art render cost. */
	public static void recordArt(long nanos) {
		artNanos += nanos;
	}

	private static int effectiveRange() {
		// While reduced, the radius is at most 16.
		return reduced ? Math.min(range, 16) : range;
	}

	private static boolean local(class_1657 player) {
		return player == class_310.method_1551().field_1724;
	}

	/** Whether the Origins layer should draw this player at all. */
	public static boolean showForm(class_1657 player) {
		return !enabled || otherForms || local(player);
	}

	/** Whether the player is within render range of the camera. */
	public static boolean nearby(class_1657 player) {
		if (!enabled || local(player)) {
			return true;
		}
		int r = effectiveRange();
		class_4184 camera = class_310.method_1551().field_1773.method_19418();
		// Compares squared distances. With no camera, every other player counts as out of range.
		return camera != null && camera.method_19326()
				.method_1028(player.method_23317(), player.method_23318(), player.method_23321()) <= (double) r * r;
	}

	/** Whether the player's poses render in full detail. */
	public static boolean detailed(class_1657 player) {
		// && binds tighter than ||. The local player is always detailed, while others need
		// everyonePoses, no reduction and being in range.
		return !enabled || local(player) || everyonePoses && !reduced && nearby(player);
	}

	/** Whether any mob arts are animated. */
	public static boolean mobAnimations() {
		return !enabled || mobAnimations && !reduced;
	}

	/** Whether this player's mob arts are animated. */
	public static boolean mobAnimations(class_1657 player) {
		// The local player keeps animations while reduced; other players lose them.
		return !enabled || mobAnimations && (!reduced || local(player));
	}

	/** The particle ceiling for burst effects. */
	public static int effects() {
		// Reduction caps effects at minimal.
		return !enabled ? 2 : reduced ? Math.min(effects, 1) : effects;
	}

	/** Whether panel and page transitions animate. */
	public static boolean menuMotion() {
		return !enabled || menuMotion && !reduced;
	}

	/** The named preset the current controls match exactly, or CUSTOM. */
	public static Preset preset() {
		// Checked in this order. QUALITY and BALANCED differ only in range.
		for (Preset preset : new Preset[]{Preset.QUALITY, Preset.BALANCED, Preset.PERFORMANCE, Preset.POTATO}) {
			if (matches(preset)) {
				return preset;
			}
		}
		return Preset.CUSTOM;
	}

	private static boolean matches(Preset preset) {
		int[] settings = values(preset);
		return settings[0] == (otherForms ? 1 : 0)
				&& settings[1] == (everyonePoses ? 1 : 0)
				&& settings[2] == (mobAnimations ? 1 : 0)
				&& settings[3] == range
				&& settings[4] == effects
				&& settings[5] == (menuMotion ? 1 : 0);
	}

	/** otherForms, everyonePoses, mobAnimations, range, effects, menuMotion. */
	private static int[] values(Preset preset) {
		return switch (preset) {
			case QUALITY -> new int[]{1, 1, 1, 96, 2, 1};
			case BALANCED -> new int[]{1, 1, 1, 48, 2, 1};
			case PERFORMANCE -> new int[]{1, 1, 0, 24, 1, 0};
			case POTATO -> new int[]{0, 0, 0, 16, 0, 0};
			// CUSTOM is never applied or matched; its row only satisfies the exhaustive switch.
			case CUSTOM -> new int[]{1, 1, 1, 48, 2, 1};
		};
	}

	/** Applies a preset, saving it and clearing the renderer cache. */
	public static void apply(Preset preset) {
		// CUSTOM has no values to apply, so nothing changes or is saved.
		if (preset == Preset.CUSTOM) {
			return;
		}
		int[] settings = values(preset);
		otherForms = settings[0] == 1;
		everyonePoses = settings[1] == 1;
		mobAnimations = settings[2] == 1;
		range = settings[3];
		effects = settings[4];
		menuMotion = settings[5] == 1;
		changed();
	}

	/** Moves to the next preset; custom settings restart at QUALITY. */
	public static void cyclePreset() {
		Preset now = preset();
		apply(switch (now) {
			case QUALITY -> Preset.BALANCED;
			case BALANCED -> Preset.PERFORMANCE;
			case PERFORMANCE -> Preset.POTATO;
			case POTATO, CUSTOM -> Preset.QUALITY;
		});
	}

	public static void cycleRange() {
		int i = 0;
		// A range missing from RANGES leaves i at the length, so it wraps to RANGES[1]: 40 becomes
		// 24.
		for (; i < RANGES.length; i++) {
			if (RANGES[i] == range) {
				break;
			}
		}
		range = RANGES[(i + 1) % RANGES.length];
		changed();
	}

	public static void toggle() {
		enabled = !enabled;
		changed();
	}

	/** Persists the changed settings and clears the renderer caches. */
	public static void changed() {
		save();
		RaceRenderer.clear();
	}

	private static void load() {
		Properties props = new Properties();
		// A missing or unreadable file leaves every field at its default.
		try (InputStream in = Files.newInputStream(FILE)) {
			props.load(in);
		} catch (IOException e) {
			// first run keeps the defaults.
			return;
		}
		enabled = bool(props, "enabled", false);
		otherForms = bool(props, "otherForms", true);
		everyonePoses = bool(props, "everyonePoses", true);
		mobAnimations = bool(props, "mobAnimations", true);
		autoReduce = bool(props, "autoReduce", true);
		menuMotion = bool(props, "menuMotion", true);
		// range is clamped to 16-96 but not snapped to RANGES; effects is kept in 0-2.
		range = clamp(props, "range", 48, 16, 96);
		effects = clamp(props, "effects", 2, 0, 2);
	}

	public static void save() {
		Properties props = new Properties();
		props.setProperty("enabled", "" + enabled);
		props.setProperty("otherForms", "" + otherForms);
		props.setProperty("everyonePoses", "" + everyonePoses);
		props.setProperty("mobAnimations", "" + mobAnimations);
		props.setProperty("autoReduce", "" + autoReduce);
		props.setProperty("menuMotion", "" + menuMotion);
		props.setProperty("range", "" + range);
		props.setProperty("effects", "" + effects);
		try {
			Files.createDirectories(FILE.getParent());
			try (OutputStream out = Files.newOutputStream(FILE)) {
				props.store(out, "Origins: Races & Bloodlines anti lag (only changes visuals)");
			}
		} catch (IOException e) {
			LoggerFactory.getLogger("Grimwake").warn("Could not save performance settings", e);
		}
	}

	private static boolean bool(Properties p, String key, boolean fallback) {
		String v = p.getProperty(key);
		// Anything but a case-insensitive "true" reads as false.
		return v == null ? fallback : Boolean.parseBoolean(v.trim());
	}

	private static int clamp(Properties p, String key, int fallback, int min, int max) {
		try {
			// Out-of-range numbers are clamped, so 200 becomes 96. Non-numbers give the fallback.
			return Math.max(min, Math.min(max, Integer.parseInt(p.getProperty(key, "" + fallback).trim())));
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}
