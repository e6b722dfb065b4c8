/*
 * Holds the per-world state saved under the name "grimwake_characters": one Character per player
 * UUID, plus locked origin ids, origin and race caps, the origin-spawn flag and the race
 * multiplier. get loads the saved data through read, or creates new data through fresh, then
 * forces the enderian lock and caps on every call. read clamps values as it loads and then runs a
 * one-time side-origin migration, and method_75 writes the same keys back with a version number of
 * 2. The assigned counters feed Capacity.validate.
 */
package dev.prince.grimwake;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Durable per-character state: choice, suspensions, return and rescue data,
 * blood counters, locks, caps and the world's origin-spawn flag.
 */
public final class CharacterStore extends net.minecraft.class_18 {
	/**
	 * Mutable record for a single player; the field initialisers are the defaults that player()
	 * gives a new UUID.
	 */
	public static final class Character {
		public String origin = "";
		public String body = "human";
		public boolean baby;
		public boolean paused;
		public boolean autoRecovery;
		public boolean confirmed;
		public boolean wolfForm;
		public boolean beast;
		public boolean nightForced;
		public boolean safeSpawnOff;
		// Eldritch key holder: exempt from the eldritch origin cap.
		public boolean eldritchKey;
		public long wolfToggleAfter;
		public long wolfBiteAfter;
		public String returnDimension = "";
		public double returnX;
		public double returnY;
		public double returnZ;
		public float returnYaw;
		public float returnPitch;
		public long lastRescue;
		public long rainReadyAt;
		/** Blood meter; defaults to 200 and is clamped to 0..666 on load. */
		public int blood = 200;
		public int crashes;
		public int quickLeaves;
		// Beehive home position.
		public String hiveDim = "";
		public double hiveX, hiveY, hiveZ;
		public float hiveYaw;
		public transient net.minecraft.class_2487 lichEnchants = new net.minecraft.class_2487();
		public transient java.util.List<OriginLedger.Entry> history = new java.util.ArrayList<>();
		public transient String previousOrigin = "";
		public transient boolean repickPending;
	}

	/**
	 * Keyed by player UUID; entries come from read or from player(), and are never removed here.
	 */
	public final Map<UUID, Character> players = new HashMap<>();
	/**
	 * Holds raw origin ids, not capacity keys, which is why the migration removes by id.
	 */
	public final Set<String> locked = new HashSet<>();
	/**
	 * Keyed by Capacity.originKey; values read from disk are at least -1.
	 */
	public final Map<String, Integer> caps = new HashMap<>();
	/**
	 * Keyed by race name as returned by Capacity.raceOf.
	 */
	public final Map<String, Integer> raceCaps = new HashMap<>();
	/** World flag for origin-based spawns. */
	public boolean originSpawns = false;
	/** Server-wide race multiplier, clamped to 0.5..2.0 on load. */
	public double raceMultiplier = 1.0;

	/**
	 * Runs only when no saved data exists.
	 */
	private static CharacterStore fresh() {
		CharacterStore s = new CharacterStore();
		// Side origins start disabled (cap 0) outside game tests. Legacy stores
		// are migrated once in read(); the flag keeps this from re-locking an
		// operator who later set 1+.
		if (System.getProperty("fabric-api.gametest") == null) {
			for (String id : SIDE_ORIGINS) {
				s.caps.put(Capacity.originKey(id), 0);
			}
		}
		// The flag is set even under game tests, so a new store never reaches the migration in
		// sideCapsOnce.
		s.sideCaps = true;
		s.method_80();
		return s;
	}

	/** Side origins that new worlds start with cap 0. */
	public static final java.util.List<String> SIDE_ORIGINS = java.util.List.of(
			"grimwake_reborn:eldritch",
			"grimwake_reborn:glass_shulker",
			"hollow_harvest:hollow_harvest",
			"lantern:lantern");

	/** One-time migration for stores that predate side-origin caps: side origins
	 * that are neither capped nor held by a player get unlocked and cap 0. It
	 * runs once, so later operator changes win. */
	public boolean sideCaps; // persisted below; one-time per store
	/**
	 * An origin is skipped when it already has a cap or when any player holds its capacity key, so
	 * existing choices and operator settings are left as they are.
	 */
	private static void sideCapsOnce(CharacterStore s) {
		if (s.sideCaps) return;
		s.sideCaps = true;
		for (String id : SIDE_ORIGINS) {
			String key = Capacity.originKey(id);
			if (s.caps.containsKey(key)
					|| s.players.values().stream().anyMatch(c -> key.equals(Capacity.originKey(c.origin)))) continue;
			// locked is keyed by the raw id, while caps uses the capacity key.
			s.locked.remove(id);
			s.caps.put(key, 0);  // off-by-default policy for the legacy store
		}
		s.method_80();
	}

	public static CharacterStore get(MinecraftServer server) {
		CharacterStore store = server.method_30002().method_17983().method_17924(
				CharacterStore::read, CharacterStore::fresh, "grimwake_characters");
		// Runs on every lookup, so enderian is locked with cap 0 and the enderman race with cap 0
		// again each time; any other value stored for these keys lasts only until the next get.
		grimwake$enforceRequestedCaps(store);
		return store;
	}

	public Character player(UUID id) {
		// Lookups add an entry as a side effect; the new default entry has an empty origin and so
		// holds no reservation.
		return players.computeIfAbsent(id, key -> new Character());
	}

	/**
	 * Both sides go through originKey so sculk variants count together, and the except player is
	 * left out so their own current choice never counts against them. Example: players A and B
	 * hold the key, and assigned(key, A) returns 1.
	 */
	public long assigned(String origin, UUID except) {
		return players.entrySet().stream()
				.filter(entry -> !entry.getKey().equals(except))
				.filter(entry -> Capacity.originKey(origin).equals(Capacity.originKey(entry.getValue().origin)))
				.count();
	}

	/** Only players who have chosen an origin count toward a race. */
	public long assignedRace(String race, UUID except) {
		// A player with a body but no origin is ignored, so browsing does not use up a race slot.
		return players.entrySet().stream()
				.filter(entry -> !entry.getKey().equals(except) && Capacity.reserved(entry.getValue()))
				.filter(entry -> race.equals(Capacity.raceOf(entry.getValue().body)))
				.count();
	}

	public static CharacterStore read(net.minecraft.class_2487 root) {
		CharacterStore store = new CharacterStore();
		store.originSpawns = root.method_10577("originSpawns");
		double multiplier = root.method_10545("raceMultiplier") ? root.method_10574("raceMultiplier") : 1.0;
		// A NaN or infinite value becomes 1.0; finite values are clamped, so 3.0 becomes 2.0 and
		// 0.1 becomes 0.5.
		store.raceMultiplier = Double.isFinite(multiplier) ? Math.max(0.5, Math.min(2.0, multiplier)) : 1.0;
		net.minecraft.class_2487 players = root.method_10562("players");
		for (String key : players.method_10541()) {
			// A bad entry is skipped rather than aborting the load, so the other players still
			// load.
			try {
				net.minecraft.class_2487 tag = players.method_10562(key);
				Character state = new Character();
				state.origin = tag.method_10558("origin");
				state.body = tag.method_10558("body");
				state.baby = tag.method_10577("baby");
				state.confirmed = tag.method_10577("confirmed");
				state.wolfForm = tag.method_10577("wolfForm");
				state.beast = tag.method_10577("beast");
				state.nightForced = tag.method_10577("nightForced");
				state.wolfToggleAfter = tag.method_10537("wolfToggleAfter");
				state.wolfBiteAfter = tag.method_10537("wolfBiteAfter");
				state.paused = tag.method_10577("paused");
				state.autoRecovery = tag.method_10577("autoRecovery");
				state.safeSpawnOff = tag.method_10577("safeSpawnOff");
				state.eldritchKey = tag.method_10577("eldritchKey");
				state.returnDimension = tag.method_10558("returnDimension");
				state.returnX = tag.method_10574("returnX");
				state.returnY = tag.method_10574("returnY");
				state.returnZ = tag.method_10574("returnZ");
				state.returnYaw = tag.method_10583("returnYaw");
				state.returnPitch = tag.method_10583("returnPitch");
				state.lastRescue = tag.method_10537("lastRescue");
				state.rainReadyAt = tag.method_10537("rainReadyAt");
				// An absent key gives the default 200; a saved 900 loads as 666 and -5 loads as 0.
				state.blood = tag.method_10545("blood")
						? Math.max(0, Math.min(666, tag.method_10550("blood"))) : 200;
				state.crashes = tag.method_10550("crashes");
				state.quickLeaves = tag.method_10550("quickLeaves");
				state.hiveDim = tag.method_10558("hiveDim");
				state.hiveX = tag.method_10574("hiveX");
				state.hiveY = tag.method_10574("hiveY");
				state.hiveZ = tag.method_10574("hiveZ");
				state.hiveYaw = tag.method_10583("hiveYaw");
				state.lichEnchants = tag.method_10562("lichEnchants");
				OriginLedger.read(state, tag);
				// UUID.fromString throws IllegalArgumentException on a malformed key, and the
				// catch below drops that entry.
				store.players.put(UUID.fromString(key), state);
			} catch (IllegalArgumentException ignored) {
			}
		}
		// 8 is the NBT string tag type, so entries of any other type are not read.
		for (net.minecraft.class_2520 value : root.method_10554("locked", 8)) {
			store.locked.add(value.method_10714());
		}
		net.minecraft.class_2487 caps = root.method_10562("caps");
		for (String key : caps.method_10541()) {
			// Anything below -1 is raised to -1, so every negative cap means unlimited.
			store.caps.put(key, Math.max(-1, caps.method_10550(key)));
		}
		net.minecraft.class_2487 raceCaps = root.method_10562("raceCaps");
		for (String key : raceCaps.method_10541()) {
			store.raceCaps.put(key, Math.max(-1, raceCaps.method_10550(key)));
		}
		// The migration must run after players and caps are loaded, because its skip test reads
		// both.
		store.sideCaps = root.method_10577("sideCaps");
		sideCapsOnce(store);
		return store;
	}

	@Override
	public net.minecraft.class_2487 method_75(net.minecraft.class_2487 root) {
		net.minecraft.class_2487 players = new net.minecraft.class_2487();
		this.players.forEach((id, state) -> {
			net.minecraft.class_2487 tag = new net.minecraft.class_2487();
			tag.method_10582("origin", state.origin);
			tag.method_10582("body", state.body);
			tag.method_10556("baby", state.baby);
			tag.method_10556("confirmed", state.confirmed);
			tag.method_10556("wolfForm", state.wolfForm);
			tag.method_10556("beast", state.beast);
			tag.method_10556("nightForced", state.nightForced);
			tag.method_10544("wolfToggleAfter", state.wolfToggleAfter);
			tag.method_10544("wolfBiteAfter", state.wolfBiteAfter);
			tag.method_10556("paused", state.paused);
			tag.method_10556("autoRecovery", state.autoRecovery);
			tag.method_10556("safeSpawnOff", state.safeSpawnOff);
			// Written only when true, so saves of players without the key carry no entry for it.
			if (state.eldritchKey) tag.method_10556("eldritchKey", true);
			tag.method_10582("returnDimension", state.returnDimension);
			tag.method_10549("returnX", state.returnX);
			tag.method_10549("returnY", state.returnY);
			tag.method_10549("returnZ", state.returnZ);
			tag.method_10548("returnYaw", state.returnYaw);
			tag.method_10548("returnPitch", state.returnPitch);
			tag.method_10544("lastRescue", state.lastRescue);
			tag.method_10544("rainReadyAt", state.rainReadyAt);
			tag.method_10569("blood", state.blood);
			tag.method_10569("crashes", state.crashes);
			tag.method_10569("quickLeaves", state.quickLeaves);
			tag.method_10582("hiveDim", state.hiveDim);
			tag.method_10549("hiveX", state.hiveX);
			tag.method_10549("hiveY", state.hiveY);
			tag.method_10549("hiveZ", state.hiveZ);
			tag.method_10548("hiveYaw", state.hiveYaw);
			if (!state.lichEnchants.method_33133()) tag.method_10566("lichEnchants", state.lichEnchants.method_10553());
			OriginLedger.write(state, tag);
			players.method_10566(id.toString(), tag);
		});
		root.method_10566("players", players);
		root.method_10556("originSpawns", originSpawns);
		root.method_10549("raceMultiplier", raceMultiplier);
		net.minecraft.class_2499 lockedTag = new net.minecraft.class_2499();
		locked.forEach(value -> lockedTag.add(net.minecraft.class_2519.method_23256(value)));
		root.method_10566("locked", lockedTag);
		net.minecraft.class_2487 capTag = new net.minecraft.class_2487();
		caps.forEach(capTag::method_10569);
		root.method_10566("caps", capTag);
		net.minecraft.class_2487 raceCapTag = new net.minecraft.class_2487();
		raceCaps.forEach(raceCapTag::method_10569);
		root.method_10566("raceCaps", raceCapTag);
		root.method_10556("sideCaps", sideCaps);
		// Written on every save but not read back in this class.
		root.method_10569("version", 2);
		return root;
	}

	/**
	 * Uses the raw id for locked and originKey for caps, matching how each collection is keyed
	 * elsewhere.
	 */
	public static void grimwake$enforceRequestedCaps(CharacterStore store) {
		store.caps.put(Capacity.originKey("origins:enderian"), 0);
		store.locked.add("origins:enderian");
		store.raceCaps.put("enderman", 0);
	}
}
