/*
 * Keeps a bounded list of acid pools on the ground and, every fifth server tick, drops pools whose
 * world time has passed their end and stings each valid living body inside the rest. A body counts
 * as inside when it is within the pool's radius plus half its width horizontally and within 0.6
 * blocks vertically. A sting hands the pool's owner and strength to AcidCoats.add as a 10-second
 * stack, plays a hiss, and sets a per-pool pad so the same pool waits RESTING ticks before
 * stinging that body again.
 */
package dev.prince.grimwake.glutvomit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.server.MinecraftServer;

/**
 * Pools of acid left on the ground. A valid body touching a pool gets a stack
 * of the pool's Acid Coat, then a per-pool pad of {@value #RESTING} ticks
 * before the same pool can sting it again.
 */
final class AcidPuddles {
	static final int MAX = 32;
	static final int RESTING = 40;

	private AcidPuddles() {
	}

	static final class Puddle {
		final class_3218 world;
		final class_243 pos;
		final float radius;
		final long end;
		final UUID owner;
		final int pool;
		/**
		 * Body UUID to the world time before which this pool may not sting it again; spared bodies
		 * are seeded here when the pool is added.
		 */
		final Map<UUID, Long> touched = new HashMap<>();

		Puddle(class_3218 world, class_243 pos, float radius, long end, UUID owner, int pool) {
			this.world = world;
			this.pos = pos;
			this.radius = radius;
			this.end = end;
			this.owner = owner;
			this.pool = pool;
		}
	}

	private static final List<Puddle> PUDDLES = new ArrayList<>();
	private static int stung;
	/**
	 * Per-body sting counts read by tests.
	 */
	private static final java.util.Map<UUID, Integer> STUNG = new java.util.HashMap<>();

	/**
	 * Register a pool; {@code spared} bodies get a full pad before they can be
	 * stung by it. The oldest pool is dropped when {@value #MAX} are active.
	 */
	static void add(class_3218 world, class_243 pos, float radius, int life, java.util.UUID owner, int pool,
			java.util.Collection<java.util.UUID> spared) {
		// Pools are appended in order, so index 0 is always the oldest; with 32 active, adding
		// another drops it first.
		if (PUDDLES.size() >= MAX)
			PUDDLES.remove(0);
		Puddle q = new Puddle(world, pos, radius, world.method_8510() + life, owner, pool);
		for (java.util.UUID id : spared)
			q.touched.put(id, world.method_8510() + RESTING);
		PUDDLES.add(q);
	}

	/** Every fifth tick: expire old pools and sting whoever is standing in them. */
	static void tick(MinecraftServer server) {
		// This runs before the every-fifth-tick gate, so the counts can be reset on any tick once
		// no pool remains.
		if (PUDDLES.isEmpty()) {
			if (!STUNG.isEmpty())
				STUNG.clear();
			return;
		}
		// With the RESTING pad of 40 ticks, a body standing still in one pool is stung again on
		// the eighth check after its last sting.
		if (server.method_3780() % 5 != 0)
			return;
		var it = PUDDLES.iterator();
		while (it.hasNext()) {
			Puddle q = it.next();
			if (q.world.method_8510() >= q.end) {
				it.remove();
				continue;
			}
			class_3222 caster = server.method_3760().method_14602(q.owner);
			// A coarse search box padded 0.6 horizontally and spanning 0.3 below to 0.9 above the
			// pool; the exact footprint test comes after.
			class_238 box = new class_238(q.pos.field_1352 - q.radius - 0.6, q.pos.field_1351 - 0.3,
					q.pos.field_1350 - q.radius - 0.6, q.pos.field_1352 + q.radius + 0.6,
					q.pos.field_1351 + 0.9, q.pos.field_1350 + q.radius + 0.6);
			for (class_1309 e : q.world.method_8390(class_1309.class, box, x -> VileBile.valid(x, caster))) {
				long now = q.world.method_8510();
				Long again = q.touched.get(e.method_5667());
				if (again != null && now < again)
					continue;
				double dx = e.method_23317() - q.pos.field_1352;
				double dz = e.method_23321() - q.pos.field_1350;
				// For a pool of radius 1.5 and a body 0.6 wide, reach is 1.5 + 0.3 = 1.8, so the
				// body's center must be within 1.8 blocks horizontally.
				double reach = q.radius + e.method_17681() * 0.5;
				if (dx * dx + dz * dz > reach * reach || Math.abs(e.method_23318() - q.pos.field_1351) > 0.6)
					continue;
				q.touched.put(e.method_5667(), now + RESTING);
				stung++;
				// At most 512 distinct bodies are tracked; bodies already tracked keep counting
				// after the cap is reached.
				if (STUNG.size() < 512 || STUNG.containsKey(e.method_5667()))
					STUNG.merge(e.method_5667(), 1, Integer::sum);
				AcidCoats.add(e, q.owner, q.pool, 10);
				q.world.method_43128(null, e.method_23317(), e.method_23318(), e.method_23321(),
						class_3417.field_19198, class_3419.field_15248, 0.45f,
						1.3f + q.world.field_9229.method_43057() * 0.3f);
			}
		}
	}

	static void clear() {
		PUDDLES.clear();
		STUNG.clear();
	}

	public static int puddlesForTests() {
		return PUDDLES.size();
	}

	public static int stungForTests() {
		return stung;
	}

	public static int stungForTests(class_1309 e) {
		return STUNG.getOrDefault(e.method_5667(), 0);
	}

	public static int puddlesUnderForTests(class_1309 e) {
		// Uses the same footprint test as tick but skips the validity filter, the pad and the
		// search box, and also requires the same world.
		int n = 0;
		for (Puddle q : PUDDLES) {
			double dx = e.method_23317() - q.pos.field_1352;
			double dz = e.method_23321() - q.pos.field_1350;
			double reach = q.radius + e.method_17681() * 0.5;
			if (q.world == e.method_37908() && dx * dx + dz * dz <= reach * reach
					&& Math.abs(e.method_23318() - q.pos.field_1351) <= 0.6)
				n++;
		}
		return n;
	}

	public static class_243 lastPuddleForTests() {
		return PUDDLES.isEmpty() ? null : PUDDLES.get(PUDDLES.size() - 1).pos;
	}
}
