package dev.prince.grimwake.cthulhu;

import dev.prince.grimwake.cthulhu.charm.CharmTide;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1303;
import net.minecraft.class_1307;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1480;
import net.minecraft.class_1542;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_4050;
import net.minecraft.class_5134;

/**
 * Spirits: wounded mobs inside the domain are marked and carried up to the
 * moon, where the maw eats them.
 *
 * A marked mob loses its AI and gravity and becomes no-clip and invulnerable.
 * Its previous flags are stashed as command tags so that restore can put them
 * back exactly. Its ascent is timed on its own `age` counter.
 */
public final class CthulhuSpirits {
	private CthulhuSpirits() {
	}

	/** Spirits moving at once; the rest are held in place until a slot frees up. */
	public static final int MOVING_CAP = 12;
	/** Beyond this distance from the moon a spirit jumps instead of flying. */
	static final double FAR = 24.0;

	private static final String P_AI = "gw.cth.p.noai";
	private static final String P_GRAV = "gw.cth.p.nograv";
	private static final String P_INV = "gw.cth.p.inv";
	private static final String P_GLOW = "gw.cth.p.glow";

	private static long marked;
	private static long eaten;

	static volatile class_1309 consuming;
	static volatile boolean consumedOk;

	/** Test probe: the last consumed spirit died from the owner's CONSUMED damage. */
	public static boolean consumedOkForTests() {
		return consumedOk;
	}

	/** Test probe: health fraction of the last charmed mob that was marked. */
	static volatile double charmRatio = -1;

	public static double charmRatioForTests() {
		return charmRatio;
	}

	public static long markedForTests() {
		return marked;
	}

	public static long eatenForTests() {
		return eaten;
	}

	/** Drain up to 32 queued targets and mark those low enough on health;
	 *  bosses also have to be inside the domain. */
	static void pending(CthulhuDomain d) {
		int n = 0;
		class_3222 owner = d.player;
		class_1309 e;
		// Skipped entries also use up one of the 32 polls.
		while (n++ < 32 && (e = d.pending.poll()) != null) {
			if (!e.method_5805() || e.method_31481())
				continue;
			if (d.spirits.containsKey(e.method_5667()))
				continue;
			if (!CthulhuAllies.eligible(owner, e))
				continue;
			boolean boss = CthulhuAllies.isBoss(e);
			// Bosses need 10% health or below, other mobs 20%.
			if (e.method_6032() > e.method_6063() * (boss ? 0.10 : 0.20))
				continue;
			if (boss && !d.contains(e))
				continue;
			mark(d, e, false);
		}
	}

	/** Scan the domain's reach for wounded eligible mobs, marking at most 64 per
	 *  call. Bosses have to be inside the domain and at 10% health or below. */
	static void sweep(CthulhuDomain d) {
		double r = d.reach();
		// The box spans the world's full height range; only x and z are limited by reach.
		var box = new class_238(d.center.field_1352 - r,
				d.world.method_31607(),
				d.center.field_1350 - r,
				d.center.field_1352 + r,
				d.world.method_31600(),
				d.center.field_1350 + r);
		int n = 0;
		for (class_1309 e : d.world.method_8390(
				class_1309.class, box,
				x -> x.method_5805() && x.method_6032() > 0.0F && x.method_6032() <= x.method_6063() * 0.2
						&& d.inReach(x))) {
			// n counts only successful marks, so rejected mobs do not use up the 64.
			if (n >= 64)
				break;
			if (!CthulhuAllies.eligible(d.player, e))
				continue;
			if (d.spirits.containsKey(e.method_5667()))
				continue;
			boolean boss = CthulhuAllies.isBoss(e);
			if (boss && (!d.contains(e) || e.method_6032() > e.method_6063() * 0.10))
				continue;
			if (mark(d, e, false))
				n++;
		}
	}

	static boolean mark(CthulhuDomain d, class_1309 e, boolean fromCharm) {
		if (d.spirits.containsKey(e.method_5667()))
			return true;
		// Charm marks ignore the maw queue limit, but nothing is ever marked past 64 spirits in
		// total.
		if (d.spirits.size() >= 64 || (!fromCharm && d.spirits.size() >= d.mawQueue))
			return false;
		boolean boss = CthulhuAllies.isBoss(e);
		if (fromCharm) {
			// The ratio is taken before the charm is released.
			charmRatio = e.method_6032() / e.method_6063();
			CthulhuCharm.release(d, e.method_5667(), true);
		}
		// Restoring first means the tags stashed below record the mob's own flags, not the ones a
		// stale mark forced on.
		if (e.method_5752().contains("gw.cth.spirit"))
			restore(e); // leftover mark: undo it before stashing the flags again
		if (e instanceof class_1308 m) {
			if (m.method_5987())
				m.method_5780(P_AI);
			m.method_5977(true);
			m.method_5942().method_6340();
			m.method_5980(null);
		}
		// Each flag is stashed before it is overwritten below; reversing the order would make
		// restore bring back the spirit state.
		if (e.method_5740())
			e.method_5780(P_GRAV);
		if (e.method_5655())
			e.method_5780(P_INV);
		if (e.method_5851())
			e.method_5780(P_GLOW);
		e.method_5780("gw.cth.spirit");
		e.method_5875(true);
		e.field_5960 = true;
		e.method_5684(true);
		e.method_18799(class_243.field_1353);
		e.field_6017 = 0;
		d.spirits.put(e.method_5667(), new Spirit(e.method_5667(), boss, fromCharm));
		marked++;
		if (fromCharm)
			CharmTide.domainCharmConverted(d.player);
		d.world.method_43128(null, e.method_23317(), e.method_23318(), e.method_23321(),
				class_3417.field_23060,
				class_3419.field_15251, 1f, 0.7f);
		return true;
	}

	/** One step per spirit: move it toward the moon, let the maw bite once it
	 *  arrives, and pull the tribute every 4 ticks. */
	static void tick(CthulhuDomain d) {
		if (d.spirits.isEmpty()) {
			if (d.age % 4 == 0)
				tribute(d);
			return;
		}
		int moving = 0;
		class_243 maw = d.moon();
		Iterator<Spirit> it = d.spirits.values().iterator();
		while (it.hasNext()) {
			Spirit s = it.next();
			class_1297 raw = d.world.method_14190(s.id);
			// Dead, removed or unloaded spirits are dropped without restore.
			if (!(raw instanceof class_1309 e) || !e.method_5805() || e.method_31481()) {
				it.remove();
				continue;
			}
			// Slots go by iteration order, so the first MOVING_CAP live spirits in the map move
			// and the rest wait.
			if (moving >= MOVING_CAP) {
				// over the cap: held in place and glowing until a slot frees up
				if (!s.waiting) {
					s.waiting = true;
					e.method_5834(true);
				}
				e.method_18799(class_243.field_1353);
				continue;
			}
			if (s.waiting) {
				s.waiting = false;
				if (!e.method_5752().contains(P_GLOW))
					e.method_5834(false);
			}
			moving++;
			s.age++;
			class_243 at = e.method_19538().method_1031(0, e.method_17682() / 2.0F, 0);
			class_243 to = maw.method_1020(at);
			double dist = to.method_1033();
			if (dist < 1.5) {
				// This cancels the increment above, so the 1200-tick limit counts only ticks spent
				// moving.
				s.age--; // the maw chewing does not age the spirit
				e.method_18799(class_243.field_1353);
				if (CthulhuMaw.bite(d, s, e) == 2) {
					// The spirit is removed through the iterator before consume runs, so the map
					// stays consistent during the kill.
					it.remove();
					consume(d, s, e);
				}
				continue;
			}
			if (dist > FAR) {
				// far away: jump toward the moon in bounded steps
				double step = Math.max(0.6, Math.min(3.0, dist / 60.0));
				// The jump ends at most 1 block inside FAR, so the close-range steering takes over
				// from there. At dist 120 the step is 120/60 = 2.0 blocks.
				if (step > dist - FAR + 1.0)
					step = dist - FAR + 1.0;
				class_243 next = e.method_19538().method_1019(to.method_1029().method_1021(step));
				if (!d.world.method_22340(class_2338.method_49638(next))) {
					it.remove();
					restore(e); // would leave the world's height range: let it go
					continue;
				}
				e.method_5814(next.field_1352, next.field_1351, next.field_1350);
				e.method_18799(class_243.field_1353);
				e.field_6017 = 0;
				e.field_6037 = true;
			} else {
				// close by: steer toward the moon, top speed bounded by the
				// mob's own movement speed
				double cruise = e instanceof class_1308 mm
						? Math.max(0.16, Math.min(0.30, mm.method_26825(
								class_5134.field_23719) * 0.8))
						: 0.18;
				// Speed falls off near the moon. At dist 1.5 it is 0.06 + 0.15 = 0.21, still
				// capped by cruise.
				class_243 want = to.method_1029()
						.method_1021(Math.min(cruise, 0.06 + dist * 0.10));
				class_243 vel = s.vel == null ? class_243.field_1353 : s.vel;
				// Velocity closes 20% of the gap to the wanted velocity each tick. From rest
				// toward 0.18 the first tick moves 0.036.
				vel = vel.method_1019(want.method_1020(vel).method_1021(0.20));
				s.vel = vel;
				class_243 next = e.method_19538().method_1019(vel);
				if (!d.world.method_22340(class_2338.method_49638(next))) {
					it.remove();
					restore(e);
					continue;
				}
				e.method_5814(next.field_1352, next.field_1351, next.field_1350);
				e.method_18799(class_243.field_1353);
				e.field_6017 = 0;
				e.field_6037 = true;
				// face where it goes; straight up keeps the old yaw
				float yaw = (float) Math.toDegrees(Math.atan2(-vel.field_1352, vel.field_1350));
				if (vel.method_37268() > 1e-4) {
					e.method_36456(yaw);
					e.method_5636(yaw);
					e.method_5847(yaw);
				}
				e.method_36457((float) Math.toDegrees(-Math.atan2(vel.field_1351,
						Math.sqrt(vel.field_1352 * vel.field_1352 + vel.field_1350 * vel.field_1350))));
				// every 10 ticks, lay standing land mobs out in the swimming pose
				if (s.age % 10 == 0 && e.method_18376() == class_4050.field_18076 && !e.method_5799()
						&& !(e instanceof class_1307)
						&& !(e instanceof class_1480))
					e.method_18380(class_4050.field_18079);
			}
			if (s.age % 4 == 0)
				d.world.method_14199(class_2398.field_23114,
						e.method_23317(), e.method_23323(0.5), e.method_23321(), 1, 0.2, 0.2, 0.2, 0.01);
			if (s.age > 1200) {
				// took too long: give up and put it back
				it.remove();
				restore(e);
			}
		}
		if (d.age % 4 == 0)
			tribute(d);
	}

	/** Damage for the consuming hit: far more than the mob's health plus
	 *  absorption, capped. Non-finite health/absorption must not poison the
	 *  product. */
	static float consumeDamage(class_1309 e) {
		float mh = e.method_6063();
		float ab = e.method_6067();
		// Non-finite or non-positive max health counts as 20. For example, 20 health plus 4
		// absorption gives 24 * 10 + 100 = 340.
		float base = (Float.isFinite(mh) && mh > 0 ? mh : 20f)
				+ (Float.isFinite(ab) && ab > 0 ? ab : 0f);
		float a = base * 10f + 100f;
		return (Float.isFinite(a) && a > 0) ? Math.min(a, 1_000_000f) : 1000f;
	}

	/** The consumption kill: a real damage event attributed to the owner, with
	 *  a forced kill if the mob survives it. */
	static void consume(CthulhuDomain d, Spirit s, class_1309 e) {
		class_3222 owner = d.player;
		boolean wasCharmed = s.fromCharm || CthulhuCharm.isCharmFollower(e);
		restore(e); // lift the marks, invulnerability included, so the hit can land
		class_1282 src = CthulhuDamage.of(d.world, CthulhuDamage.CONSUMED, owner);
		// I-frames off so the hit is not blocked
		e.field_6008 = 0;
		// This stays set only during the hit; finally clears it even if the damage call throws.
		consuming = e;
		try {
			e.method_5643(src, consumeDamage(e));
			// If the hit does not kill, health is zeroed and the mob is killed outright.
			if (e.method_5805()) { // survived the hit: finish it
				e.method_6033(0f);
				e.method_5768();
			}
		} finally {
			consuming = null;
		}
		class_1282 recent = e.method_6081();
		// This is checked after the kill. It holds only if the last damage was CONSUMED from the
		// owner and the mob is dead.
		consumedOk = recent != null && recent.method_49708(CthulhuDamage.CONSUMED)
				&& recent.method_5529() == owner && !e.method_5805();
		eaten++;
		if (owner != null)
			CthulhuMoon.meal(d, e, s.boss);
		CthulhuEye.devoured(d, wasCharmed);
		// Tribute runs every 4 domain ticks, so the window gives roughly 15 pulls.
		d.tributeUntil = d.age + 60; // tribute window: 60 ticks
		d.tributeAt = e.method_19538();
		CthulhuKit.ate(d);
		CthulhuNet.sendAll(CthulhuNet.audience(d.world, d.center, owner),
				CthulhuNet.EVENT,
				CthulhuNet.write(new CthulhuNet.Event(1, d.owner, e.method_5628(),
						e.method_23317(), e.method_23318(), e.method_23321())));
	}

	/** While the tribute window lasts, fresh drops and orbs near the eaten spot
	 *  are moved to the owner. */
	static void tribute(CthulhuDomain d) {
		// tributeAt stays null until the first meal.
		if (d.age > d.tributeUntil || d.tributeAt == null || d.player == null)
			return;
		class_243 to = d.player.method_19538().method_1031(0, 0.4, 0);
		var box = new class_238(d.tributeAt.field_1352 - 6, d.tributeAt.field_1351 - 6, d.tributeAt.field_1350 - 6,
				d.tributeAt.field_1352 + 6, d.tributeAt.field_1351 + 6, d.tributeAt.field_1350 + 6);
		for (var it : d.world.method_8390(class_1542.class, box,
				x -> x.field_6012 <= 80)) {
			it.method_5814(to.field_1352, to.field_1351, to.field_1350);
			it.method_18799(class_243.field_1353);
			it.method_6982(10);
		}
		for (var o : d.world.method_8390(class_1303.class, box,
				x -> x.field_6012 <= 80)) {
			o.method_5814(to.field_1352, to.field_1351, to.field_1350);
			o.method_18799(class_243.field_1353);
		}
	}

	/** Release everything: lift the marks from every living spirit. */
	static void releaseAll(CthulhuDomain d) {
		// Entries that are dead or unloaded are cleared without restore.
		for (Spirit s : List.copyOf(d.spirits.values())) {
			class_1297 e = d.world.method_14190(s.id);
			if (e instanceof class_1309 l && l.method_5805())
				restore(l);
		}
		d.spirits.clear();
	}

	/** Undo the marks, reading the previous flags back from the stashed tags. */
	public static void restore(class_1309 e) {
		Set<String> tags = e.method_5752();
		boolean noAi = tags.contains(P_AI);
		boolean grav = tags.contains(P_GRAV);
		boolean inv = tags.contains(P_INV);
		boolean glow = tags.contains(P_GLOW);
		// A missing tag reads as false, so restoring a mob that has no stashed tags turns off its
		// no-AI, no-gravity, invulnerable and glowing flags.
		if (e instanceof class_1308 m)
			m.method_5977(noAi);
		e.method_5875(grav);
		e.method_5684(inv);
		e.method_5834(glow);
		e.field_5960 = false;
		for (String t : List.of("gw.cth.spirit", P_AI, P_GRAV, P_INV, P_GLOW))
			e.method_5738(t);
	}

	public static boolean isSpirit(class_1309 e) {
		return e.method_5752().contains("gw.cth.spirit");
	}

	public static boolean spiritOf(CthulhuDomain d, class_1309 e) {
		return d != null && d.spirits.containsKey(e.method_5667());
	}

	/** A spirit on its way up. */
	static final class Spirit {
		final UUID id;
		final boolean boss, fromCharm;
		int age, nextBite;
		/** steering velocity, eased toward the wanted one each tick. */
		class_243 vel;
		/** held in place until a moving slot frees up. */
		boolean waiting;
		boolean viaGaze;

		Spirit(UUID id, boolean boss, boolean fromCharm) {
			this.id = id;
			this.boss = boss;
			this.fromCharm = fromCharm;
		}
	}
}
