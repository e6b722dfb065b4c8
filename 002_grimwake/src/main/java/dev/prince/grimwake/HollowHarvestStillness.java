package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_4140;
import net.minecraft.server.MinecraftServer;

/**
 * Tracks per-player stillness clocks, forced hides and ambush windows, and sends each player the
 * list of hidden players in its world.
 */
public final class HollowHarvestStillness {
	private HollowHarvestStillness() {
	}

	public static final net.minecraft.class_2960 STATE = new net.minecraft.class_2960("grimwake_reborn", "hollow_stillness");
	public static final int IDLE_TICKS = 300;
	public static final int MAX_SYNC = 128;
	public static final int MAX_TARGET_CLEAR = 64;
	public static final double MOVE_EPSILON_SQ = 1.0e-6D;
	public static final double ANCHOR_DRIFT_SQ = 0.0025D;
	public static final double CLEAR_RADIUS = 48.0D;

	private static final Map<java.util.UUID, Clock> CLOCKS = new HashMap<>();
	private static final Map<java.util.UUID, String> OBSERVER_WORLDS = new HashMap<>();
	/** Attacker to the last game tick at which a strike out of stillness still counts as an ambush. */
	private static final Map<java.util.UUID, Long> AMBUSH = new HashMap<>();
	/** Attacker to the victim the ambush actually landed on. */
	private static final Map<java.util.UUID, java.util.UUID> STRUCK = new HashMap<>();
	public static final int AMBUSH_TICKS = 10;

	/** Forced while controlling a host. */
	public static final int BY_CONTROL = 1;
	/** Forced by sneaking; released by letting go of the crouch or by acting. */
	public static final int BY_SNEAK = 2;
	/** Who is forced hidden, and how. */
	private static final Map<java.util.UUID, Integer> FORCED = new HashMap<>();
	/** Forced by sneaking and then broken by an action. The cloak does not return until the crouch
	 *  is let go and taken again. */
	private static final Set<java.util.UUID> BROKEN = new HashSet<>();
	/** A broken sneak cloak has to ride the same broadcast a clock change would. */
	private static boolean pendingBroadcast;

	private static boolean initialized;
	private static int lastCleared;

	public static final class Clock {
		private class_243 last;
		private class_243 anchor;
		private String dimension;
		private long lastTick = Long.MIN_VALUE;
		private int ticks;
		private boolean hidden;

		public int ticks() {
			return ticks;
		}

		public boolean hidden() {
			return hidden;
		}

		public boolean sample(long tick, boolean eligible, boolean motion, String world, class_243 position) {
			// A repeated or earlier tick is ignored and reports no change.
			if (tick <= lastTick) return false;
			boolean before = hidden;
			// The first sample adds nothing, and a gap is capped at 2. For example, samples at
			// tick 100 and then 105 add only 2.
			int elapsed = lastTick == Long.MIN_VALUE ? 0 : (int) Math.min(2, Math.max(0, tick - lastTick));
			lastTick = tick;
			// A player counts as moved on the first sample, after a world change, after moving
			// more than 0.001 blocks since the last sample, or after drifting more than 0.05
			// blocks from the anchor. The anchor catches slow creeping that stays under the
			// per-sample limit.
			boolean moved = last == null
				|| !Objects.equals(dimension, world)
				|| position.method_1025(last) > MOVE_EPSILON_SQ
				|| anchor == null || position.method_1025(anchor) > ANCHOR_DRIFT_SQ;
			if (!eligible || motion || moved) {
				ticks = 0;
				hidden = false;
				anchor = position;
			} else {
				// With one sample per tick, hiding takes 300 consecutive still ticks. The count
				// never goes past IDLE_TICKS.
				ticks = Math.min(IDLE_TICKS, ticks + elapsed);
				hidden = ticks >= IDLE_TICKS;
			}
			last = position;
			dimension = world;
			// Reports only a flip of the hidden flag, not a change in the count.
			return before != hidden;
		}
	}

	public static void initialize() {
		// A second call would register every handler twice.
		if (initialized) return;
		initialized = true;

		ServerTickEvents.END_SERVER_TICK.register(HollowHarvestStillness::tick);
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> sendSnapshot(handler.field_14140));
		// All per-player state is dropped. The leaving player is skipped in the rebroadcast
		// because its connection is closing.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			CLOCKS.remove(handler.field_14140.method_5667());
			OBSERVER_WORLDS.remove(handler.field_14140.method_5667());
			AMBUSH.remove(handler.field_14140.method_5667());
			STRUCK.remove(handler.field_14140.method_5667());
			FORCED.remove(handler.field_14140.method_5667());
			BROKEN.remove(handler.field_14140.method_5667());
			broadcast(server, handler.field_14140);
		});
		ServerPlayerEvents.AFTER_RESPAWN.register((old, player, alive) -> reset(player));
		// A new observer of a player gets a full snapshot at once.
		net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents.START_TRACKING.register((entity, observer) -> {
			if (entity instanceof class_3222) sendSnapshot(observer);
		});
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			CLOCKS.clear();
			OBSERVER_WORLDS.clear();
			AMBUSH.clear();
			STRUCK.clear();
			FORCED.clear();
			BROKEN.clear();
			pendingBroadcast = false;
		});

		// Activity: any attack or use resets the stillness clock and breaks a sneak cloak.
		AttackEntityCallback.EVENT.register((player, world, hand, target, hit) -> {
			if (!world.method_8608() && player instanceof class_3222 p) {
				Clock clock = CLOCKS.get(p.method_5667());
				// Attacking a living entity while hidden by stillness or by sneaking opens the
				// ambush window for the hit that follows.
				if ((clock != null && clock.hidden || FORCED.getOrDefault(p.method_5667(), 0) == BY_SNEAK)
					&& target instanceof class_1309) {
					// ambush() reads the time from the same world, so both sides compare one
					// clock.
					AMBUSH.put(p.method_5667(), p.method_5682().method_30002().method_8510() + AMBUSH_TICKS);
					// A new window drops any earlier victim, so an old follow-up cannot fire.
					STRUCK.remove(p.method_5667());
				}
				reset(p);
				breakSneak(p);
			}
			return class_1269.field_5811;
		});
		AttackBlockCallback.EVENT.register((player, world, hand, pos, direction) -> {
			if (!world.method_8608() && player instanceof class_3222 p) {
				reset(p);
				breakSneak(p);
			}
			return class_1269.field_5811;
		});
		UseEntityCallback.EVENT.register((player, world, hand, target, hit) -> {
			if (!world.method_8608() && player instanceof class_3222 p) {
				reset(p);
				breakSneak(p);
			}
			return class_1269.field_5811;
		});
		UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
			if (!world.method_8608() && player instanceof class_3222 p) {
				reset(p);
				breakSneak(p);
			}
			return class_1269.field_5811;
		});
		UseItemCallback.EVENT.register((player, world, hand) -> {
			if (!world.method_8608() && player instanceof class_3222 p) {
				reset(p);
				breakSneak(p);
			}
			return class_1271.method_22430(player.method_5998(hand));
		});

		// Only positive damage caused by a player counts as an action. Damage is never cancelled
		// here.
		ServerLivingEntityEvents.ALLOW_DAMAGE.register((victim, source, amount) -> {
			if (amount > 0) {
				class_1297 attacker = source.method_5529();
				if (attacker instanceof class_3222 p) {
					reset(p);
					breakSneak(p);
				}
			}
			return true;
		});
	}

	private static boolean eligible(class_3222 p) {
		return p != null && !p.method_31481() && HollowHarvestOrigin.active(p) && !HollowHarvestOrigin.borrowing(p)
			&& p.method_24828() && !p.method_5765() && !p.method_5681() && !p.method_5869()
			&& !p.method_6128() && !p.method_6113() && !p.method_6115();
	}

	/**
	 * Velocity or movement input: any horizontal speed, an upward speed above 0.08, or forward or
	 * sideways input counts as motion.
	 */
	private static boolean motion(class_3222 p) {
		// Speed thresholds are squared. 1.0e-6 corresponds to 0.001 blocks per tick.
		return p.method_18798().method_37268() > MOVE_EPSILON_SQ || p.method_18798().field_1351 > 0.08D
			|| Math.abs(p.field_6250) > 1.0e-4F || Math.abs(p.field_6212) > 1.0e-4F;
	}

	/**
	 * Whether mobs may not target this player: either they are forced hidden, or they are eligible,
	 * not moving, their clock says hidden, and they have not left the clock's last position or anchor.
	 */
	public static boolean blocksMobTarget(class_1309 target) {
		// A forced hide blocks targeting whatever the player's eligibility or motion.
		if (target instanceof class_3222 forced && !FORCED.isEmpty() && FORCED.containsKey(forced.method_5667())) return true;
		if (!(target instanceof class_3222 p) || !eligible(p) || motion(p)) return false;
		Clock clock = CLOCKS.get(p.method_5667());
		// Position is checked again because the clock was last sampled at the end of a tick. A
		// player who moved since then is not hidden before the next sample.
		return clock != null && clock.hidden && Objects.equals(clock.dimension, dimension(p))
			&& clock.last != null && p.method_19538().method_1025(clock.last) <= MOVE_EPSILON_SQ
			&& p.method_19538().method_1025(clock.anchor) <= ANCHOR_DRIFT_SQ;
	}

	public static boolean activeplayerForTests(class_3222 p) {
		return blocksMobTarget(p);
	}

	public static boolean activePlayerForTests(class_3222 p) {
		return blocksMobTarget(p);
	}

	public static int idleTicksForTests(class_3222 p) {
		Clock clock = CLOCKS.get(p.method_5667());
		return clock == null ? 0 : clock.ticks;
	}

	public static int lastClearedForTests() {
		return lastCleared;
	}

	public static void reset(class_3222 p) {
		if (p == null) return;
		Clock old = CLOCKS.remove(p.method_5667());
		// Clients are told only if the removed clock was hidden, since only then does their list
		// change.
		if (old != null && old.hidden) broadcast(p.method_5682(), null);
	}

	/**
	 * Doubles a direct melee hit from a player whose ambush window is still open and whose victim is
	 * an enemy. The window is spent by the first such hit either way.
	 */
	public static float ambush(class_1309 victim, class_1282 source, float amount) {
		// The source's two entities must be the same player. Non-finite or non-positive amounts
		// pass unchanged and leave the window open.
		if (AMBUSH.isEmpty() || !(source.method_5529() instanceof class_3222 p)
			|| source.method_5526() != p || !Float.isFinite(amount) || amount <= 0) return amount;
		Long until = AMBUSH.get(p.method_5667());
		if (until == null) return amount;
		// The window is removed before the checks, so a late or non-enemy hit also spends it.
		AMBUSH.remove(p.method_5667());
		if (p.method_5682().method_30002().method_8510() <= until
			&& HollowHarvestKit.enemy(p, victim)) {
			STRUCK.put(p.method_5667(), victim.method_5667());
			// For example, a 6.0 hit becomes 12.0.
			return amount * 2.0F;
		}
		return amount;
	}

	/**
	 * Follow-up for the hit the ambush actually landed on: frightens the victim if it is still alive
	 * and plays the strike sound at its position.
	 */
	public static void afterHit(class_1309 victim, class_1282 source) {
		if (STRUCK.isEmpty() || !(source.method_5529() instanceof class_3222 p)) return;
		// A hit on any other victim leaves the entry in place.
		if (!victim.method_5667().equals(STRUCK.get(p.method_5667()))) return;
		STRUCK.remove(p.method_5667());
		if (victim.method_5805()) HollowHarvestFear.apply(p, victim, 60, 0);
		HollowHarvestKit.play(p.method_51469(), victim.method_19538(),
			"simplyswords:dark_sword_attack_with_blood_03", class_3417.field_15016, 1.0F, 0.9F);
	}

	private static String dimension(class_3222 p) {
		return p.method_37908().method_27983().method_29177().toString();
	}

	private static void tick(MinecraftServer server) {
		boolean changed = false;
		long tick = server.method_3780();
		for (class_3222 p : server.method_3760().method_14571()) {
			// The list is per world, so a player entering a new world, or seen for the first time,
			// gets a fresh snapshot.
			if (!Objects.equals(OBSERVER_WORLDS.put(p.method_5667(), dimension(p)), dimension(p))) sendSnapshot(p);
			// Runs before the eligibility check, so forced hiding holds for ineligible players
			// too.
			changed |= updateForced(p, tick);
			if (!eligible(p)) {
				Clock old = CLOCKS.remove(p.method_5667());
				if (old != null && old.hidden) {
					changed = true;
				}
				continue;
			}
			Clock clock = CLOCKS.computeIfAbsent(p.method_5667(), id -> new Clock());
			boolean was = clock.hidden;
			clock.sample(tick, true, motion(p), dimension(p), p.method_19538());
			// A newly hidden player is refused once more than MAX_SYNC players in this world
			// would be hidden, so the synced list never has to drop anyone.
			if (!was && clock.hidden && activeCount(server, p) > MAX_SYNC) clock.hidden = false;
			changed |= was != clock.hidden;
			// Clear mob targets when the player becomes hidden, then every 20 ticks while hidden.
			if (clock.hidden && (!was || server.method_3780() % 20 == 0)) {
				clearTargets(p);
			}
		}
		// Cloaks broken during the tick are folded into the single broadcast below.
		if (pendingBroadcast) {
			pendingBroadcast = false;
			changed = true;
		}
		if (changed) broadcast(server, null);
	}

	/**
	 * Updates how this player is forced hidden, if at all. Returns whether that changed.
	 */
	private static boolean updateForced(class_3222 p, long tick) {
		java.util.UUID id = p.method_5667();
		int now = 0;
		// Once the crouch is let go, the sneak cloak may return on the next crouch.
		if (!p.method_5715()) BROKEN.remove(id);
		if (HollowHarvestOrigin.active(p)) {
			// Controlling a host takes precedence over sneaking.
			if (HollowHarvestPossession.controllingHost(p)) now = BY_CONTROL;
			else if (HollowHarvestPossession.sneaking(p) && !BROKEN.contains(id)) now = BY_SNEAK;
		}
		int was = FORCED.getOrDefault(id, 0);
		if (now == was) {
			// While the hold lasts, clear mob targets again every 20 ticks.
			if (now != 0 && tick % 20 == 0) clearTargets(p);
			return false;
		}
		if (now == 0) FORCED.remove(id);
		else FORCED.put(id, now);
		if (now != 0) clearTargets(p);
		return true;
	}

	/**
	 * Any action breaks a sneak cloak until the crouch is released and taken again.
	 */
	private static void breakSneak(class_3222 p) {
		java.util.UUID id = p.method_5667();
		if (FORCED.getOrDefault(id, 0) == BY_SNEAK) {
			FORCED.remove(id);
			BROKEN.add(id);
			// The broadcast is deferred to the next tick, so several breaks cost one broadcast.
			pendingBroadcast = true;
		}
	}

	public static int forcedBy(class_3222 p) {
		return p == null ? 0 : FORCED.getOrDefault(p.method_5667(), 0);
	}

	private static int activeCount(MinecraftServer server, class_3222 inWorld) {
		int count = 0;
		for (class_3222 p : server.method_3760().method_14571()) {
			if (p.method_37908() == inWorld.method_37908() && blocksMobTarget(p)) count++;
		}
		return count;
	}

	private static boolean brainTargets(class_1308 mob, class_3222 p) {
		return mob.method_18868().method_18896(class_4140.field_22355)
			&& mob.method_18868().method_18904(class_4140.field_22355).orElse(null) == p;
	}

	private static boolean brainAngryAt(class_1308 mob, class_3222 p) {
		return mob.method_18868().method_18896(class_4140.field_22333)
			&& p.method_5667().equals(mob.method_18868().method_18904(class_4140.field_22333).orElse(null));
	}

	private static void clearTargets(class_3222 p) {
		ArrayList<class_1308> mobs = new ArrayList<>();
		// At most 64 mobs are collected. The box is grown by 48, and distance is then checked
		// against 48 squared, which is 2304, to leave out the corners.
		p.method_51469().method_47575(net.minecraft.class_5575.method_31795(class_1308.class),
			p.method_5829().method_1014(CLEAR_RADIUS),
			candidate -> candidate.method_5805() && candidate.method_5858(p) <= CLEAR_RADIUS * CLEAR_RADIUS
				&& (candidate.method_5968() == p || brainTargets(candidate, p) || brainAngryAt(candidate, p)),
			mobs, MAX_TARGET_CLEAR);
		// Counts the mobs handled in the latest call only.
		lastCleared = 0;
		for (class_1308 mob : mobs) {
			// Computed before clearing removes the evidence. Navigation stops only for mobs that
			// were pursuing, not for those merely angry.
			boolean pursuing = mob.method_5968() == p || brainTargets(mob, p);
			if (mob.method_5968() == p) mob.method_5980(null);
			if (brainTargets(mob, p)) mob.method_18868().method_18875(class_4140.field_22355);
			if (brainAngryAt(mob, p)) mob.method_18868().method_18875(class_4140.field_22333);
			if (pursuing) mob.method_5942().method_6340();
			lastCleared++;
		}
	}

	public record Visible(int entityId, java.util.UUID uuid) { }

	private static List<Visible> visible(class_3222 observer) {
		ArrayList<Visible> result = new ArrayList<>();
		for (class_3222 p : observer.method_5682().method_3760().method_14571()) {
			if (p.method_37908() != observer.method_37908() || !blocksMobTarget(p)) continue;
			// Caps the list at MAX_SYNC. The refusal in tick keeps the hidden count from exceeding
			// it.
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
		// Players without this channel get nothing.
		if (!ServerPlayNetworking.canSend(observer, STATE)) return;
		List<Visible> entries = visible(observer);
		net.minecraft.class_2540 packet = PacketByteBufs.create();
		// The layout is a count, then for each entry its entity id and UUID.
		packet.method_10804(entries.size());
		for (Visible entry : entries) {
			packet.method_10804(entry.entityId());
			packet.method_10797(entry.uuid());
		}
		ServerPlayNetworking.send(observer, STATE, packet);
	}

	/**
	 * With a null omit, every player is sent a snapshot.
	 */
	private static void broadcast(MinecraftServer server, class_3222 omit) {
		if (server == null) return;
		for (class_3222 observer : server.method_3760().method_14571()) {
			if (observer != omit) sendSnapshot(observer);
		}
	}

	public static void tickForTests(MinecraftServer server) {
		tick(server);
	}
}
