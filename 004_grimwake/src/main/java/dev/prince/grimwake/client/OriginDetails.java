/*
 * Client cache of origin details keyed by id. get returns the stored entry or null, and the first
 * miss for a non-blank id sends one details request. put stores the entry when it arrives, and
 * clear empties both maps so later misses ask again.
 */
package dev.prince.grimwake.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2561;

/** A cache of origin descriptions and powers. */
public final class OriginDetails {

	public record Power(class_2561 name, class_2561 description) {
	}

	public record Entry(class_2561 description, List<Power> powers) {
	}

	private static final Map<String, Entry> CACHE = new HashMap<>();
	private static final Set<String> ASKED = new HashSet<>();

	public static Entry get(String id) {
		Entry entry = CACHE.get(id);
		// ASKED.add returns false for an id already asked, so an unanswered request is not resent
		// until clear.
		if (entry == null && id != null && !id.isBlank() && ASKED.add(id)) {
			GrimwakeClient.request("details", id, "", false);
		}
		return entry;
	}

	static void put(String id, Entry entry) {
		CACHE.put(id, entry);
	}

	public static void clear() {
		CACHE.clear();
		ASKED.clear();
	}

	static class_2561 parse(String json) {
		try {
			class_2561 parsed = class_2561.class_2562.method_10877(json);
			// Text that fails to parse is shown as a literal.
			return parsed == null ? class_2561.method_43473() : parsed;
		} catch (RuntimeException e) {
			return class_2561.method_43470(json);
		}
	}
}
