/*
 * Keeps a fixed table of ten themes and the index of the selected one. glass and etching join that
 * theme's colours with an alpha from the caller into ARGB ints. The selection is read by id from a
 * config file at class load and saved by id in cycle.
 */
package dev.prince.grimwake.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.LoggerFactory;

/** User-selectable glass colors for the overlaid menu. */
public final class MenuTheme {

	/**
	 * tint and etching are 24-bit RGB; the alpha byte is added in glass and etching.
	 */
	private record Theme(String id, String name, int tint, int etching) {
	}

	private static final Theme[] THEMES = {
			new Theme("black", "Jet Black", 0x000000, 0x808080),
			new Theme("crimson", "Crimson Glass", 0x2A0409, 0xC8525F),
			new Theme("ember", "Ember", 0x2A1003, 0xD8894A),
			new Theme("gold", "Royal Gold", 0x231A04, 0xD9B75C),
			new Theme("forest", "Forest", 0x0C2119, 0x93AD9F),
			new Theme("abyss", "Abyss", 0x03201F, 0x6CC7BC),
			new Theme("frost", "Frost", 0x0A1C29, 0xA6D6F2),
			new Theme("midnight", "Midnight", 0x09172A, 0x8EA9C4),
			new Theme("amethyst", "Amethyst", 0x1B102B, 0xAE99C0),
			new Theme("rose", "Rose Quartz", 0x29101D, 0xE2A3C4)
	};

	private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("grimwake-menu-theme.txt");
	private static int selected = read();

	private static int read() {
		try {
			String id = Files.readString(FILE).trim();
			for (int i = 0; i < THEMES.length; i++) {
				// An unknown id matches nothing and falls through to index 0.
				if (THEMES[i].id.equals(id)) {
					return i;
				}
			}
		} catch (IOException e) {
			// a missing or unreadable file keeps the default.
		}
		return 0;
	}

	public static String name() {
		return THEMES[selected].name;
	}

	public static int count() {
		return THEMES.length;
	}

	public static int glass(int alpha) {
		// alpha should fit in one byte. For example, glass(0xB4) with the first theme gives
		// 0xB4000000.
		return alpha << 24 | THEMES[selected].tint;
	}

	public static int etching(int alpha) {
		return alpha << 24 | THEMES[selected].etching;
	}

	public static void cycle() {
		// Wraps from the last theme to the first; a failed save is only logged.
		selected = (selected + 1) % THEMES.length;
		try {
			Files.createDirectories(FILE.getParent());
			Files.writeString(FILE, THEMES[selected].id);
		} catch (IOException e) {
			LoggerFactory.getLogger("Grimwake").warn("Could not save menu theme", e);
		}
	}
}
