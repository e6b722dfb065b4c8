/*
 * Gives eligible vampire-origin players a short guard, started when they hit something or are hit
 * while holding a sword in the offhand. Started guards live in ACTIVE and cooldown end times in
 * READY, both static and keyed by player UUID. On each server tick, a running guard damages nearby
 * prey once every 20 ticks. It ends when it expires, when the player changes dimension, or when
 * the player loses eligibility. The busy flag is set during the guard's own damage so landed does
 * not react to it.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_1743;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1829;
import net.minecraft.class_1835;
import net.minecraft.class_3222;
import net.minecraft.class_5575;
import net.minecraft.server.MinecraftServer;

/** Short melee blood guard for vampire-origin players holding a sword in the offhand. */
public final class VampireBloodguard implements ModInitializer {
	/**
	 * Both are in ticks of overworld time. The cooldown counts from the start, so it includes the
	 * 100 active ticks.
	 */
	public static final int DURATION = 100, COOLDOWN = 400;

	/**
	 * dimension is the world id the guard started in, until is its end tick, pulse is the next
	 * damage tick, and form is the item shown by the visual.
	 */
	private record Guard(String dimension, long until, long pulse, class_1799 form) {}

	private static final Map<UUID, Guard> ACTIVE = new HashMap<>();
	private static final Map<UUID, Long> READY = new HashMap<>();
	private static boolean busy, initialized;

	@Override
	public void onInitialize() {
		// Makes a second call do nothing, so the handlers are never registered twice.
		if (initialized) return;
		initialized = true;
		VampireMenuPanels.init();
		ServerTickEvents.END_SERVER_TICK.register(VampireBloodguard::tick);
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
			ACTIVE.remove(handler.field_14140.method_5667()));
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			ACTIVE.clear();
			READY.clear();
		});
	}

	public static boolean eligible(class_3222 player) {
		if (player.method_5682() == null || !player.method_5805() || player.method_7325()
			|| WolfForms.active(player) || Capacity.originDisabled(player)) return false;
		CharacterStore.Character c = CharacterStore.get(player.method_5682()).player(player.method_5667());
		return c.confirmed && !c.paused && c.origin.equals("basic_origins:vampire");
	}

	/** Whether a hunting mode or attack is running, which blocks the guard. */
	public static boolean hunting(class_3222 player) {
		return LichArts.score(player.method_7327(), player, "bso.mode") > 0
			|| LichArts.score(player.method_7327(), player, "bso.attack") > 0;
	}

	private static boolean prey(class_3222 player, class_1309 target) {
		// A target must be in the same world, pass CombatArts' victim check, carry none of the
		// four protection tags, and have a clear path from the player's eyes to the centre of its
		// box.
		return target.method_37908() == player.method_37908() && CombatArts.eligibleVictim(player, target, false)
			&& Collections.disjoint(target.method_5752(), Set.of("fr.pet", "vb.bound", "li.mount", "grimwake_protected"))
			&& CombatArts.clearPath(player.method_51469(), player, player.method_33571(),
			target.method_5829().method_1005());
	}

	private static boolean weapon(class_1799 stack) {
		return stack.method_7909() instanceof class_1829 || stack.method_7909() instanceof class_1743
			|| stack.method_7909() instanceof class_1835;
	}

	private static boolean offhandSword(class_3222 player) {
		return player.method_6079().method_7909() instanceof class_1829;
	}

	private static class_1799 form(class_3222 player) {
		// Prefers an offhand weapon, then a main-hand one, then a fixed default item. Only the
		// item and an integer CustomModelData (type 3) are copied, so other tags are dropped.
		class_1799 held = weapon(player.method_6079()) ? player.method_6079()
			: weapon(player.method_6047()) ? player.method_6047() : new class_1799(class_1802.field_22022);
		class_1799 result = new class_1799(held.method_7909());
		if (held.method_7985() && held.method_7969().method_10573("CustomModelData", 3))
			result.method_7948().method_10569("CustomModelData", held.method_7969().method_10550("CustomModelData"));
		return result;
	}

	public static boolean start(class_3222 player, class_1309 opponent) {
		// A guard starts only within 24 blocks (squared 576), when the player has no guard
		// running, and while fewer than 64 guards run server-wide.
		if (!eligible(player) || !offhandSword(player) || hunting(player) || !prey(player, opponent)
			|| player.method_5858(opponent) > 24.0D * 24.0D
			|| ACTIVE.containsKey(player.method_5667()) || ACTIVE.size() >= 64) return false;
		long now = player.method_5682().method_30002().method_8510();
		if (now < READY.getOrDefault(player.method_5667(), 0L)) return false;
		// Players already in READY can always start again after their cooldown. New players are
		// refused once 4096 entries exist.
		if (!READY.containsKey(player.method_5667()) && READY.size() >= 4096) return false;
		Guard guard = new Guard(player.method_37908().method_27983().method_29177().toString(),
			now + DURATION, now, form(player));
		ACTIVE.put(player.method_5667(), guard);
		READY.put(player.method_5667(), now + COOLDOWN);
		DarknessAid.visual(player, player, guard.form(), 4, player.method_51469().method_8510(), DURATION);
		return true;
	}

	public static void landed(class_1309 target, class_1282 source) {
		if (busy || target.method_37908().method_8608()
			|| !(source.method_5529() instanceof class_1309 attacker)) return;
		// Works both ways: an attacking player guards against its target unless another strike is
		// in progress, and a hit player guards against whoever hit it.
		if (!CombatArts.striking && !LichArts.striking && attacker instanceof class_3222 player) start(player, target);
		if (target instanceof class_3222 targetPlayer && attacker != target) start(targetPlayer, attacker);
	}

	private static void tick(MinecraftServer server) {
		long now = server.method_30002().method_8510();
		// Cooldown entries are dropped only after they expire and the player is offline, so online
		// players keep theirs.
		READY.entrySet().removeIf(entry -> entry.getValue() <= now
			&& server.method_3760().method_14602(entry.getKey()) == null);
		Iterator<Map.Entry<UUID, Guard>> it = ACTIVE.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, Guard> entry = it.next();
			class_3222 player = server.method_3760().method_14602(entry.getKey());
			Guard guard = entry.getValue();
			if (player == null) {
				it.remove();
				continue;
			}
			// Ending the guard also sends an empty-item visual lasting 1 tick, which replaces the
			// guard's visual.
			if (!eligible(player) || !offhandSword(player) || hunting(player)
				|| now >= guard.until()
				|| !player.method_37908().method_27983().method_29177().toString().equals(guard.dimension())) {
				it.remove();
				DarknessAid.visual(player, player, class_1799.field_8037, 0,
					player.method_51469().method_8510(), 1);
				continue;
			}
			if (now < guard.pulse()) continue;
			// Pulses every 20 ticks from the start: a guard begun at 1000 pulses at 1000, 1020,
			// 1040, 1060 and 1080, five times, before 1100 ends it.
			entry.setValue(new Guard(guard.dimension(), guard.until(), now + 20, guard.form()));
			ArrayList<class_1309> victims = new ArrayList<>();
			// The box is widened by 2 and then cut to squared distance 4, a radius of 2 blocks,
			// with at most 16 victims per pulse.
			player.method_51469().method_47575(class_5575.method_31795(class_1309.class),
				player.method_5829().method_1014(2.0D),
				target -> player.method_5858(target) <= 4.0D && prey(player, target), victims, 16);
			// While busy is set, landed ignores these hits, so guard damage cannot start new
			// guards. The finally block clears busy even if damage throws.
			busy = true;
			try {
				for (class_1309 victim : victims) {
					victim.method_5643(player.method_48923().method_48802(player), 2.0F);
				}
			} finally {
				busy = false;
			}
		}
	}

	public static boolean activeForTests(class_3222 player) { return ACTIVE.containsKey(player.method_5667()); }
}
