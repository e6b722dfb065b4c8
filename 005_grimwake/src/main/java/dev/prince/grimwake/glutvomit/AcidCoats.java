package dev.prince.grimwake.glutvomit;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.server.MinecraftServer;

/**
 * Acid that stays on a target after a hit. Each dose becomes a stack with its
 * own owner, remaining pool and duration; up to {@value #MAX_STACKS} stacks
 * burn together on a coat.
 *
 * <p>Once per second every stack bites off its share of the pool. The damage
 * is dealt through an acid damage source crediting the owner, with the hurt
 * cooldown bypassed and the target's velocity kept.</p>
 */
final class AcidCoats {
	static final int MAX_STACKS = 3;
	static final int MAX_COATS = 160;

	private AcidCoats() {
	}

	/** One dose on one body: the pool remaining and how many seconds it has left. */
	static final class Stack {
		final UUID owner;
		int left;
		int seconds;

		Stack(UUID owner, int pool, int seconds) {
			this.owner = owner;
			this.left = pool;
			// Clamping to at least 1 keeps the per-second division from dividing by zero. A zero
			// or negative duration burns the whole pool in the first bite.
			this.seconds = Math.max(1, seconds);
		}
	}

	static final class Coat {
		final class_1309 target;
		final List<Stack> stacks = new ArrayList<>(MAX_STACKS);
		int clock;

		Coat(class_1309 target) {
			this.target = target;
		}
	}

	/**
	 * Keyed by object identity, so each entity instance has at most one coat.
	 */
	private static final Map<class_1309, Coat> COATS = new IdentityHashMap<>();
	private static int bites;
	private static float burned;

	/**
	 * Adds a stack to the target's coat. When the coat is full, the weakest
	 * stack is replaced only if the new dose is stronger.
	 */
	static void add(class_1309 target, UUID owner, int pool, int seconds) {
		if (pool <= 0 || target == null || !target.method_5805() || target.method_31481())
			return;
		Coat coat = COATS.get(target);
		if (coat == null) {
			// When MAX_COATS targets are already coated, new targets are ignored, but existing
			// coats still take stacks.
			if (COATS.size() >= MAX_COATS)
				return;
			coat = new Coat(target);
			COATS.put(target, coat);
		}
		var stack = new Stack(owner, pool, seconds);
		if (coat.stacks.size() < MAX_STACKS) {
			coat.stacks.add(stack);
			return;
		}
		// Strict comparison keeps the earliest stack on ties. A new dose equal to the weakest pool
		// is dropped.
		int weakest = 0;
		for (int i = 1; i < coat.stacks.size(); i++) {
			if (coat.stacks.get(i).left < coat.stacks.get(weakest).left)
				weakest = i;
		}
		if (coat.stacks.get(weakest).left < pool)
			coat.stacks.set(weakest, stack);
	}

	/** Every server tick: walk every coat, show drift particles, and once a second feed the stacks. */
	static void tick(MinecraftServer server) {
		if (COATS.isEmpty())
			return;
		record Bite(class_1309 target, int amount, UUID credit, int stacks) {
		}
		var due = new ArrayList<Bite>();
		var it = COATS.values().iterator();
		while (it.hasNext()) {
			Coat coat = it.next();
			class_1309 t = coat.target;
			if (t.method_31481() || !t.method_5805()) {
				it.remove();
				continue;
			}
			coat.clock++;
			// The counter runs per coat from when it was made, so particles come every 4 ticks and
			// bites every 20, each out of step with other coats.
			if (coat.clock % 4 == 0)
				drift(coat);
			if (coat.clock % 20 != 0)
				continue;
			int total = 0;
			int bitten = coat.stacks.size();
			int best = -1;
			UUID credit = null;
			var si = coat.stacks.iterator();
			while (si.hasNext()) {
				Stack s = si.next();
				// Ceiling division spreads the remaining pool over the remaining seconds.
				int bite = (s.left + s.seconds - 1) / s.seconds;
				// Example: a pool of 25 over 10 seconds bites 3,3,3,3,3,2,2,2,2,2, which totals
				// exactly 25.
				s.left -= bite;
				s.seconds--;
				total += bite;
				// Strict comparison lets the first stack win ties. Credit goes to the owner of the
				// single largest bite, not of the largest total.
				if (bite > best) {
					best = bite;
					credit = s.owner;
				}
				if (s.seconds <= 0 || s.left <= 0)
					si.remove();
			}
			if (total > 0)
				due.add(new Bite(t, total, credit, bitten));
			if (coat.stacks.isEmpty())
				it.remove();
		}
		// Deal after the walk, since hurting an entity may change COATS.
		for (Bite b : due)
			bite(server, b.target(), b.amount() / 100f, b.credit(), b.stacks());
	}

	private static void bite(MinecraftServer server, class_1309 t, float amount, UUID credit, int stacks) {
		// The target is checked again here, because the list was built before any damage was
		// dealt.
		if (!(t.method_37908() instanceof class_3218 world) || !t.method_5805())
			return;
		class_3222 owner = credit == null ? null : server.method_3760().method_14602(credit);
		class_1282 source = VileBile.acid(world,
				owner != null && owner.method_5805() && owner.method_37908() == world ? owner : null);
		// Bypass the hurt cooldown and keep the velocity, so the burn is neither
		// blocked by invulnerability frames nor knocks the target back.
		class_243 velocity = t.method_18798();
		int cooldown = t.field_6008;
		t.field_6008 = 0;
		// The counters move only when the damage call reports success.
		if (t.method_5643(source, amount)) {
			bites++;
			burned += amount;
		}
		t.method_18799(velocity);
		// The saved cooldown is restored only if the target survived the bite.
		if (t.method_5805())
			t.field_6008 = cooldown;
		class_238 b = t.method_5829();
		double x = b.method_1005().field_1352;
		double z = b.method_1005().field_1350;
		double top = b.field_1325;
		world.method_14199(class_2398.field_11246, x, b.field_1322 + b.method_17940() * 0.55, z,
				2 + stacks, b.method_17939() * 0.3, b.method_17940() * 0.25, b.method_17941() * 0.3, 0.06);
		world.method_14199(class_2398.field_11251, x, top - 0.1, z,
				1 + stacks, b.method_17939() * 0.25, 0.05, b.method_17941() * 0.25, 0.01);
		// Each stack makes the hiss a shade louder.
		world.method_43128(null, x, b.field_1322 + b.method_17940() * 0.5, z,
				class_3417.field_19198, class_3419.field_15248,
				0.25f + 0.08f * stacks, 1.6f + world.field_9229.method_43057() * 0.4f);
	}

	/** Ambient particles on a coated target between bites. */
	private static void drift(Coat coat) {
		class_1309 t = coat.target;
		if (!(t.method_37908() instanceof class_3218 world))
			return;
		class_238 b = t.method_5829();
		int n = coat.stacks.size();
		double x = b.method_1005().field_1352;
		double z = b.method_1005().field_1350;
		world.method_14199(VileBile.ACID_DUST, x, b.field_1322 + b.method_17940() * 0.55, z,
				1 + n, b.method_17939() * 0.32, b.method_17940() * 0.3, b.method_17941() * 0.32, 0);
		// drift only runs on multiples of 4, so these layers fire every 8th and 12th tick of the
		// coat.
		if (coat.clock % 8 == 0)
			world.method_14199(class_2398.field_28802, x, b.field_1322 + b.method_17940() * 0.75, z,
					n, b.method_17939() * 0.3, b.method_17940() * 0.15, b.method_17941() * 0.3, 0);
		if (coat.clock % 12 == 0)
			world.method_14199(class_2398.field_11234, x, b.field_1322 + b.method_17940() * 0.6, z,
					1, b.method_17939() * 0.25, b.method_17940() * 0.2, b.method_17941() * 0.25, 0.01);
	}

	static void clear() {
		COATS.clear();
	}

	public static int stacksForTests(class_1309 e) {
		Coat c = COATS.get(e);
		return c == null ? 0 : c.stacks.size();
	}

	public static int poolForTests(class_1309 e) {
		Coat c = COATS.get(e);
		int n = 0;
		if (c != null)
			for (Stack s : c.stacks)
				n += s.left;
		return n;
	}

	public static int coatsForTests() {
		return COATS.size();
	}

	public static int bitesForTests() {
		return bites;
	}

	public static float burnedForTests() {
		return burned;
	}
}
