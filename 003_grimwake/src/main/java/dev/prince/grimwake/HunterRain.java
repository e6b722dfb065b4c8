/*
 * Runs a Hunter's arrow-rain ability on the server. A command locks a hostile target, and the
 * server tick then fires up to three timed waves at that target and at hostile creatures within
 * four blocks of it. A cast checks eligibility, aim, cooldown and load caps, then records one Rain
 * per shooter in ACTIVE. Each due wave becomes Hit entries in HITS plus a visual packet to nearby
 * players, and each Hit deals its damage once its flight time passes. Shooter and target are
 * checked again at every step, and disconnect or server stop clears the shared static maps.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1282;
import net.minecraft.class_1306;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5575;
import net.minecraft.server.MinecraftServer;

public final class HunterRain implements ModInitializer {
	public static final class_2960 VISUAL = new class_2960("grimwake_reborn", "hunter_rain");
	/**
	 * Times are in ticks. COOLDOWN 300 is the 15 seconds quoted to the player. Waves fire WAVE_GAP
	 * apart and land FLIGHT ticks later, or FINAL_FLIGHT on the last wave, so a first wave fired
	 * at tick t lands at t+12, then t+32 and t+56.
	 */
	public static final int COOLDOWN = 300, FINAL_WAVE = 2, WAVE_GAP = 20, FLIGHT = 12, FINAL_FLIGHT = 16;
	/**
	 * Damage multipliers indexed by wave, so a base of 5 gives 4, 5 and 6.
	 */
	public static final float[] WAVE_SHARE = {0.8F, 1F, 1.2F};
	public static final int[] PREY_COMETS = {6, 9, 1}, SIDE_COMETS = {2, 3, 1};
	public static final int PACKET = 2;
	public static final double RADIUS = 4;
	/**
	 * The at field is the tick the next wave is due. The damage is the base value fixed at cast
	 * time, and WAVE_SHARE scales it per wave.
	 */
	private record Rain(UUID anchor, String dimension, long at, int wave, float damage) {}
	private record Hit(UUID owner, UUID target, String dimension, long at, float damage, class_243 from, int wave) {}
	/**
	 * Keyed by shooter UUID, so each player has at most one rain in flight.
	 */
	private static final Map<UUID, Rain> ACTIVE = new HashMap<>();
	/**
	 * Holds a target chosen by menu_target, used once by menu_cast.
	 */
	private static final Map<UUID, UUID> MENU_TARGETS = new HashMap<>();
	private static final List<Hit> HITS = new ArrayList<>();

	@Override public void onInitialize() {
		CommandRegistrationCallback.EVENT.register((dispatcher, access, environment) -> {
			dispatcher.register(class_2170.method_9247("grimwake_hunter_rain").executes(ctx -> {
				var player = ((class_2168) ctx.getSource()).method_44023(); if (player == null) return 0;
				var result = cast(player); player.method_7353(class_2561.method_43470(result), true);
				// Succeeds only when the cast produced its lock message, so refusals return 0.
				return result.startsWith("Arrow rain locked") ? 1 : 0;
			}).then(class_2170.method_9247("menu_target").executes(ctx -> {
				var player = ((class_2168) ctx.getSource()).method_44023(); if (player == null) return 0;
				// Any earlier pick is dropped first, so a failed aim leaves nothing stale for
				// menu_cast to use.
				var target = eligible(player) ? aimed(player) : null; MENU_TARGETS.remove(player.method_5667());
				if (target != null) MENU_TARGETS.put(player.method_5667(), target.method_5667());
				return target == null ? 0 : 1;
			})).then(class_2170.method_9247("menu_cast").executes(ctx -> {
				var player = ((class_2168) ctx.getSource()).method_44023(); if (player == null) return 0;
				// Removing the entry makes the stored pick single-use. If it no longer resolves to
				// a living entity in this world, the player's current aim is used, and start still
				// checks whichever target results.
				var id = MENU_TARGETS.remove(player.method_5667());
				var entity = id == null ? null : player.method_51469().method_14190(id);
				var result = start(player, entity instanceof class_1309 living ? living : aimed(player));
				player.method_7353(class_2561.method_43470(result), false);
				return result.startsWith("Arrow rain locked") ? 1 : 0;
			})));
		});
		HunterFlare.init();
		ServerTickEvents.END_SERVER_TICK.register(HunterRain::tick);
		// Drops the leaving player's rain, menu pick and pending hits.
		ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> clear(h.field_14140.method_5667()));
		// These maps are static and would otherwise carry entries into the next server started in
		// the same process.
		ServerLifecycleEvents.SERVER_STOPPED.register(s -> { ACTIVE.clear(); HITS.clear(); MENU_TARGETS.clear(); });
	}

	public static boolean eligible(class_3222 player) {
		if (!player.method_5805() || player.method_7325() || WolfForms.active(player)
			|| Capacity.originDisabled(player)) return false;
		var ch = CharacterStore.get(player.method_5682()).player(player.method_5667());
		// Requires a confirmed, unpaused character whose origin is exactly "hunter:hunter".
		return ch.confirmed && !ch.paused && ch.origin.equals("hunter:hunter");
	}
	private static boolean hostile(class_3222 player, class_1309 target) {
		// A target counts only in the player's own world, when CombatArts allows it, when it
		// carries none of the four excluded tags, and when it is a class_1588, a class_1657, or a
		// class_1308 whose method_5968 is this player.
		return target.method_37908() == player.method_37908() && CombatArts.eligibleVictim(player, target, false)
			&& Collections.disjoint(target.method_5752(), Set.of("fr.pet", "vb.bound", "li.mount", "grimwake_protected"))
			&& (target instanceof class_1588 || target instanceof class_1657
				|| target instanceof class_1308 mob && mob.method_5968() == player);
	}

	/**
	 * Returns the nearest qualifying entity along a 32-block ray from the eyes, or null.
	 * Candidates come from the player's box swept along the look vector, capped at 64.
	 */
	public static class_1309 aimed(class_3222 player) {
		var start = player.method_33571(); var end = start.method_1019(player.method_5828(1F).method_1021(32));
		var found = new ArrayList<class_1309>();
		player.method_51469().method_47575(class_5575.method_31795(class_1309.class),
			player.method_5829().method_18804(player.method_5828(1F).method_1021(32)).method_1014(1),
			candidate -> hostile(player, candidate), found, 64);
		class_1309 best = null; double distance = Double.MAX_VALUE;
		for (var candidate : found) {
			// Boxes are grown by 0.3 so the ray need not pass exactly through the entity. The hit
			// point must also have a clear path.
			var hit = candidate.method_5829().method_1014(0.3).method_992(start, end);
			if (hit.isPresent() && CombatArts.clearPath(player.method_51469(), player, start, hit.get())) {
				var measured = start.method_1025(hit.get());
				if (measured < distance) { distance = measured; best = candidate; }
			}
		}
		return best;
	}
	public static String cast(class_3222 player) { return start(player, aimed(player)); }
	public static String start(class_3222 player, class_1309 aimed) {
		if (!eligible(player)) return "Arrow rain requires an active Hunter.";
		// Aim is checked again even for a stored menu target: hostility, squared distance against
		// 32*32, and a clear line to the target's box centre.
		if (aimed == null || !hostile(player, aimed) || player.method_5858(aimed) > 32 * 32
			|| !CombatArts.clearPath(player.method_51469(), player, player.method_33571(), aimed.method_5829().method_1005()))
			return "Aim at hostile prey or a valid PvP target within 32 blocks.";
		var now = player.method_5682().method_30002().method_8510();
		var world = CharacterStore.get(player.method_5682());
		var origin = world.player(player.method_5667());
		// Remaining ticks are rounded up to whole seconds, so 21 ticks left shows (21+19)/20 = 2s.
		if (origin.rainReadyAt > now) return "Arrow rain cooldown: " + ((origin.rainReadyAt - now + 19) / 20) + "s.";
		// Refuses new casts when global load is high. The tick loop separately stops queueing hits
		// at 288.
		if (ACTIVE.size() >= 64 || HITS.size() > 256) return "Arrow rain is busy; try again shortly.";
		// The cooldown starts at cast, even if the rain is later dropped before any wave.
		origin.rainReadyAt = now + COOLDOWN; world.method_80();
		ACTIVE.put(player.method_5667(), new Rain(aimed.method_5667(), player.method_37908().method_27983().method_29177().toString(),
			now, 0, waveDamage(player)));
		return "Arrow rain locked: " + aimed.method_5477().getString() + ". Two comet waves, then a great comet; 15s cooldown.";
	}
	/**
	 * Gives 3 plus 0.5 per point of field_7520, with negatives counted as zero, so 10 points give
	 * 8.
	 */
	public static float waveDamage(class_3222 player) { return 3F + Math.max(0, player.field_7520) * 0.5F; }
	private static void clear(UUID id) { ACTIVE.remove(id); MENU_TARGETS.remove(id); HITS.removeIf(hit -> hit.owner().equals(id)); }

	/**
	 * Returns the point the visual comets start from: 0.55 ahead of the eyes, 0.22 toward the side
	 * chosen by method_6068, and 0.28 lower.
	 */
	public static class_243 bow(class_3222 shooter) {
		var look = shooter.method_5828(1F); var side = new class_243(-look.field_1350, 0, look.field_1352);
		// Looking straight up or down makes the horizontal perpendicular near zero, so a fixed
		// axis stands in before normalising.
		if (side.method_1027() < 0.0001) side = new class_243(1, 0, 0); side = side.method_1029();
		return shooter.method_33571().method_1019(look.method_1021(0.55))
			.method_1019(side.method_1021(shooter.method_6068() == class_1306.field_6183 ? 0.22 : -0.22)).method_1031(0, -0.28, 0);
	}
	private static void tick(MinecraftServer server) {
		var now = server.method_30002().method_8510();
		var ready = ACTIVE.entrySet().iterator();
		while (ready.hasNext()) {
			var locked = ready.next(); var shooter = server.method_3760().method_14602(locked.getKey()); var rain = locked.getValue();
			// A rain is dropped if its shooter is offline, no longer eligible, or in another
			// dimension than the cast.
			if (shooter == null || !eligible(shooter) || !shooter.method_37908().method_27983().method_29177().toString().equals(rain.dimension())) { ready.remove(); continue; }
			if (now < rain.at()) continue;
			if (!(shooter.method_51469().method_14190(rain.anchor()) instanceof class_1309 anchor) || !hostile(shooter, anchor)
				|| shooter.method_5858(anchor) > 32 * 32 || !CombatArts.clearPath(shooter.method_51469(), shooter,
				shooter.method_33571(), anchor.method_5829().method_1005())) { ready.remove(); continue; }
			// Clamping keeps the index inside the three-entry wave arrays.
			var wave = Math.min(FINAL_WAVE, rain.wave()); var finalWave = wave >= FINAL_WAVE;
			var flight = finalWave ? FINAL_FLIGHT : FLIGHT; var damage = rain.damage() * WAVE_SHARE[wave];
			var center = anchor.method_19538(); var targets = new ArrayList<class_1309>();
			// The box search is cut to a horizontal circle of radius 4 (squared 16 on x and z)
			// around the anchor, with at most 16 entities.
			shooter.method_51469().method_47575(class_5575.method_31795(class_1309.class), anchor.method_5829().method_1014(4),
				candidate -> hostile(shooter, candidate)
					&& (Math.pow(candidate.method_23317() - center.field_1352, 2) + Math.pow(candidate.method_23321() - center.field_1350, 2)) <= 16,
				targets, 16);
			// Moving the anchor to the front ensures it appears exactly once and is treated as the
			// lead even if the search missed it. One seed is drawn per wave.
			targets.remove(anchor); targets.add(0, anchor); var pivot = bow(shooter); var seed = shooter.method_6051().method_43055();
			for (var victim : targets) {
				// Strikes fall from 8 blocks above the victim's centre, or 9 on the final wave.
				var to = victim.method_5829().method_1005(); var from = to.method_1031(0, (finalWave ? 9 : 8), 0);
				// A victim is skipped when the hit cap is reached, when method_22340 is false at
				// the drop point, or when the drop path is blocked.
				if (HITS.size() >= 288 || !shooter.method_51469().method_22340(net.minecraft.class_2338.method_49638(from))
					|| !CombatArts.clearPath(shooter.method_51469(), shooter, from, to)) continue;
				HITS.add(new Hit(shooter.method_5667(), victim.method_5667(), rain.dimension(), now + flight, damage, from, wave));
				// Packet order: type byte, victim id, shooter id plus one, bow point, world time,
				// flight, wave, comet count, lead flag, and then the seed.
				boolean lead = victim == anchor; var payload = PacketByteBufs.create(); payload.writeByte(PACKET);
				payload.method_10804(victim.method_5628()); payload.method_10804(shooter.method_5628() + 1);
				payload.writeDouble(pivot.field_1352); payload.writeDouble(pivot.field_1351); payload.writeDouble(pivot.field_1350);
				payload.writeLong(shooter.method_37908().method_8510()); payload.writeByte(flight); payload.writeByte(wave);
				payload.writeByte(lead ? PREY_COMETS[wave] : SIDE_COMETS[wave]); payload.writeByte(lead ? 1 : 0);
				// Mixes the victim's id into the wave seed so each victim gets its own int seed.
				payload.writeInt((int) (seed ^ (victim.method_5628() * 0x9E3779B9L)));
				try { for (var watcher : shooter.method_51469().method_18456())
					if ((watcher == shooter || watcher.method_5858(victim) < 48 * 48)
						&& ServerPlayNetworking.canSend(watcher, VISUAL)) ServerPlayNetworking.send(watcher, VISUAL, PacketByteBufs.copy(payload)); }
				finally { payload.release(); }
			}
			// Earlier waves reschedule WAVE_GAP later with the next index. The final wave ends the
			// rain.
			if (finalWave) ready.remove(); else locked.setValue(new Rain(rain.anchor(), rain.dimension(), now + WAVE_GAP, wave + 1, rain.damage()));
		}
		var iterator = HITS.iterator();
		while (iterator.hasNext()) {
			// Due hits are removed before validation, so a hit that fails any check is discarded,
			// never retried.
			var hit = iterator.next(); if (now < hit.at()) continue; iterator.remove();
			var shooter = server.method_3760().method_14602(hit.owner()); if (shooter == null || !eligible(shooter)
				|| !shooter.method_37908().method_27983().method_29177().toString().equals(hit.dimension())
				|| !(shooter.method_51469().method_14190(hit.target()) instanceof class_1309 victim) || !hostile(shooter, victim)
				|| shooter.method_5858(victim) > 32 * 32) continue;
			var blocked = victim.method_5829().method_1005();
			if (!CombatArts.clearPath(shooter.method_51469(), shooter, hit.from(), blocked)) continue;
			var type = shooter.method_51469().method_30349().method_30530(net.minecraft.class_7924.field_42534)
				.method_40290(net.minecraft.class_8111.field_42321);
			// The shared flag is restored to its earlier value even if damage throws, so nested
			// strikes keep their state.
			var previous = CombatArts.striking; CombatArts.striking = true;
			boolean struck;
			try { struck = victim.method_5643(new class_1282(type, null, shooter), hit.damage()); }
			finally { CombatArts.striking = previous; }
			// Impact sounds play only for great-comet hits that actually dealt damage.
			if (struck && hit.wave() >= FINAL_WAVE) {
				shooter.method_51469().method_8396(null, victim.method_24515(), class_3417.field_15104, class_3419.field_15248, 1.1F, 0.55F);
				shooter.method_51469().method_8396(null, victim.method_24515(), class_3417.field_15151, class_3419.field_15248, 0.8F, 0.5F);
			}
		}
	}
	/**
	 * Test hooks that expose the pending-hit count and whether a player's rain is still queued.
	 */
	public static int pendingForTests() { return HITS.size(); }
	public static boolean activeForTests(class_3222 player) { return ACTIVE.containsKey(player.method_5667()); }
}
