/*
 * Registers two single-stack icon items once, returning an existing registry entry with the same
 * id rather than registering it again. The accessors fall back to two vanilla items while
 * initialize has not run.
 */
package dev.prince.grimwake;

import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * Registered single-stack items used as control button icons, with vanilla
 * items as fallbacks until they are registered.
 */
public final class HollowHarvestControlIcons {
	private static class_1792 watch;
	private static class_1792 back;
	private static boolean initialized;

	private HollowHarvestControlIcons() {}

	public static void initialize() {
		if (initialized) return;
		initialized = true;
		watch = register("hollow_harvest_watch_eye");
		back = register("hollow_harvest_return_hook");
	}

	private static class_1792 register(String path) {
		class_2960 id = new class_2960("grimwake_reborn", path);
		// If the id is already in the item registry, that entry is reused instead of adding a new
		// item.
		return class_7923.field_41178.method_10250(id) ? class_7923.field_41178.method_10223(id) : class_2378.method_10230(
				class_7923.field_41178, id, new class_1792(new class_1792.class_1793().method_7889(1)));
	}

	/**
	 * Until initialize has run, these return vanilla items, so callers never receive null.
	 */
	public static class_1792 watchItem() { return watch == null ? class_1802.field_8449 : watch; }
	public static class_1792 returnItem() { return back == null ? class_1802.field_8236 : back; }
}
