/*
 * Keeps a static map of card-summoned entities keyed by entity UUID, and hooks server events so
 * that each entry ends when its deadline, its sunrise day or its owner's presence lapses. Callers
 * record each entity with track before calling spawn, because spawn discards the whole passenger
 * stack if any member has no entry. end removes the entry first and then discards the entity if
 * some loaded world still holds it. The load hook discards any tagged entity that has no entry,
 * which catches summons saved to disk. A tracked death ends its partner and may grant the owner
 * Dread and free rerolls.
 */
package dev.prince.grimwake;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_124;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.server.MinecraftServer;

/**
 * Tracks the lifetime of entities summoned by cards. Tagged entities that load
 * without a live registry entry are discarded.
 */
public final class HollowHarvestCardSummons {
	/**
	 * Added by track and by the conversion hook; the load hook pairs it with LIVE to spot
	 * leftovers.
	 */
	public static final String TAG = "hollow_harvest.card_summon";

	/** Lifetime facts for one tracked summon. */
	public record Summon(UUID owner, int card, long until, long sunrise, int dread, int reshuffles, UUID partner) {}

	/**
	 * Insertion-ordered and static, so it outlives worlds until the stop hooks clear it. Loops
	 * that may end entries iterate a List.copyOf snapshot so that end can remove from the map
	 * mid-loop.
	 */
	private static final Map<UUID, Summon> LIVE = new LinkedHashMap<>();
	private static boolean initialized;

	private HollowHarvestCardSummons() {}

	public static void initialize() {
		// Guards against registering every event handler a second time.
		if (initialized) return;
		initialized = true;
		// Checks expiry only when the server tick counter is a multiple of 20, and only while
		// something is tracked.
		ServerTickEvents.END_SERVER_TICK.register(server -> { if (server.method_3780() % 20 == 0 && !LIVE.isEmpty()) tick(server); });
		ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
			// A tagged entity with no entry is stale, for example one saved after SERVER_STOPPING
			// cleared LIVE, so it is discarded as it loads.
			if (entity.method_5752().contains(TAG) && !LIVE.containsKey(entity.method_5667())) entity.method_31472();
		});
		ServerLivingEntityEvents.AFTER_DEATH.register(HollowHarvestCardSummons::death);
		ServerLivingEntityEvents.MOB_CONVERSION.register((previous, converted, keepEquipment) -> {
			// Moves the entry to the converted entity's UUID and repeats track's setup on it, so
			// the result keeps its deadline and rewards instead of being discarded on its next
			// load.
			Summon s = LIVE.remove(previous.method_5667());
			if (s == null) return;
			converted.method_5780(TAG);
			LIVE.put(converted.method_5667(), s);
			converted.method_5952(false);
			for (class_1304 slot : class_1304.values()) converted.method_5946(slot, 0f);
		});
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			// Ends every summon owned by the disconnecting player, with the puff effect.
			for (var entry : List.copyOf(LIVE.entrySet()))
				if (entry.getValue().owner().equals(handler.field_14140.method_5667())) end(server, entry.getKey(), true);
		});
		// Ends everything without effects, then clears the map; SERVER_STOPPED clears it again in
		// case entries were added in between.
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> { for (UUID id : List.copyOf(LIVE.keySet())) end(server, id, false); LIVE.clear(); });
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> LIVE.clear());
	}

	public static boolean live(UUID entity) { return LIVE.containsKey(entity); }

	/** Counts the owner's live summons of one card. */
	public static int count(UUID owner, int card) {
		// Linear scan over all entries; an unknown owner or card gives 0.
		int total = 0;
		for (Summon s : LIVE.values()) if (s.owner().equals(owner) && s.card() == card) total++;
		return total;
	}

	/**
	 * Replaces any existing entry for the same entity UUID. The mob-only settings apply just to
	 * class_1308 instances.
	 */
	public static void track(class_3222 owner, class_1297 e, int card, long until, long sunrise, int dread, int reshuffles, UUID partner) {
		e.method_5780(TAG);
		LIVE.put(e.method_5667(), new Summon(owner.method_5667(), card, until, sunrise, dread, reshuffles, partner));
		if (e instanceof class_1308 mob) {
			mob.method_5952(false);
			for (class_1304 slot : class_1304.values()) mob.method_5946(slot, 0f);
		}
	}

	/**
	 * Spawns a tracked entity together with its passengers. If any of them is
	 * untracked or fails to spawn, all of them are forgotten and discarded.
	 * @param persistent true to make the mobs persistent before spawning
	 */
	public static boolean spawn(class_3218 world, class_1297 root, boolean persistent) {
		// The root followed by its passengers, all of which must already be tracked.
		List<class_1297> all = root.method_24204().toList();
		boolean ok = true;
		for (class_1297 entity : all) {
			// Every member is checked before any is spawned, so an untracked passenger stops the
			// whole stack.
			if (!LIVE.containsKey(entity.method_5667())) { ok = false; break; }
			if (persistent && entity instanceof class_1308 mob) mob.method_5971();
		}
		// Stops at the first failed spawn; members that spawned earlier are discarded by the
		// cleanup on the next line.
		if (ok) for (class_1297 entity : all) if (!world.method_8649(entity)) { ok = false; break; }
		if (!ok) for (class_1297 entity : all) { LIVE.remove(entity.method_5667()); entity.method_31472(); }
		return ok;
	}

	public static void endAll(MinecraftServer server, UUID owner, int card) {
		// Works on a snapshot because end removes entries from LIVE.
		for (var entry : List.copyOf(LIVE.entrySet())) if (entry.getValue().owner().equals(owner) && entry.getValue().card() == card) end(server, entry.getKey(), true);
	}

	public static void end(MinecraftServer server, UUID id, boolean puff) {
		// The entry goes first, so an entity that is not currently loaded is still dropped by the
		// load hook when it next appears.
		LIVE.remove(id);
		class_1297 e = find(server, id);
		if (e == null) return;
		if (puff && e.method_37908() instanceof class_3218 world) {
			// Particles centre on the entity at half its height: ten of them, spread .3, .5 and .3
			// on the three axes.
			world.method_14199(class_2398.field_11237, e.method_23317(), e.method_23318() + e.method_17682() * .5, e.method_23321(), 10, .3, .5, .3, .01);
			world.method_43128(null, e.method_23317(), e.method_23318(), e.method_23321(), class_3417.field_15102, class_3419.field_15251, .5f, .8f);
		}
		e.method_31472();
	}

	/** Looks up an entity by UUID across all loaded worlds. */
	static class_1297 find(MinecraftServer server, UUID id) {
		// Returns the first loaded world's match; null when no loaded world holds the id.
		for (class_3218 world : server.method_3738()) {
			class_1297 e = world.method_14190(id);
			if (e != null) return e;
		}
		return null;
	}

	private static void tick(MinecraftServer server) {
		// Both values come from the same world: now is tested against until and day against
		// sunrise.
		long now = server.method_30002().method_8510(), day = server.method_30002().method_8532();
		for (var entry : List.copyOf(LIVE.entrySet())) {
			Summon s = entry.getValue();
			// Ends the summon when now reaches until, when day reaches sunrise, or when the owner
			// is no longer in the player list. For example, until 1200 ends it on the first check
			// where now is 1200 or more.
			if (now >= s.until() || day >= s.sunrise() || server.method_3760().method_14602(s.owner()) == null) end(server, entry.getKey(), true);
			else if (find(server, entry.getKey()) == null) LIVE.remove(entry.getKey()); // already gone; forget it without effects
		}
	}

	private static void death(class_1309 victim, class_1282 source) {
		// Removing before any check means a tracked death always forgets the entry, even when no
		// reward follows.
		Summon s = LIVE.remove(victim.method_5667());
		MinecraftServer server = victim.method_5682();
		if (s == null || server == null) return;
		if (s.partner() != null && LIVE.containsKey(s.partner())) end(server, s.partner(), true); // the partner summon goes with it
		// Without Dread or reshuffles there is nothing to grant, so the owner lookup is skipped.
		if (s.dread() <= 0 && s.reshuffles() <= 0) return;
		class_3222 owner = server.method_3760().method_14602(s.owner());
		class_1297 attacker = source.method_5529();
		// Rewards need an online owner and a killer that is either the owner or an entity whose
		// hostOwner is the owner.
		if (owner == null || attacker == null || (attacker != owner && !s.owner().equals(HollowHarvestOrigin.hostOwner(attacker)))) return;
		HollowHarvestStore store = HollowHarvestStore.get(server);
		HollowHarvestStore.Soul soul = store.player(s.owner());
		// Dread is capped at 100: 95 plus 10 gives 100.
		soul.dread = Math.min(100, soul.dread + s.dread());
		store.method_80();
		if (s.reshuffles() > 0) {
			HollowHarvestRunStore runs = HollowHarvestRunStore.get(server);
			runs.player(s.owner()).freeRerolls += s.reshuffles();
			runs.method_80();
		}
		// With dread 5 and reshuffles 1 this reads "Unlucky card beaten: +5 Dread and 1 free
		// reshuffle."
		owner.method_7353(class_2561.method_43470("Unlucky card beaten: +" + s.dread() + " Dread" + (s.reshuffles() > 0 ? " and " + s.reshuffles() + " free reshuffle" + (s.reshuffles() == 1 ? "" : "s") : "") + ".").method_27692(class_124.field_1065), false);
	}

	/** Searches up to seven blocks up and down for a clear standing spot; null if none is found. */
	public static class_243 ground(class_3218 world, class_2338 around, class_1299<?> type, double extraHeight, boolean requireLoaded) {
		// Gives up at once if the centre is outside the world border, or is unloaded when
		// requireLoaded is set.
		if ((requireLoaded && !world.method_22340(around)) || !world.method_8621().method_11952(around)) return null;
		for (int i = 0; i < 15; i++) {
			// Offsets run 0, -1, 1, -2, 2, up to -7 and 7: the nearest first, and the lower of
			// each pair first.
			int dy = (i % 2 == 0 ? 1 : -1) * ((i + 1) / 2);
			class_2338 feet = around.method_10086(dy), floor = feet.method_10074();
			// Needs the floor solid at the top, and no fluid at the feet or in the block above
			// them.
			if (world.method_24794(feet) && world.method_24794(floor) && world.method_8320(floor).method_26212(world, floor) && world.method_8316(feet).method_15769() && world.method_8316(feet.method_10084()).method_15769()) {
				class_243 at = class_243.method_24955(feet);
				// The type's box at that spot, stretched upward by extraHeight, must be free of
				// collisions and liquid.
				class_238 box = type.method_17683(at.field_1352, at.field_1351, at.field_1350).method_1012(0, extraHeight, 0);
				if (world.method_18026(box) && !world.method_22345(box)) return at;
			}
		}
		return null;
	}

	/** Number of tracked summons, for tests. */
	public static int liveForTests() { return LIVE.size(); }
}
