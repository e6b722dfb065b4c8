/*
 * Makes hostile mobs side with undead players. Mobs stay neutral unless provoked, nearby ones join
 * fights as leased helpers, and class_1646 or class_1604 victims killed with an undead owner's
 * credit rise as temporary followers. The hooks hurt, begin, finish, death and killCredit are
 * called from outside and share four static maps: PROVOKED, HELPERS, CREDIT and RECRUIT_AT. Each
 * begin must be followed by finish, because it swaps the victim's attacker fields. The world tick
 * expires entries and dismisses stale helpers every 10 ticks, and every 20 ticks clears targets
 * that neutral now allows.
 */
package dev.prince.grimwake.undead;

import dev.prince.grimwake.Catalog;
import dev.prince.grimwake.RaceForms;
import dev.prince.grimwake.undead.mixin.UndeadCreditAccess;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1310;
import net.minecraft.class_1528;
import net.minecraft.class_1588;
import net.minecraft.class_1604;
import net.minecraft.class_1641;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class UndeadRelations implements ModInitializer {
	/**
	 * Scoreboard tags on converted followers; OWNER and UNTIL are prefixes followed by the owner
	 * UUID and the absolute expiry tick, and they are read back on entity load.
	 */
	public static final String CONVERTED = "grimwake.undead.converted";
	public static final String OWNER = "grimwake.undead.owner.";
	public static final String UNTIL = "grimwake.undead.until.";
	/**
	 * In ticks: a provocation lasts 1,200, a recruited helper's lease 200, and a converted
	 * follower's life 2,400.
	 */
	private static final int PROVOKE_TICKS = 1_200;
	private static final int HELPER_TICKS = 200;
	private static final int CONVERT_TICKS = 2_400;
	/**
	 * CREDIT and PROVOKED evict their oldest entries once they pass MAX_ATTACKERS, while HELPERS
	 * stops accepting entries at MAX_HELPERS.
	 */
	private static final int MAX_ATTACKERS = 4_096;
	private static final int MAX_HELPERS = 512;

	private record Pair(UUID mob, UUID player) {
	}

	/**
	 * A helper lease. A converted follower whose target is new UUID(0L, 0L) is idle, and only such
	 * followers can be recruited again.
	 */
	private record Lease(UUID owner, UUID target, long until, boolean converted) {
	}

	private record Credit(UUID owner, long until) {
	}
	/**
	 * Insertion order lets the eviction loop drop the oldest pair first; putting an existing key
	 * again changes its value but not its position.
	 */
	private static final LinkedHashMap<Pair, Long> PROVOKED = new LinkedHashMap<>();
	private static final Map<UUID, Lease> HELPERS = new HashMap<>();
	/**
	 * Keyed by victim UUID, with the same oldest-first eviction as PROVOKED.
	 */
	private static final Map<UUID, Credit> CREDIT = new LinkedHashMap<>();
	/**
	 * Per owner, the tick before which recruit does nothing.
	 */
	private static final Map<UUID, Long> RECRUIT_AT = new HashMap<>();

	/**
	 * True only for a server player whose current form's body is of race zombie or skeleton, or
	 * has body id zombified_piglin.
	 */
	private static boolean grimwake$undeadRaceOnly(class_1657 player) {
		if (!(player instanceof class_3222)) {
			return false;
		}
		RaceForms.Form form = RaceForms.current(player);
		if (form == null) {
			return false;
		}
		Catalog.Body body = Catalog.body(form.body());
		return body != null
				&& (body.race().equals("zombie") || body.race().equals("skeleton") || body.id().equals("zombified_piglin"));
	}

	private static long now(class_1297 entity) {
		return entity.method_37908().method_8510();
	}

	public static boolean converted(class_1297 entity) {
		return entity.method_5752().contains(CONVERTED);
	}

	/**
	 * Only class_1310.field_6289 observers that are class_1588, facing an undead server player,
	 * can be neutral, and only while no PROVOKED entry for that pair is still in the future.
	 * Example: a hit at tick 500 stores 1,700, so neutrality returns at tick 1,700.
	 */
	public static boolean neutral(class_1309 observer, class_1309 target) {
		if (observer.method_6046() != class_1310.field_6289) {
			return false;
		}
		if (observer instanceof class_1588 attacker && target instanceof class_3222 player && undead(player)) {
			Long until = PROVOKED.get(new Pair(attacker.method_5667(), player.method_5667()));
			return until == null || until <= now(attacker);
		}
		return false;
	}

	public static boolean assigned(class_1308 mob, class_1309 target) {
		Lease lease = HELPERS.get(mob.method_5667());
		// The lease must be unexpired and aimed at exactly this target, and the target must still
		// pass helperTarget.
		return target != null && lease != null && lease.until >= now(mob)
				&& lease.target.equals(target.method_5667()) && helperTarget(target);
	}

	public static boolean helperTarget(class_1309 entity) {
		return !(entity instanceof class_1657) && entity.method_6046() != class_1310.field_6289
				&& entity.method_5805() && !converted(entity);
	}

	/**
	 * An unconverted mob qualifies only with no lease at all. A converted one qualifies only with
	 * its own converted lease and an idle target, so busy followers are not taken twice.
	 */
	private static boolean eligible(class_1308 mob) {
		return mob instanceof class_1588 && mob.method_6046() == class_1310.field_6289
				&& !(mob instanceof class_1528) && mob.method_5805() && !mob.method_5987()
				&& (!mob.method_5947() || converted(mob)) && mob.method_5968() == null
				&& (converted(mob)
						? HELPERS.containsKey(mob.method_5667()) && HELPERS.get(mob.method_5667()).converted
								&& HELPERS.get(mob.method_5667()).target.equals(new UUID(0L, 0L))
						: !HELPERS.containsKey(mob.method_5667()));
	}

	/**
	 * Returns the owner only while the lease targets this victim and has not expired, and the
	 * owner is alive, in the mob's world, within 1,024 by method_5858 and still undead.
	 */
	private static class_3222 owner(class_1308 mob, class_1309 victim) {
		Lease lease = HELPERS.get(mob.method_5667());
		if (lease == null || !lease.target.equals(victim.method_5667()) || lease.until < now(mob)) {
			return null;
		}
		class_3222 player = mob.method_5682().method_3760().method_14602(lease.owner);
		return player != null && player.method_5805() && player.method_37908() == mob.method_37908()
				&& player.method_5858(mob) <= 1024.0D && undead(player) ? player : null;
	}

	/**
	 * Returns the source's method_5529 entity only when it is a class_1308.
	 */
	private static class_1308 helper(class_1282 source) {
		class_1297 direct = source.method_5529();
		return direct instanceof class_1308 mob ? mob : null;
	}

	/**
	 * A server player dealing the kill directly gets the credit. Otherwise credit goes to the
	 * helper's owner, but only if stored credit is unexpired and names that same player. Converted
	 * followers never yield credit.
	 */
	public static class_3222 killCredit(class_1309 victim, class_1282 source) {
		if (converted(victim)) {
			return null;
		}
		if (source.method_5529() instanceof class_3222 player) {
			return player;
		}
		Credit credit = CREDIT.get(victim.method_5667());
		class_1308 mob = helper(source);
		return credit != null && credit.until >= now(victim) && mob != null && (Object) owner(mob, victim) instanceof class_3222 owner
				&& owner.method_5667().equals(credit.owner) ? owner : null;
	}

	/**
	 * Holds the victim's attacker, timer, health and prior credit as begin found them, so finish
	 * can restore them.
	 */
	public static final class Ticket {
		final class_1309 victim;
		final class_1657 previous;
		final int timer;
		final float health;
		final Credit credit;

		Ticket(class_1309 victim, class_1657 previous, int timer, float health, Credit credit) {
			this.victim = victim;
			this.previous = previous;
			this.timer = timer;
			this.health = health;
			this.credit = credit;
		}
	}

	/**
	 * For a server-side, non-player, unconverted victim hit by a leased helper, this makes the
	 * owner the victim's recorded attacker with timer 100. It also stores credit that ends 100
	 * ticks later, so both expire together.
	 */
	public static Ticket begin(class_1309 victim, class_1282 source) {
		if (victim.method_37908().field_9236 || victim instanceof class_1657 || converted(victim)) {
			return null;
		}
		class_1308 mob = helper(source);
		if (mob == null) {
			return null;
		}
		class_3222 owner = owner(mob, victim);
		if (owner == null) {
			return null;
		}
		UndeadCreditAccess access = (UndeadCreditAccess) victim;
		Ticket ticket = new Ticket(victim, access.grimwake$getPlayer(), access.grimwake$getTimer(),
				victim.method_6032(), CREDIT.get(victim.method_5667()));
		access.grimwake$setPlayer(owner);
		access.grimwake$setTimer(100);
		CREDIT.put(victim.method_5667(), new Credit(owner.method_5667(), now(victim) + 100));
		// New entries go last, so the entry removed from the front is always the oldest.
		while (CREDIT.size() > MAX_ATTACKERS) {
			CREDIT.remove(CREDIT.keySet().iterator().next());
		}
		return ticket;
	}

	public static void finish(Ticket ticket, boolean accepted) {
		// Changes are kept only when the hit was accepted and health dropped. Example: health 20
		// before and 14 after keeps them, while a rejected hit or health still at 20 restores
		// them.
		if (ticket == null || (accepted && !(ticket.victim.method_6032() >= ticket.health))) {
			return;
		}
		UndeadCreditAccess access = (UndeadCreditAccess) ticket.victim;
		access.grimwake$setPlayer(ticket.previous);
		access.grimwake$setTimer(ticket.timer);
		// With no earlier credit, the entry that begin added is removed rather than left behind.
		if (ticket.credit == null) {
			CREDIT.remove(ticket.victim.method_5667());
		} else {
			CREDIT.put(ticket.victim.method_5667(), ticket.credit);
		}
	}

	public static void hurt(class_1309 victim, class_1282 source, float oldHealth, boolean accepted) {
		// Only accepted server-side hits that actually lowered health count.
		if (victim.method_37908().field_9236 || !accepted || victim.method_6032() >= oldHealth) {
			return;
		}
		// When an undead player hits a class_1588, it is provoked against that player, and a valid
		// victim becomes the enemy for recruiting. When the undead player is the one hurt, the
		// attacker becomes the enemy instead.
		if (source.method_5529() instanceof class_3222 owner && undead(owner)) {
			if (victim instanceof class_1588) {
				Pair key = new Pair(victim.method_5667(), owner.method_5667());
				PROVOKED.put(key, now(victim) + PROVOKE_TICKS);
				while (PROVOKED.size() > MAX_ATTACKERS) {
					PROVOKED.remove(PROVOKED.keySet().iterator().next());
				}
			}
			if (helperTarget(victim)) {
				recruit(owner, victim);
			}
		} else if (victim instanceof class_3222 owner && undead(owner) && source.method_5529() instanceof class_1309 pursuer
				&& helperTarget(pursuer)) {
			recruit(owner, pursuer);
		}
	}

	/**
	 * Caps each owner at six helpers, counting unexpired leases that have a real target. The
	 * nearest eligible mobs within 16 go first, provided they pass the method_5722 and method_6057
	 * checks toward the enemy.
	 */
	private static void recruit(class_3222 owner, class_1309 enemy) {
		long tick = now(owner);
		if (HELPERS.size() >= MAX_HELPERS) {
			return;
		}
		if (RECRUIT_AT.getOrDefault(owner.method_5667(), 0L) > tick) {
			return;
		}
		// The cooldown is set before the count check, so even a call that recruits nobody blocks
		// the next 40 ticks.
		RECRUIT_AT.put(owner.method_5667(), tick + 40L);
		int count = (int) HELPERS.values().stream()
				.filter(lease -> lease.owner.equals(owner.method_5667()) && lease.until >= tick
						&& !lease.target.equals(new UUID(0L, 0L)))
				.count();
		if (count >= 6) {
			return;
		}
		// For a converted mob, HELPERS.get is non-null here, because eligible already required its
		// entry.
		List<class_1308> mobs = owner.method_51469().method_8390(class_1308.class, owner.method_5829().method_1014(16.0D),
				mob -> eligible(mob) && (!converted(mob) || HELPERS.get(mob.method_5667()).owner.equals(owner.method_5667()))
						&& mob.method_5858(owner) <= 256.0D && !mob.method_5722(enemy) && mob.method_6057(enemy));
		mobs.sort(Comparator.comparingDouble(owner::method_5858));
		for (class_1308 mob : mobs) {
			// count starts from helpers already leased, so with four active at most two more join.
			if (count++ >= 6 || HELPERS.size() >= MAX_HELPERS) {
				break;
			}
			Lease old = HELPERS.get(mob.method_5667());
			// Converted followers keep their original expiry, while others get a fresh 200-tick
			// lease.
			HELPERS.put(mob.method_5667(), new Lease(owner.method_5667(), enemy.method_5667(),
					converted(mob) && old != null ? old.until : tick + HELPER_TICKS, converted(mob)));
			mob.method_5980(enemy);
		}
	}

	/**
	 * Conversion needs a class_1646 or class_1604 victim killed with an undead owner's credit, and
	 * fewer than four unexpired followers for that owner.
	 */
	public static void death(class_1309 victim, class_1282 source) {
		if (!(victim.method_37908() instanceof class_3218 world) || converted(victim)
				|| !(victim instanceof class_1646 || victim instanceof class_1604)
				|| !((Object) killCredit(victim, source) instanceof class_3222 owner) || !undead(owner)) {
			return;
		}
		long tick = now(victim);
		long count = HELPERS.values().stream()
				.filter(lease -> lease.converted && lease.owner.equals(owner.method_5667()) && lease.until > tick)
				.count();
		if (count >= 4 || HELPERS.size() >= MAX_HELPERS) {
			return;
		}
		// A class_1646 becomes field_6054 and a class_1604 becomes field_6051; if creation gives
		// null, nothing is spawned.
		class_1308 converted = victim instanceof class_1646
				? (class_1308) class_1299.field_6054.method_5883(world)
				: (class_1308) class_1299.field_6051.method_5883(world);
		if (converted == null) {
			return;
		}
		// When the new entity is a class_1641, it copies the villager's method_7231 value.
		if (victim instanceof class_1646 villager && converted instanceof class_1641 zombie) {
			zombie.method_7195(villager.method_7231());
		}
		// The follower is placed at the victim's position and yaw with pitch zero. Its tags record
		// the owner and absolute expiry, so ENTITY_LOAD can rebuild the lease.
		converted.method_5808(victim.method_23317(), victim.method_23318(), victim.method_23321(), victim.method_36454(), 0.0F);
		converted.method_5780(CONVERTED);
		converted.method_5780(OWNER + owner.method_5667());
		converted.method_5780(UNTIL + (tick + CONVERT_TICKS));
		converted.method_5971();
		// Every equipment slot is set to class_1799.field_8037.
		for (class_1304 slot : class_1304.values()) {
			converted.method_5673(slot, class_1799.field_8037);
		}
		world.method_8649(converted);
		// The follower starts idle and expires 2,400 ticks after the kill.
		HELPERS.put(converted.method_5667(), new Lease(owner.method_5667(), new UUID(0L, 0L), tick + CONVERT_TICKS, true));
	}

	@Override
	public void onInitialize() {
		ServerTickEvents.END_WORLD_TICK.register(UndeadRelations::tick);
		// The maps are static, so they are cleared on stop to keep state out of a later server in
		// the same process.
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			HELPERS.clear();
			PROVOKED.clear();
			CREDIT.clear();
			RECRUIT_AT.clear();
		});
		// Rebuilds the lease of a converted mob that loads without one. If the cap is reached, or
		// the OWNER or UNTIL tag is missing or malformed, the mob is removed instead.
		ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
			if (!(entity instanceof class_1308 mob) || !converted(entity) || HELPERS.containsKey(entity.method_5667())) {
				return;
			}
			if (HELPERS.size() >= MAX_HELPERS) {
				mob.method_31472();
				return;
			}
			try {
				UUID owner = UUID.fromString(entity.method_5752().stream()
						.filter(tag -> tag.startsWith(OWNER)).findFirst().orElseThrow().substring(OWNER.length()));
				long end = Long.parseLong(entity.method_5752().stream()
						.filter(tag -> tag.startsWith(UNTIL)).findFirst().orElseThrow().substring(UNTIL.length()));
				HELPERS.put(entity.method_5667(), new Lease(owner, new UUID(0L, 0L), end, true));
			} catch (Exception ignored) {
				mob.method_31472();
			}
		});
	}

	/**
	 * Golem handling runs on every call; everything below runs only when world time is a multiple
	 * of 10.
	 */
	private static void tick(class_3218 world) {
		UndeadBloodlines.tickGolems(world);
		if (world.method_8510() % 10L != 0L) {
			return;
		}
		long tick = world.method_8510();
		// Credit is dropped once past its until, a provocation at its until, and a recruit
		// cooldown 1,200 ticks after its end.
		CREDIT.entrySet().removeIf(entry -> entry.getValue().until < tick);
		PROVOKED.entrySet().removeIf(entry -> entry.getValue() <= tick);
		RECRUIT_AT.entrySet().removeIf(entry -> entry.getValue() + 1_200L < tick);

		// The loop iterates over a copy, so HELPERS entries can be removed or replaced during it.
		for (Iterator<Map.Entry<UUID, Lease>> it = new ArrayList<>(HELPERS.entrySet()).iterator(); it.hasNext();) {
			Map.Entry<UUID, Lease> entry = it.next();
			class_1297 entity = world.method_14190(entry.getKey());
			// A helper not found in this world keeps its lease until expiry, so unloaded helpers
			// survive; a helper loaded in another world is left for that world's pass.
			if (!(entity instanceof class_1308 mob)) {
				if (entry.getValue().until <= tick && !loadedElsewhere(world, entry.getKey())) {
					HELPERS.remove(entry.getKey());
				}
				continue;
			}
			Lease lease = entry.getValue();
			class_3222 owner = world.method_8503().method_3760().method_14602(lease.owner);
			// A lease ends when the mob dies, it expires, or the owner is missing, dead, in
			// another world, no longer undead, or beyond 4,096 by method_5858. Converted followers
			// are then removed from the world, while others only drop their leased target.
			if (!mob.method_5805() || lease.until <= tick || owner == null || !owner.method_5805()
					|| owner.method_37908() != world || !undead(owner) || mob.method_5858(owner) > 4_096.0D) {
				if (lease.converted) {
					mob.method_31472();
				} else if (mob.method_5968() != null && mob.method_5968().method_5667().equals(lease.target)) {
					mob.method_5980(null);
				}
				HELPERS.remove(entry.getKey());
				continue;
			}
			// A converted follower whose enemy is gone or dead returns to idle, and while idle it
			// heads for the owner through method_5942 at 1.05 once farther than 9 by method_5858.
			if (lease.converted) {
				if (!lease.target.equals(new UUID(0L, 0L)) && (mob.method_5968() == null
						|| !mob.method_5968().method_5805())) {
					mob.method_5980(null);
					HELPERS.put(mob.method_5667(), new Lease(lease.owner, new UUID(0L, 0L), lease.until, true));
				}
				if (mob.method_5968() == null && mob.method_5858(owner) > 9.0D) {
					mob.method_5942().method_6335(owner, 1.05D);
				}
			} else if (mob.method_5968() == null || !mob.method_5968().method_5805()
					|| !mob.method_5968().method_5667().equals(lease.target)) {
				// Reached when a recruited helper's target is gone, dead or changed: it loses the
				// lease but keeps whatever it now targets.
				HELPERS.remove(entry.getKey());
			}
		}

		// Every 20 ticks, a class_1588 near an undead player that targets them drops the target if
		// neutral holds, for example once a provocation has expired.
		if (tick % 20L == 0L) {
			for (class_3222 player : world.method_18456()) {
				if (!undead(player)) {
					continue;
				}
				for (class_1588 attacker : world.method_8390(class_1588.class, player.method_5829().method_1014(32.0D),
						mob -> mob.method_5968() == player)) {
					if (neutral(attacker, player)) {
						attacker.method_5980(null);
					}
				}
			}
		}
	}

	/**
	 * Checks every server world except this one for an entity with this UUID.
	 */
	private static boolean loadedElsewhere(class_3218 world, UUID id) {
		for (class_3218 other : world.method_8503().method_3738()) {
			if (other != world && other.method_14190(id) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The race-form check runs first, so the reflective bloodline lookup happens only when it
	 * fails.
	 */
	public static boolean undead(class_1657 player) {
		if (grimwake$undeadRaceOnly(player)) {
			return true;
		}
		return UndeadBloodlines.hasUndeadBloodline(player);
	}
}
