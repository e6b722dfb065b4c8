/*
 * Bridges by reflection to the optional "tiered" mod to give an item a random attribute id drawn
 * from quality tiers set by the smith level. ready resolves the ModifierUtils methods once.
 * crafted replaces the item's id whenever a draw succeeds. raise replaces it only when the drawn
 * id ranks strictly higher in ORDER, which needs the two optional lookups.
 */
package dev.prince.grimwake.blacksmith;

import java.lang.reflect.Method;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class BlacksmithRarityCompat {
	private static boolean checked;
	private static Method choose;
	private static Method remove;
	private static Method apply;
	private static Method current;
	private static Method forQuality;

	private BlacksmithRarityCompat() {
	}

	private static boolean ready() {
		if (!checked) {
			// Set before the lookup so a failed lookup is never retried; choose then stays null
			// and every entry point returns early.
			checked = true;
			if (FabricLoader.getInstance().isModLoaded("tiered")) try {
				Class<?> api = Class.forName("draylar.tiered.api.ModifierUtils");
				choose = api.getMethod("getRandomAttributeForQuality", List.class, class_1792.class, boolean.class);
				remove = api.getMethod("removeItemStackAttribute", class_1799.class);
				apply = api.getMethod("setItemStackAttribute", class_2960.class, class_1799.class);
				// These two are optional: without them raise always returns false, but crafted
				// still works.
				try {
					current = api.getMethod("getAttributeID", class_1799.class);
					forQuality = api.getMethod("getAttributeIDsForQuality", String.class, class_1792.class);
				} catch (ReflectiveOperationException missing) {
					current = null;
					forQuality = null;
				}
			} catch (ReflectiveOperationException | LinkageError ignored) {
				choose = null;
			}
		}
		return choose != null;
	}

	// Quality names from lowest to highest.
	private static final List<String> ORDER = List.of("common", "uncommon", "rare", "epic", "legendary", "mythic");

	private static int quality(Object id, class_1792 item) throws ReflectiveOperationException {
		if (!(id instanceof class_2960)) return -1;
		// Scans from the highest quality down, so an id listed under several qualities counts at
		// the highest one.
		for (int i = ORDER.size() - 1; i >= 0; i--) {
			List<?> ids = (List<?>) forQuality.invoke(null, ORDER.get(i), item);
			if (ids != null && ids.contains(id)) return i;
		}
		return -1;
	}

	public static boolean raise(class_3222 player, class_1799 stack, int level) {
		if (!ready() || current == null || forQuality == null
				|| stack.method_7960() || !stack.method_7963() || BlacksmithCraftRules.level(level) < 3) return false;
		try {
			Object now = current.invoke(null, stack);
			int have = quality(now, stack.method_7909());
			// An existing id matching no known quality is left untouched, while a null id ranks
			// -1, so any ranked draw beats it.
			if (now != null && have < 0) return false;
			Object next = choose.invoke(null, qualities(level), stack.method_7909(), false);
			// Needs a strict rise: at level 3 (rare, epic), a rare item that draws rare gives 2 <=
			// 2 and stays unchanged, while drawing epic replaces it.
			if (!(next instanceof class_2960) || quality(next, stack.method_7909()) <= have) return false;
			remove.invoke(null, stack);
			apply.invoke(null, next, stack);
			return true;
		} catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
			return false;
		}
	}

	public static boolean available() {
		return ready();
	}

	public static List<String> qualities(int level) {
		// The level passes through BlacksmithCraftRules.level first, and any result above 4 gets
		// the top three qualities.
		return switch (BlacksmithCraftRules.level(level)) {
			case 0, 1 -> List.of("common", "uncommon");
			case 2 -> List.of("uncommon", "rare");
			case 3 -> List.of("rare", "epic");
			case 4 -> List.of("rare", "epic", "legendary");
			default -> List.of("epic", "legendary", "mythic");
		};
	}

	public static void crafted(class_3222 player, class_1799 stack, int level) {
		if (!ready() || stack.method_7960() || !stack.method_7963()) return;
		try {
			Object id = choose.invoke(null, qualities(level), stack.method_7909(), false);
			if (id instanceof class_2960) {
				remove.invoke(null, stack);
				apply.invoke(null, id, stack);
			}
		} catch (ReflectiveOperationException | LinkageError ignored) {
		}
	}
}
