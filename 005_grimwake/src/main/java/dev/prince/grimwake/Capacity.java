/*
 * Decides whether a player may pick an origin and a body (race) under the caps held in
 * CharacterStore, and lets operators change those caps. Each cap value means the same thing: -1 or
 * absent is unlimited, 0 disables, and a positive number is the most players who may hold that
 * choice. Origin caps are looked up under originKey, so all sculk origins share one count.
 * validate checks a new choice against both caps, and set writes caps, then re-applies state to
 * and resends data for every online player.
 */
package dev.prince.grimwake;

/**
 * Decides who may take which origin or race. The caps stored in
 * CharacterStore are the source of truth.
 */
public final class Capacity {
	/** All sculk origins share one capacity key. */
	public static String originKey(String origin) {
		// Any id for which SculkGate.origin is true maps to one shared key; every other id is its
		// own key, so all capacity lookups and counts must go through this method.
		return SculkGate.origin(origin) ? "royal_origins:sculk_initiate" : origin;
	}

	public static String raceOf(String webId) {
		Catalog.Body body = Catalog.body(webId);
		// An unknown body id gives the empty race, which raceCaps normally has no entry for, so it
		// ends up unlimited.
		return body == null ? "" : body.race();
	}

	public static boolean reserved(CharacterStore.Character state) {
		// Only a non-empty origin counts as a reservation; a default Character holds none.
		return state != null && !state.origin.isEmpty();
	}

	/** Absent means no intentional artificial limit (-1); zero disables. */
	public static final java.util.Map<String, Integer> DEFAULT_CAPS = java.util.Map.of();
	public static final String ELDRITCH = "grimwake_reborn:eldritch";
	public static final String ALL = "all";

	/**
	 * Lookup order is the stored cap, then DEFAULT_CAPS, then -1; since DEFAULT_CAPS is empty, a
	 * key with no stored cap is unlimited.
	 */
	public static int originLimit(CharacterStore state, String origin) {
		String key = originKey(origin);
		// Once a key exists it always wins: an explicit 0 is a deliberate
		// operator disable, not an "unset" state.
		return state.caps.getOrDefault(key, DEFAULT_CAPS.getOrDefault(key, -1));
	}

	/** A player holding the Eldritch key is exempt from the eldritch cap. */
	public static boolean keyed(CharacterStore state, java.util.UUID player, String origin) {
		// Uses get rather than player(), so checking an unknown player adds no store entry.
		CharacterStore.Character cd = state.players.get(player);
		return cd != null && cd.eldritchKey && ELDRITCH.equals(originKey(origin));
	}

	public static int originLimit(CharacterStore state, java.util.UUID player, String origin) {
		// A keyed player gets -1 (unlimited) for the eldritch origin only; every other origin uses
		// the normal cap.
		return keyed(state, player, origin) ? -1 : originLimit(state, origin);
	}

	public static boolean originDisabled(net.minecraft.class_3222 p) {
		// True only for an exact cap of 0 on the player's saved origin; a cap that is full but
		// positive does not count as disabled.
		return originLimit(CharacterStore.get(p.method_5682()), p.method_5667(),
				CharacterStore.get(p.method_5682()).player(p.method_5667()).origin) == 0;
	}

	public static boolean raceDisabled(net.minecraft.class_3222 p) {
		CharacterStore store = CharacterStore.get(p.method_5682());
		// The race comes from the player's saved body, so this is true only when that race's cap
		// is exactly 0.
		return store.raceCaps.getOrDefault(raceOf(store.player(p.method_5667()).body), -1) == 0;
	}

	/** Returns the disabled/full message, or empty when the choice is legal. */
	public static String validate(CharacterStore store, java.util.UUID player, String origin, String body) {
		// player() creates a default entry when none exists, and such an entry is never reserved.
		CharacterStore.Character old = store.player(player);
		String originKey = originKey(origin);
		String race = raceOf(body);
		int originLimit = originLimit(store, player, origin);
		if (originLimit == 0) {
			return "This origin is temporarily disabled by the server (cap 0).";
		}
		// A player who already holds the same origin key keeps it even when the cap is full.
		// Example: cap 3, three other holders, and the player already holds it, so it passes; a
		// newcomer is refused because 3 >= 3.
		boolean keepOrigin = reserved(old) && originKey.equals(originKey(old.origin));
		if (!keepOrigin && originLimit > 0 && store.assigned(originKey, player) >= originLimit) {
			return "This origin has reached its player limit.";
		}
		int raceLimit = store.raceCaps.getOrDefault(race, -1);
		if (raceLimit == 0) {
			return "This race is temporarily disabled by the server (cap 0).";
		}
		// Same rule as for origins, but the race is compared through raceOf, so two different
		// bodies of the same race count as keeping it.
		boolean keepRace = reserved(old) && race.equals(raceOf(old.body));
		if (!keepRace && raceLimit > 0 && store.assignedRace(race, player) >= raceLimit) {
			return "This race has reached its player limit.";
		}
		return "";
	}

	/** Sets an origin or race cap (or all of them) and refreshes online players. */
	public static int set(net.minecraft.class_2168 source, boolean race, String id, int limit) {
		// "all" is matched case-insensitively and skips the existence check on id.
		boolean all = ALL.equalsIgnoreCase(id);
		if (!all && (race
				? Catalog.definitions.bodies().stream().noneMatch(body -> body.race().equals(id))
				: Catalog.origin(id) == null)) {
			source.method_9213(net.minecraft.class_2561.method_43470((race ? "Unknown race family: " : "Unknown origin: ") + id));
			return 0;
		}
		var server = source.method_9211();
		var state = CharacterStore.get(server);
		// For all origins, keys are deduplicated after originKey, so the shared sculk key is
		// written once and the reported count is the number of distinct keys.
		java.util.List<String> keys = all
				? (race
					? Catalog.definitions.bodies().stream().map(Catalog.Body::race).distinct().toList()
					: Catalog.definitions.origins().stream().map(origin -> originKey(origin.id())).distinct().toList())
				: java.util.List.of(race ? id : originKey(id));
		for (String key : keys) {
			(race ? state.raceCaps : state.caps).put(key, limit);
		}
		// openRace runs only when a single race gets a nonzero cap; "all" and a cap of 0 never
		// call it.
		boolean opened = race && !all && limit != 0 && ModConfig.openRace(id);
		state.method_80();
		// Each online player is checked after the new caps are in place; a player whose origin is
		// now at cap 0 has their combat arts cancelled before state is applied again.
		for (var player : server.method_3760().method_14571()) {
			if (originDisabled(player)) {
				CombatArts.cancel(player, "");
			}
			Grimwake.apply(player);
			Grimwake.send(player, false, "");
		}
		Grimwake.refreshViewers(server);
		// For a single target this reports the stored key, which for a sculk origin differs from
		// the id typed.
		String what = all ? "All " + keys.size() + (race ? " race families" : " origins")
				: (race ? "Race " : "Origin ") + keys.get(0);
		String note = opened ? " It was also taken off the disabled list in config/grimwake_reborn/races.json." : "";
		source.method_9226(() -> net.minecraft.class_2561.method_43470(what + ": " + (limit == 0
				? "temporarily disabled for new and existing users; selections and progress saved."
				: limit < 0 ? "unlimited; saved users restored."
				: "limit " + limit + " saved players, including offline; existing reservations retained.") + note), true);
		return 1;
	}

	private Capacity() {
	}
}
