/*
 * Holds a label style index from 0 to 2, read once from a config file and advanced by cycle, which
 * writes the new value back. apply returns a restyled text: style 0 leaves the style as is, while
 * 1 and 2 set the uniform font, and only 2 passes true to method_10978.
 */
package dev.prince.grimwake.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

import org.slf4j.LoggerFactory;

/** Selectable text style for the menu labels. */
public final class MenuText {

	private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("grimwake-menu-style.txt");
	private static int style = read();

	private static int read() {
		try {
			// floorMod keeps any stored integer in 0..2, so -1 becomes 2. A missing file or
			// non-numeric text gives 0.
			return Math.floorMod(Integer.parseInt(Files.readString(FILE).trim()), 3);
		} catch (IOException | NumberFormatException e) {
			return 0;
		}
	}

	public static String name() {
		return new String[]{
				"Default",
				"Calm",
				"Cute"
		}[style];
	}

	public static class_2561 apply(String text) {
		return apply(class_2561.method_43470(text));
	}

	public static class_2561 apply(class_2561 text) {
		return text.method_27661().method_27694(value -> style == 0 ? value : value
				.method_27704(new class_2960("minecraft", "uniform"))
				.method_10978(style == 2));
	}

	public static void cycle() {
		// Wraps from style 2 back to 0.
		style = (style + 1) % 3;
		try {
			Files.createDirectories(FILE.getParent());
			// A failed write is only logged; the new style still holds for this session.
			Files.writeString(FILE, Integer.toString(style));
		} catch (IOException e) {
			LoggerFactory.getLogger("Grimwake").warn("Could not save menu text preference", e);
		}
	}
}
