/*
 * Tracks how long each player has stood still on the server and, once a player has been idle and
 * eligible for IDLE_TICKS, marks them hidden so mobs stop targeting them. A Clock is sampled for
 * every online player at the end of each server tick, and any attack, use or outgoing damage
 * throws it away. An attack made while hidden arms a short ambush window that ambush and afterHit
 * consume. Four static maps keyed by player UUID hold the shared state and are emptied on
 * disconnect and server stop. Each change in who is hidden is pushed to clients as a snapshot on
 * the STATE channel.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1282;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_4140;
import net.minecraft.class_5575;

public final class HollowHarvestStillness {
	public static final class_2960 STATE = new class_2960("grimwake_reborn", "hollow_stillness");
	public static final int IDLE_TICKS = 300;
	public static final int MAX_SYNC = 128;
	public static final int MAX_TARGET_CLEAR = 64;
	public static final double MOVE_EPSILON_SQ = 0.000001D;
	public static final double ANCHOR_DRIFT_SQ = 0.0025D;
	public static final double CLEAR_RADIUS = 48.0D;
	private static final Map<UUID, Clock> CLOCKS = new HashMap<>();
	private static final Map<UUID, String> OBSERVER_WORLDS = new HashMap<>();
	private static final Map<UUID, Long> AMBUSH = new HashMap<>();
	private static final Map<UUID, UUID> STRUCK = new HashMap<>();
	public static final int AMBUSH_TICKS = 10;
	private static boolean initialized;
	private static int lastCleared;

	private HollowHarvestStillness() {}

	/**
	 * Per-player idle counter; sample is its only mutator apart from tick forcing hidden back to
	 * false.
	 */
	public static final class Clock {
		private class_243 last;
		private class_243 anchor;
		private String dimension;
		private long lastTick = Long.MIN_VALUE;
		private int ticks;
		private boolean hidden;

		public int ticks() {return ticks;}
		public boolean hidden() {return hidden;}

		/**
		 * Returns true only when this sample flipped hidden, so callers can tell whether a resync
		 * is needed.
		 */
		public boolean sample(long tick, boolean eligible, boolean motion,
							  String world, class_243 position) {
			// A repeated or older tick is ignored and reports no change.
			if (tick <= lastTick) return false;
			boolean before = hidden;
			// A single sample never advances the idle count by more than two ticks.
			int elapsed = lastTick == Long.MIN_VALUE ? 0
					: (int) Math.min(2L, Math.max(0L, tick - lastTick));
			lastTick = tick;
			// The first sample always counts as movement because last and anchor start null, so it
			// zeroes the count and sets the anchor; with one sample per tick, reaching 300 takes
			// 301 consecutive samples.
			boolean moved = last == null || !Objects.equals(dimension, world)
					|| position.method_1025(last) > MOVE_EPSILON_SQ
					|| anchor == null || position.method_1025(anchor) > ANCHOR_DRIFT_SQ;
			// Any break in stillness re-anchors at the current position, so slow creep is measured
			// from where stillness began rather than only from the previous sample.
			if (eligible && !motion && !moved) {
				ticks = Math.min(IDLE_TICKS, ticks + elapsed);
				hidden = ticks >= IDLE_TICKS;
			} else {
				ticks = 0;
				hidden = false;
				anchor = position;
			}
			last = position;
			dimension = world;
			return before != hidden;
		}
	}

	public static void initialize() {
		// Guards against registering every handler twice; the maps are only fed once this has run.
		if (initialized) return;
		initialized = true;
		ServerTickEvents.END_SERVER_TICK.register(HollowHarvestStillness::tick);
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> sendSnapshot(handler.field_14140));
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			CLOCKS.remove(handler.field_14140.method_5667());
			OBSERVER_WORLDS.remove(handler.field_14140.method_5667());
			AMBUSH.remove(handler.field_14140.method_5667());
			STRUCK.remove(handler.field_14140.method_5667());
			// The leaving player is omitted because their connection is going away.
			broadcast(server, handler.field_14140);
		});
		ServerPlayerEvents.AFTER_RESPAWN.register((old, player, alive) -> reset(player));
		EntityTrackingEvents.START_TRACKING.register((entity, observer) -> {
			// A newly tracked player may be hidden, so the observer gets a fresh full list.
			if (entity instanceof class_3222) sendSnapshot(observer);
		});
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			CLOCKS.clear();
			OBSERVER_WORLDS.clear();
			AMBUSH.clear();
			STRUCK.clear();
		});
		AttackEntityCallback.EVENT.register((player, world, hand, target, hit) -> {
			if (!world.method_8608() && player instanceof class_3222 p) {
				Clock clock = CLOCKS.get(p.method_5667());
				// Only a hidden attacker hitting a living target arms the window; the deadline is
				// the current time plus AMBUSH_TICKS, read from the same world clock that ambush
				// compares against.
				if (clock != null && clock.hidden && target instanceof class_1309) {
					AMBUSH.put(p.method_5667(),
							p.method_5682().method_30002().method_8510() + AMBUSH_TICKS);
					STRUCK.remove(p.method_5667());
				}
				// The attack itself still ends hiding, even when it armed an ambush.
				reset(p);
			}
			return class_1269.field_5811;
		});
		AttackBlockCallback.EVENT.register((player, world, hand, pos, direction) -> {
			if (!world.method_8608() && player instanceof class_3222 p) reset(p);
			return class_1269.field_5811;
		});
		UseEntityCallback.EVENT.register((player, world, hand, target, hit) -> {
			if (!world.method_8608() && player instanceof class_3222 p) reset(p);
			return class_1269.field_5811;
		});
		UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
			if (!world.method_8608() && player instanceof class_3222 p) reset(p);
			return class_1269.field_5811;
		});
		UseItemCallback.EVENT.register((player, world, hand) -> {
			if (!world.method_8608() && player instanceof class_3222 p) reset(p);
			return class_1271.method_22430(player.method_5998(hand));
		});
		// Never cancels damage; it only resets a player who deals a positive amount.
		ServerLivingEntityEvents.ALLOW_DAMAGE.register((victim, source, amount) -> {
			if (amount > 0F && source.method_5529() instanceof class_3222 p) reset(p);
			return true;
		});
	}

	/**
	 * Every condition must hold each tick, otherwise tick drops the player's clock entirely.
	 */
	private static boolean eligible(class_3222 p) {
		return p != null && !p.method_31481() && HollowHarvestOrigin.active(p)
				&& !HollowHarvestOrigin.borrowing(p) && p.method_24828()
				&& !p.method_5765() && !p.method_5681() && !p.method_5869()
				&& !p.method_6128() && !p.method_6113() && !p.method_6115();
	}

	/**
	 * Counts as motion if velocity exceeds the epsilon, vertical velocity is above 0.08, or either
	 * of the two float fields exceeds 0.0001.
	 */
	private static boolean motion(class_3222 p) {
		return p.method_18798().method_37268() > MOVE_EPSILON_SQ
				|| p.method_18798().field_1351 > 0.08D
				|| Math.abs(p.field_6250) > 0.0001F
				|| Math.abs(p.field_6212) > 0.0001F;
	}

	/**
	 * Rechecks live position against the clock's last and anchor points, so a player who moved
	 * after this tick's sample is not shielded before the next sample clears them.
	 */
	public static boolean blocksMobTarget(class_1309 target) {
		if (!(target instanceof class_3222 p) || !eligible(p) || motion(p)) return false;
		Clock clock = CLOCKS.get(p.method_5667());
		return clock != null && clock.hidden && Objects.equals(clock.dimension, dimension(p))
				&& clock.last != null && p.method_19538().method_1025(clock.last) <= MOVE_EPSILON_SQ
				&& p.method_19538().method_1025(clock.anchor) <= ANCHOR_DRIFT_SQ;
	}

	public static boolean activeplayerForTests(class_3222 p) {return blocksMobTarget(p);}
	public static boolean activePlayerForTests(class_3222 p) {return blocksMobTarget(p);}
	public static int idleTicksForTests(class_3222 p) {
		Clock clock = CLOCKS.get(p.method_5667());
		return clock == null ? 0 : clock.ticks;
	}
	public static int lastClearedForTests() {return lastCleared;}

	/**
	 * Dropping the clock means the next tick starts counting from zero; clients are only told when
	 * a hidden player is revealed.
	 */
	public static void reset(class_3222 p) {
		if (p == null) return;
		Clock old = CLOCKS.remove(p.method_5667());
		if (old != null && old.hidden) broadcast(p.method_5682(), null);
	}

	/**
	 * Consumes the armed entry on the first direct hit by that player, even when the window has
	 * lapsed or the victim is no enemy. Example: armed at 1000 gives until 1010; a hit at 1010
	 * doubles, one at 1011 does not.
	 */
	public static float ambush(class_1309 victim, class_1282 source, float amount) {
		if (AMBUSH.isEmpty() || !(source.method_5529() instanceof class_3222 p)
				|| source.method_5526() != p || !Float.isFinite(amount) || amount <= 0f) return amount;
		Long until = AMBUSH.get(p.method_5667());
		if (until == null) return amount;
		AMBUSH.remove(p.method_5667());
		if (p.method_5682().method_30002().method_8510() > until || !HollowHarvestKit.enemy(p, victim))
			return amount;
		// Remembers the victim so afterHit applies its effects only to this same target.
		STRUCK.put(p.method_5667(), victim.method_5667());
		return amount * 2f;
	}

	/**
	 * Clears the record on the matching hit; fear needs a surviving victim, but the sound plays
	 * either way.
	 */
	public static void afterHit(class_1309 victim, class_1282 source) {
		if (STRUCK.isEmpty() || !(source.method_5529() instanceof class_3222 p)
				|| !victim.method_5667().equals(STRUCK.get(p.method_5667()))) return;
		STRUCK.remove(p.method_5667());
		if (victim.method_5805()) HollowHarvestFear.apply(p, victim, 60, 0);
		HollowHarvestKit.play(p.method_51469(), victim.method_19538(),
				"simplyswords:dark_sword_attack_with_blood_03",
				class_3417.field_15016, 1f, 0.9f);
	}

	private static String dimension(class_3222 p) {
		return p.method_37908().method_27983().method_29177().toString();
	}

	private static void tick(net.minecraft.server.MinecraftServer server) {
		boolean changed = false;
		long tick = server.method_3780();
		// The put returns the previously recorded dimension, so a first sighting (null) or a
		// dimension change triggers a snapshot for that player.
		for (class_3222 p : server.method_3760().method_14571()) {
			if (!Objects.equals(OBSERVER_WORLDS.put(p.method_5667(), dimension(p)),
					dimension(p))) sendSnapshot(p);
			if (!eligible(p)) {
				Clock old = CLOCKS.remove(p.method_5667());
				if (old != null && old.hidden) changed = true;
				continue;
			}
			Clock clock = CLOCKS.computeIfAbsent(p.method_5667(), id -> new Clock());
			boolean was = clock.hidden;
			clock.sample(tick, true, motion(p), dimension(p), p.method_19538());
			// Caps hidden players per world at MAX_SYNC; the count already includes this player,
			// so a 129th is refused. Its ticks stay at 300, so it retries on every later tick.
			if (!was && clock.hidden && activeCount(server, p) > MAX_SYNC)
				clock.hidden = false;
			changed |= was != clock.hidden;
			// Targets are cleared when hiding begins and again every 20 ticks while it lasts.
			if (clock.hidden && (!was || server.method_3780() % 20 == 0))
				clearTargets(p);
		}
		// At most one broadcast per tick, however many players changed.
		if (changed) broadcast(server, null);
	}

	private static int activeCount(net.minecraft.server.MinecraftServer server,
								   class_3222 inWorld) {
		int count = 0;
		for (class_3222 p : server.method_3760().method_14571())
			if (p.method_37908() == inWorld.method_37908() && blocksMobTarget(p)) count++;
		return count;
	}

	/**
	 * True when the mob's brain memory of this kind exists and holds this exact player.
	 */
	private static boolean brainTargets(class_1308 mob, class_3222 p) {
		return mob.method_18868().method_18896(class_4140.field_22355)
				&& mob.method_18868().method_18904(class_4140.field_22355).orElse(null) == p;
	}

	/**
	 * This memory is compared by UUID rather than by player instance.
	 */
	private static boolean brainAngryAt(class_1308 mob, class_3222 p) {
		return mob.method_18868().method_18896(class_4140.field_22333)
				&& p.method_5667().equals(mob.method_18868().method_18904(class_4140.field_22333).orElse(null));
	}

	private static void clearTargets(class_3222 p) {
		java.util.ArrayList<class_1308> mobs = new java.util.ArrayList<>();
		// Collects at most MAX_TARGET_CLEAR living mobs inside the box grown by CLEAR_RADIUS that
		// are also within the radius by distance and are aimed at the player by goal, brain target
		// or anger.
		p.method_51469().method_47575(class_5575.method_31795(class_1308.class), p.method_5829().method_1014(CLEAR_RADIUS),
				mob -> mob.method_5805() && mob.method_5858(p) <= CLEAR_RADIUS * CLEAR_RADIUS
						&& (mob.method_5968() == p || brainTargets(mob, p) || brainAngryAt(mob, p)),
				mobs, MAX_TARGET_CLEAR);
		// Reset per call, so it reports only the most recent clearing.
		lastCleared = 0;
		for (class_1308 mob : mobs) {
			// Captured before the target is cleared below, so navigation is still stopped for mobs
			// that were chasing.
			boolean pursuing = mob.method_5968() == p || brainTargets(mob, p);
			if (mob.method_5968() == p) mob.method_5980(null);
			if (brainTargets(mob, p)) mob.method_18868().method_18875(class_4140.field_22355);
			if (brainAngryAt(mob, p)) mob.method_18868().method_18875(class_4140.field_22333);
			if (pursuing) mob.method_5942().method_6340();
			lastCleared++;
		}
	}

	public record Visible(int entityId, UUID uuid) {}

	/**
	 * Lists hidden players in the observer's world, stopping at MAX_SYNC entries, and returns an
	 * unmodifiable copy.
	 */
	private static List<Visible> visible(class_3222 observer) {
		ArrayList<Visible> result = new ArrayList<>();
		for (class_3222 p : observer.method_5682().method_3760().method_14571()) {
			if (p.method_37908() != observer.method_37908() || !blocksMobTarget(p)) continue;
			if (result.size() == MAX_SYNC) break;
			result.add(new Visible(p.method_5628(), p.method_5667()));
		}
		return List.copyOf(result);
	}

	public static List<Integer> snapshotForTests(class_3222 observer) {
		return visible(observer).stream().map(Visible::entityId).toList();
	}

	public static List<Visible> identitiesForTests(class_3222 observer) {
		return visible(observer);
	}

	private static void sendSnapshot(class_3222 observer) {
		// Clients without the channel get nothing.
		if (!ServerPlayNetworking.canSend(observer, STATE)) return;
		List<Visible> entries = visible(observer);
		class_2540 packet = PacketByteBufs.create();
		// Layout is the entry count followed by an id and UUID pair for each entry, in list order.
		packet.method_10804(entries.size());
		for (Visible entry : entries) {
			packet.method_10804(entry.entityId());
			packet.method_10797(entry.uuid());
		}
		ServerPlayNetworking.send(observer, STATE, packet);
	}

	private static void broadcast(net.minecraft.server.MinecraftServer server,
								  class_3222 omit) {
		// A null server is ignored, which covers reset on a player with no server.
		if (server == null) return;
		for (class_3222 observer : server.method_3760().method_14571()) {
			if (observer != omit) sendSnapshot(observer);
		}
	}

	public static void tickForTests(net.minecraft.server.MinecraftServer server) {
		tick(server);
	}
}
