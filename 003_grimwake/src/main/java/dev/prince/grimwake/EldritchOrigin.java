/*
 * Runs the server side of an origin: it decides who may use it, takes one-byte action packets from
 * clients, carries out the abilities, and advances their effects on every server tick. Two layers
 * of state are shared by all methods. The in-memory maps keyed by player UUID hold sessions, input
 * throttling, live lashes, choirs and blossoms, and marks. The persistent EldritchStore.State
 * holds ichor, cooldowns, scent, frenzy and phase recovery data. Marks left by the lash turn later
 * choir bursts, blossom bites and kills into payoffs, and these build scent toward a frenzy. After
 * each action, and every 20 ticks, a state packet goes to the player and to everyone tracking
 * them.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3486;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_5575;
import net.minecraft.class_5903;
import net.minecraft.class_5904;
import net.minecraft.class_5905;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.joml.Vector3f;

/**
 * All state is static, so the instance created for initialization only registers handlers.
 */
public final class EldritchOrigin implements ModInitializer {
	/**
	 * Must match both the character's stored origin and a Catalog entry for active() to hold.
	 */
	public static final String ID = "grimwake_reborn:eldritch";
	/**
	 * Channel for client actions; each valid packet carries exactly one unsigned byte, from 0 to
	 * 11.
	 */
	public static final class_2960 INPUT = new class_2960("grimwake_reborn", "eldritch_input");
	/**
	 * Channel for the per-player state packet written by send().
	 */
	public static final class_2960 STATE = new class_2960("grimwake_reborn", "eldritch_state");

	// ============================ Veil ============================
	public record Visual(boolean active, boolean phase, boolean swim, int reserve, int blood) {}
	/**
	 * In-memory veil state, created lazily by togglePhase or tick. It copies the player's gravity
	 * and silent flags at construction so leaving the veil or cleanup can restore them.
	 */
	private static final class Session { boolean phase; boolean gravity; boolean silent; Session(class_3222 player) { gravity = player.method_5740(); silent = player.method_5701(); } }
	/**
	 * Lost on restart; recoverPhase rebuilds an entry from the stored phaseWasActive data when the
	 * player joins.
	 */
	private static final Map<UUID, Session> SESSIONS = new HashMap<>();
	/**
	 * Tick before which further input from the player is ignored.
	 */
	private static final Map<UUID, Long> INPUT_AFTER = new HashMap<>();

	// ============================ Arms ============================
	private record Lash(class_5321<class_1937> dimension, class_243 start, class_243 direction, long tick, Set<UUID> hit) {}
	/**
	 * Records where and when a blossom was planted; tick uses the tick value as its age origin.
	 */
	private record Bloom(class_5321<class_1937> dimension, class_243 center, long tick) {}
	private record Choir(class_5321<class_1937> dimension, class_243 center, long tick) {}
	/**
	 * One entry per player, so a new cast replaces an effect that is still running.
	 */
	private static final Map<UUID, Lash> LASHES = new HashMap<>();
	private static final Map<UUID, Bloom> BLOOMS = new HashMap<>();
	private static final Map<UUID, Choir> CHOIRS = new HashMap<>();
	/**
	 * Mod id passed to Grimwake.installed when no test override is set.
	 */
	public static final String JAW_MOD = "saintsdragons";
	public static final String BLOCK_MESSAGE = "Eldritch needs the Saint's Dragons mod on this server. Admins can still use it.";
	/**
	 * Null means the real installed-mod check is used; a non-null value overrides it.
	 */
	private static Boolean providersTest;
	private static Boolean jawTest;

	/** True when the jaw mod is installed, or when a test overrides it. */
	public static boolean jawInstalled() { return jawTest != null ? jawTest : Grimwake.installed(JAW_MOD); }

	/** Without the jaw mod only operators (permission level 2) may use the origin. */
	public static boolean allowedFor(class_3222 player) {
		return jawInstalled() || player.method_5687(2);
	}

	/**
	 * Passing null for either argument restores the real check for that one.
	 */
	public static void setModsForTests(Boolean providers, Boolean jaw) { providersTest = providers; jawTest = jaw; }

	/** Both provider mods must be installed, unless a test overrides it. */
	public static boolean providers() {
		return providersTest != null ? providersTest
			: Grimwake.installed("bosses_of_mass_destruction") && Grimwake.installed("simplyswords");
	}

	/**
	 * Every clause must hold. Nearly every path re-checks it, and tick uses a false result to tear
	 * down a leftover session.
	 */
	public static boolean active(class_3222 player) {
		CharacterStore.Character character = CharacterStore.get(player.method_5682()).player(player.method_5667());
		return providers() && Catalog.origin(ID) != null && ID.equals(character.origin) && character.confirmed
			&& !character.paused && !Capacity.originDisabled(player) && allowedFor(player)
			&& player.method_5805() && !player.method_7325();
	}

	/**
	 * Requiring active() means a stale session left on a player who lost the origin reads as not
	 * phased.
	 */
	public static boolean phase(class_3222 player) {
		Session session = SESSIONS.get(player.method_5667());
		return session != null && session.phase && active(player);
	}

	/** Swimming is a derived state while sprinting, not a toggle. */
	public static boolean swim(class_3222 player) {
		return active(player) && player.method_5624();
	}

	/** The air glide is on while the stored flag is set and the veil is closed. */
	public static boolean airSwim(class_3222 player) {
		// A missing session counts as not veiled, so the stored flag alone decides.
		Session session = SESSIONS.get(player.method_5667());
		return active(player) && (session == null || !session.phase)
			&& EldritchStore.get(player.method_5682()).player(player.method_5667()).airSwim;
	}

	/**
	 * Sent once per player by tick, guarded by the stored tipShown flag.
	 */
	public static final String[] KEY_MAP = {
		"Eldritch keys: Secondary opens the jaw menu. Primary is the Lure-Lash. Sprint underwater to swim at Dolphin's Grace speed, otherwise you walk the seafloor.",
		"Double jump = Abyssal Glide: swim the air exactly like the ocean (sprint to swim). Double jump again to settle. The Veil (phasing) is in the menu.",
		"How to feed: Lash marks prey. Choir bursts it, the Blossom bleeds it, the Null Jaw bites it. Three payoffs inside 12 seconds start a Feeding Frenzy."
	};

	/**
	 * The false argument sends each line as an ordinary message, where payoff and tick pass true
	 * for action-bar text.
	 */
	public static void sendKeyMap(class_3222 player) {
		for (String line : KEY_MAP)
			player.method_7353(class_2561.method_43470(line).method_27694(s -> s.method_36139(0x8DE4DF)), false);
	}

	// ============================ Marks, scent and frenzy ============================
	private static final Map<UUID, Long> MARKS = new HashMap<>(); // lured prey

	/**
	 * A mark is live only while its expiry tick is strictly after the current tick. Expired
	 * entries stay in the map until the sweep that tick runs every 10 ticks, so this comparison is
	 * what makes them stop counting.
	 */
	public static boolean isMarked(class_1297 entity) {
		var server = entity.method_5682();
		if (server == null) return false;
		Long until = MARKS.get(entity.method_5667());
		return until != null && until > server.method_30002().method_8510();
	}

	/**
	 * Overwrites any existing expiry, even a later one. For example, 120 ticks at tick 1000
	 * expires at 1120.
	 */
	public static void mark(class_1309 target, int ticks) {
		MinecraftServer server = target.method_5682();
		if (server != null) MARKS.put(target.method_5667(), server.method_30002().method_8510() + ticks);
	}

	/**
	 * A frenzyUntil of 0, written when a frenzy ends, never counts as active.
	 */
	public static boolean frenzy(class_3222 player) {
		return EldritchStore.get(player.method_5682()).player(player.method_5667()).frenzyUntil > player.method_5682().method_30002().method_8510();
	}

	/**
	 * Reports 0 once the window has passed, even before tick or payoff zeroes the stored count.
	 */
	public static int scent(class_3222 player) {
		EldritchStore.State s = EldritchStore.get(player.method_5682()).player(player.method_5667());
		return s.scentUntil > player.method_5682().method_30002().method_8510() ? s.scent : 0;
	}

	/**
	 * Integer halving with a floor of 1: base 12 becomes 6, and base 1 would halve to 0 and is
	 * raised to 1. Recovery is halved without a floor, so 100 becomes 50.
	 */
	private static int cost(class_3222 player, int base) { return frenzy(player) ? Math.max(1, base / 2) : base; }
	private static long recovery(class_3222 player, long base) { return frenzy(player) ? base / 2L : base; }

	/** Every payoff adds scent; three in twelve seconds starts a frenzy. */
	public static void payoff(class_3222 player, class_1309 target) {
		// Updates scent, the window and ichor before saving. It then either extends a running
		// frenzy, starts a new one, or shows progress.
		EldritchStore store = EldritchStore.get(player.method_5682());
		EldritchStore.State s = store.player(player.method_5667());
		long now = player.method_5682().method_30002().method_8510();
		// The window slides: each payoff must come within 240 ticks of the previous one. Payoffs
		// at ticks 0, 100 and 300 reach three, because the second sets scentUntil to 340.
		if (now > s.scentUntil) s.scent = 0;
		s.scent++;
		s.scentUntil = now + 240L;
		s.blood = Math.min(100, s.blood + 2);
		store.method_80();
		// Scent is still counted on this path. The extension is capped at now+240: with
		// frenzyUntil at now+230 it becomes now+240 rather than now+250.
		if (s.frenzyUntil > now) {
			// Already frenzied: the payoffs keep it alive and top off health.
			s.frenzyUntil = Math.min(now + 240L, s.frenzyUntil + 20L);
			player.method_6025(1.0F);
			return;
		}
		if (s.scent >= 3) {
			startFrenzy(player, s, now);
			return;
		}
		// Filled stars show progress, so scent 1 renders as "*oo" and scent 2 as "**o".
		player.method_7353(class_2561.method_43470("Scent " + "*".repeat(s.scent) + "o".repeat(Math.max(0, 3 - s.scent)) + "  (3 starts a Feeding Frenzy)")
			.method_27694(style -> style.method_36139(0xFF7AC0)), true);
	}

	/**
	 * Setting all three cooldown ticks to now makes every ability castable at once, and the frenzy
	 * lasts 160 ticks. Scent is zeroed so the next three payoffs are counted afresh.
	 */
	private static void startFrenzy(class_3222 player, EldritchStore.State s, long now) {
		s.scent = 0;
		s.frenzyUntil = now + 160L;
		s.bloomAfter = now;
		s.choirAfter = now;
		s.lashAfter = now;
		s.blood = Math.min(100, s.blood + 25);
		EldritchFx.frenzyBurst(player.method_51469(), player.method_19538());
		sound(player, class_3417.field_19167, 1.4F, 0.5F);
		sound(player, class_3417.field_15203, 0.7F, 0.6F);
		// The packets are only sent when the player has a connection handler.
		if (player.field_13987 != null) {
			player.field_13987.method_14364(new class_5905(4, 30, 10));
			player.field_13987.method_14364(new class_5903(class_2561.method_43470("costs halved, abilities ready")
				.method_27694(st -> st.method_36139(0xFFFFFF))));
			player.field_13987.method_14364(new class_5904(class_2561.method_43470("FEEDING FRENZY")
				.method_27694(st -> st.method_36139(0xFF4DA6).method_10982(true))));
		}
	}

	/**
	 * Also run at SERVER_STOPPED. It clears the overrides, the in-memory maps and the menu, while
	 * the stored per-player data stays.
	 */
	public static void resetForTests() {
		jawTest = null; providersTest = null;
		SESSIONS.clear(); INPUT_AFTER.clear(); LASHES.clear(); BLOOMS.clear(); CHOIRS.clear(); MARKS.clear();
		EldritchMenu.reset();
	}

	@Override public void onInitialize() {
		ServerPlayNetworking.registerGlobalReceiver(INPUT, (server, player, handler, input, sender) -> {
			// Anything but a single byte is dropped before touching the server thread.
			if (input.readableBytes() != 1) return;
			int action = input.readUnsignedByte();
			// Values 0 to 11 pass on to action(); anything higher is ignored here.
			if (action > 11) return; // 7-11 are creature commands
			// The receiver runs off the server thread, so the work is handed to server.execute and
			// the shared HashMaps are only touched on the server thread.
			server.execute(() -> {
				if (!active(player)) return;
				long now = server.method_30002().method_8510();
				// Each accepted action blocks further input for 4 ticks: an action accepted at
				// tick 100 allows the next one at tick 104.
				if (INPUT_AFTER.getOrDefault(player.method_5667(), 0L) > now) return;
				INPUT_AFTER.put(player.method_5667(), now + 4L);
				String result = action(player, action);
				if (!result.isEmpty()) player.method_7353(class_2561.method_43470(result).method_27694(s -> s.method_36139(0x8DE4DF)), true);
				// Sent even when the result is empty, so the client refreshes cooldowns and ichor
				// after every accepted press.
				send(player, player, false, result);
			});
		});
		// Drives lashes, choirs, blossoms, marks and per-player upkeep once per server tick.
		ServerTickEvents.END_SERVER_TICK.register(EldritchOrigin::tick);
		EldritchCreature.init();
		EldritchMenu.init();
		// A world change always ends the air glide.
		ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, from, to) ->
			EldritchStore.get(player.method_5682()).player(player.method_5667()).airSwim = false);
		// Cleanup restores the player's flags before they leave, and the throttle entry is dropped
		// so the map does not grow.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> { cleanup(handler.field_14140); INPUT_AFTER.remove(handler.field_14140.method_5667()); });
		// Gives a new watcher the tracked player's current state right away.
		EntityTrackingEvents.START_TRACKING.register((tracked, receiver) -> { if (tracked instanceof class_3222 target) send(target, receiver, false, ""); });
		// Any veil left open when the player last left is closed first, then the joining player
		// receives every active player's state.
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			recoverPhase(handler.field_14140);
			for (class_3222 tracked : server.method_3760().method_14571())
				if (active(tracked)) send(tracked, handler.field_14140, false, "");
		});
		// Runs while players are still online so their gravity and silent flags can be restored
		// before shutdown.
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> { for (class_3222 player : server.method_3760().method_14571()) cleanup(player); });
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> resetForTests());
		ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
			// Death ends the air glide.
			if (entity instanceof class_3222 corpse) EldritchStore.get(corpse.method_5682()).player(corpse.method_5667()).airSwim = false;
			// Only kills by an active player of an eligible victim give ichor (+8, capped at 100).
			// Only a marked victim also counts as a payoff.
			class_1297 attacker = source.method_5529();
			if (!(attacker instanceof class_3222 player) || !active(player) || !CombatArts.eligibleVictim(player, entity, true)) return;
			EldritchStore store = EldritchStore.get(player.method_5682());
			EldritchStore.State state = store.player(player.method_5667());
			state.blood = Math.min(100, state.blood + 8);
			store.method_80();
			// The sea feeds on what it marked, not on everything it kills.
			if (isMarked(entity)) payoff(player, entity);
		});
	}

	/**
	 * Repeats the active check because this method is public and is also reached from outside the
	 * packet handler.
	 */
	public static String action(class_3222 player, int slot) {
		if (!active(player)) return "The abyss has not chosen you.";
		return switch (slot) {
			case 0 -> { EldritchMenu.toggle(player); yield ""; }
			case 1 -> togglePhase(player);
			case 2 -> "There is no form toggle any more: sprint underwater to swim.";
			case 3 -> lash(player);
			case 4 -> choir(player);
			case 5 -> bloom(player);
			case 6 -> toggleAirSwim(player);
			case 7, 8, 9, 10, 11 -> EldritchCreature.action(player, slot);
			default -> "";
		};
	}

	/** Toggles the air glide. Ending it grants a short slow fall back to the ground. */
	private static String toggleAirSwim(class_3222 player) {
		// While veiled the glide can be neither started nor ended, and the empty result shows
		// nothing.
		Session session = SESSIONS.get(player.method_5667());
		if (session != null && session.phase) return ""; // the veil already floats
		EldritchStore store = EldritchStore.get(player.method_5682());
		EldritchStore.State s = store.player(player.method_5667());
		// The riding and sleeping checks only block turning the glide on; turning it off is always
		// allowed.
		if (!s.airSwim && (player.method_5765() || player.method_6113() || player.method_6128())) return ""; // not while riding, sleeping or elytra flying
		s.airSwim = !s.airSwim;
		// Clearing fall distance on both edges keeps the toggle itself from causing fall damage.
		player.field_6017 = 0.0F;
		if (s.airSwim) {
			class_3218 world = player.method_51469();
			world.method_14199(class_2398.field_11241, player.method_23317(), player.method_23323(0.5), player.method_23321(), 14, 0.35, 0.5, 0.35, 0.02);
			sound(player, class_3417.field_15172, 0.8F, 0.6F);
			return "Abyssal glide: you swim the air. Double jump again to settle.";
		}
		sound(player, class_3417.field_15237, 0.6F, 0.8F);
		// 60 ticks, or three seconds, of the effect to cover the drop back down.
		player.method_6092(new class_1293(class_1294.field_5906, 60, 0, true, false));
		return "You settle back to the ground.";
	}

	private static String togglePhase(class_3222 player) {
		// A missing session is created here, which captures the current gravity and silent flags.
		Session session = SESSIONS.computeIfAbsent(player.method_5667(), id -> new Session(player));
		if (session.phase) {
			// When no exit is found the player stays veiled and the session is unchanged.
			if (!leavePhase(player)) return "No safe, loaded place to reform. Keep moving through the veil.";
			return "The veil closes. Your body reforms.";
		}
		if (player.method_5765() || player.method_6113()) return "Dismount and wake before entering the veil.";
		if (!safe(player.method_51469(), player, player.method_19538())) return "Enter the veil from an open, safe space.";
		// The entry point becomes the fallback spot for leavePhase.
		remember(player);
		EldritchStore store=EldritchStore.get(player.method_5682());
		// The pre-phase flags and phaseWasActive are saved before phasing starts, so recoverPhase
		// can undo the veil after a rejoin. Entering the veil also ends any air glide.
		EldritchStore.State storedPhase=store.player(player.method_5667());
		storedPhase.airSwim=false;
		storedPhase.phaseWasActive=true;storedPhase.beforePhaseGravity=session.gravity;storedPhase.beforePhaseSilent=session.silent;
		store.method_80();
		// These flags are re-applied every tick by tick() while the session stays phased.
		// method_5875(true) sets the same flag that the session captured as gravity.
		session.phase = true;
		player.field_5960 = true;
		player.method_5875(true);
		player.method_18799(class_243.field_1353);
		player.field_6037 = true;
		player.field_6017 = 0.0F;
		return "Veil open. Jump rises; crouch descends. Your sight contracts.";
	}

	/**
	 * Rejects non-finite coordinates, positions failing either method_8621 check, positions within
	 * one block of the bottom or with the player's height reaching the top, unloaded chunks, and
	 * any block in the box whose fluid matches field_15518. method_8587 decides the rest.
	 */
	public static boolean safe(class_3218 world, class_3222 player, class_243 position) {
		class_2338 pos = class_2338.method_49638(position);
		if (!(Double.isFinite(position.field_1352)&&Double.isFinite(position.field_1351)&&Double.isFinite(position.field_1350))) return false;
		if (!world.method_8621().method_11952(pos) || position.field_1351 < world.method_31607() + 1 || position.field_1351 + player.method_17682() >= world.method_31600() || !world.method_22340(pos)) return false;
		// The player's current box is moved by the offset to the candidate position, so the check
		// uses the box the player would occupy there.
		class_238 box = player.method_5829().method_997(position.method_1020(player.method_19538())).method_1011(0.001);
		if (!world.method_8621().method_11966(box)) return false;
		for (class_2338 candidate : class_2338.method_10097(class_2338.method_49637(box.field_1323, box.field_1322, box.field_1321), class_2338.method_49637(box.field_1320, box.field_1325, box.field_1324)))
			if (!world.method_22340(candidate) || world.method_8316(candidate).method_15767(class_3486.field_15518)) return false;
		return world.method_8587(player, box);
	}

	/**
	 * Stores the dimension as an id string so leavePhase can look the world up again later.
	 */
	private static void remember(class_3222 player) {
		EldritchStore store = EldritchStore.get(player.method_5682());
		EldritchStore.State state = store.player(player.method_5667());
		state.safeDimension = player.method_37908().method_27983().method_29177().toString();
		state.safeX = player.method_23317(); state.safeY = player.method_23318(); state.safeZ = player.method_23321();
		store.method_80();
	}

	/**
	 * Tries, in order: staying put, cube shells of radius 1 to 4 around the player, the remembered
	 * safe spot, then around the spawn of the current world and of method_30002. It teleports only
	 * if the current spot was unsafe.
	 */
	private static boolean leavePhase(class_3222 player) {
		Session session = SESSIONS.get(player.method_5667());
		// With no session there is nothing to undo, so the call counts as success.
		if (session == null) return true;
		class_3218 world = player.method_51469();
		class_243 target = player.method_19538();
		if (!safe(world, player, target)) {
			target = null;
			// Only cells on the surface of each cube are tried, so nearer rings win. Radius 1
			// tests 26 offsets and radius 2 tests 98.
			for (int radius = 1; radius <= 4 && target == null; radius++) for (int y = -radius; y <= radius && target == null; y++)
				for (int x = -radius; x <= radius && target == null; x++) for (int z = -radius; z <= radius; z++) {
					if (Math.max(Math.max(Math.abs(x), Math.abs(y)), Math.abs(z)) != radius) continue;
					class_243 candidate = player.method_19538().method_1031(x, y, z);
					if (safe(world, player, candidate)) { target = candidate; break; }
				}
			if (target == null) { // Fall back to the last remembered safe spot.
				EldritchStore.State stored = EldritchStore.get(player.method_5682()).player(player.method_5667());
				class_2960 id = class_2960.method_12829(stored.safeDimension);
				if (id != null) {
					// savedWorld is null when the stored dimension id names no loaded world, and
					// the fallback is then skipped.
					class_3218 savedWorld = player.method_5682().method_3847(class_5321.method_29179(class_7924.field_41223, id)); class_243 saved = new class_243(stored.safeX, stored.safeY, stored.safeZ);
					if (savedWorld != null && safe(savedWorld, player, saved)) { world = savedWorld; target = saved; }
				}
			}
			if (target == null) for (class_3218 candidateWorld : List.of(player.method_51469(), player.method_5682().method_30002())) {
				// Searches a 5 by 5 column, five blocks high, starting one block above the spawn
				// position.
				class_243 spawn = class_243.method_24955(candidateWorld.method_43126()).method_1031(0,1,0);
				for (int y = 0; y <= 4 && target == null; y++) for (int x = -2; x <= 2 && target == null; x++) for (int z = -2; z <= 2; z++) {
					class_243 candidate = spawn.method_1031(x,y,z);
					if (safe(candidateWorld, player, candidate)) { world = candidateWorld; target = candidate; break; }
				}
				if (target != null) break;
			}
			// Returning false leaves the player veiled and unmoved.
			if (target == null) return false;
			player.method_14251(world, target.field_1352, target.field_1351, target.field_1350, player.method_36454(), player.method_36455());
		}
		session.phase = false;
		// The flag set on entry is put back to whatever method_7325 reports rather than to false.
		player.field_5960 = player.method_7325();
		player.method_5875(session.gravity);
		EldritchStore store=EldritchStore.get(player.method_5682());store.player(player.method_5667()).phaseWasActive=false;store.method_80();
		// Reform at rest, without leftover velocity or fall distance.
		player.method_18799(class_243.field_1353);
		player.field_6037 = true;
		player.field_6017 = 0.0F;
		// The reform point becomes the new fallback spot.
		remember(player);
		return true;
	}

	/**
	 * The rebuilt session takes gravity and silent from the store instead of the player. If
	 * leaving fails, the session stays phased, so tick keeps the player veiled.
	 */
	private static void recoverPhase(class_3222 player) {
		EldritchStore.State stored=EldritchStore.get(player.method_5682()).player(player.method_5667());
		if(!stored.phaseWasActive)return;
		Session session=new Session(player);session.phase=true;session.gravity=stored.beforePhaseGravity;session.silent=stored.beforePhaseSilent;
		SESSIONS.put(player.method_5667(),session);
		if(leavePhase(player)){player.method_5803(session.silent);SESSIONS.remove(player.method_5667());}
	}

	/**
	 * If leaving fails, the flags are forced back in place without moving the player. Air is set
	 * to method_5748, and the lashes, choirs, blossoms, scent, frenzy and glide are all cleared
	 * before the new state is broadcast.
	 */
	private static void cleanup(class_3222 player) {
		Session session = SESSIONS.get(player.method_5667());
		if (session != null) {
			if (session.phase && !leavePhase(player)) { player.field_5960 = player.method_7325(); player.method_5875(session.gravity); }
			player.method_5803(session.silent);
			SESSIONS.remove(player.method_5667());
			player.method_5855(player.method_5748());
		}
		LASHES.remove(player.method_5667());
		BLOOMS.remove(player.method_5667());
		CHOIRS.remove(player.method_5667());
		EldritchStore.State state = EldritchStore.get(player.method_5682()).player(player.method_5667());
		state.scent = 0;
		state.frenzyUntil = 0L;
		EldritchStore.get(player.method_5682()).player(player.method_5667()).airSwim = false;

		broadcast(player);
	}

	/**
	 * Rounds up to whole seconds: 21 ticks left shows 2s, and 20 ticks shows 1s.
	 */
	private static String cooldown(long until, long now) { return "Recovering for " + ((until - now + 19L) / 20L) + "s."; }

	private static String lash(class_3222 player) {
		EldritchStore store = EldritchStore.get(player.method_5682());
		EldritchStore.State state = store.player(player.method_5667());
		long now = player.method_5682().method_30002().method_8510();
		if (state.lashAfter > now) return cooldown(state.lashAfter, now);
		// 12 ichor normally, 6 in a frenzy; recovery is 100 ticks, or 50 in a frenzy.
		int ichor = cost(player, 12);
		if (state.blood < ichor) return "Tendril Lash needs " + ichor + " ichor.";
		state.blood -= ichor;
		state.lashAfter = now + recovery(player, 100L);
		store.method_80();
		// The lash stretches and retracts along the aim over 0.7s.
		LASHES.put(player.method_5667(), new Lash(player.method_37908().method_27983(), player.method_33571(), player.method_5828(1.0F), now, new HashSet<>()));
		sound(player, class_3417.field_38060, 0.45F, 0.65F);
		sound(player, class_3417.field_14880, 0.9F, 1.5F);
		return "A blood-hungry tendril unfurls. Struck prey are lured.";
	}

	private static String choir(class_3222 player) {
		EldritchStore store = EldritchStore.get(player.method_5682());
		EldritchStore.State state = store.player(player.method_5667());
		long now = player.method_5682().method_30002().method_8510();
		if (state.choirAfter > now) return cooldown(state.choirAfter, now);
		// 18 ichor and 240 ticks, both halved in a frenzy. It reaches up to 8 targets within 8
		// blocks.
		int ichor = cost(player, 18);
		if (state.blood < ichor) return "Siren's Choir needs " + ichor + " ichor.";
		state.blood -= ichor;
		state.choirAfter = now + recovery(player, 240L);
		store.method_80();
		// Slow, reveal and pull nearby prey toward the singer.
		int payoffs = 0;
		for (class_1309 target : targets(player, player.method_19538(), 8.0, 8)) {
			target.method_6092(new class_1293(class_1294.field_5909, 60, 1));
			target.method_6092(new class_1293(class_1294.field_5912, 80, 0));
			double pull = target.method_26825(class_5134.field_23718);
			class_243 toward = player.method_19538().method_1020(target.method_19538());
			// Only targets farther than 2 blocks are pulled. The horizontal speed is 0.28 scaled
			// by one minus the target's field_23718 value: 0.5 gives 0.14, and 1 cancels the push.
			if (toward.method_1027() > 4.0) {
				target.method_5762(toward.method_1029().field_1352 * 0.28 * (1.0 - pull), 0.04,
					toward.method_1029().field_1350 * 0.28 * (1.0 - pull));
				target.field_6037 = true;
			}
			// Each marked target consumes its mark and calls payoff separately, so one cast on
			// three marked targets can start a frenzy by itself.
			Long mark = MARKS.get(target.method_5667());
			if (mark != null && mark > now) {
				// Lured prey bursts, consuming its mark.
				MARKS.remove(target.method_5667());
				payoffs++;
				if (target.method_5643(player.method_48923().method_48802(player), 5.0F)) harvest(player, 4.0F);
				EldritchFx.burst(player.method_51469(), target.method_5829().method_1005());
				payoff(player, target);
			}
		}
		if (payoffs > 0) {
			// This +4 per burst comes on top of the +2 that payoff itself adds.
			state.blood = Math.min(100, state.blood + 4 * payoffs);
			sound(player, class_3417.field_19167, 1.2F, 0.6F);
		}
		// Records the cast so tick can draw the expanding waves over the next 14 ticks.
		CHOIRS.put(player.method_5667(), new Choir(player.method_37908().method_27983(), player.method_19538(), now));
		player.method_51469().method_14199(class_2398.field_38908, player.method_23317(), player.method_23323(0.5), player.method_23321(), 1, 0.0, 0.0, 0.0, 0.0);
		sound(player, class_3417.field_38366, 1.0F, 0.4F);
		sound(player, class_3417.field_38060, 0.5F, 0.5F);
		return payoffs > 0 ? "The choir rings. Lured prey shatter into song." : "The choir reveals and slows nearby prey.";
	}

	private static String bloom(class_3222 player) {
		EldritchStore store = EldritchStore.get(player.method_5682());
		EldritchStore.State state = store.player(player.method_5667());
		long now = player.method_5682().method_30002().method_8510();
		if (state.bloomAfter > now) return cooldown(state.bloomAfter, now);
		// 28 ichor and 400 ticks of recovery, both halved in a frenzy.
		int ichor = cost(player, 28);
		if (state.blood < ichor) return "Hemovorous Blossom needs " + ichor + " ichor.";
		class_239 hit = player.method_5745(16.0, 1.0F, false);
		class_243 center = hit.method_17784();
		// When the ray hits nothing within 16 blocks, the center falls 6 blocks along the aim from
		// the player's position.
		if (hit.method_17783() == class_239.class_240.field_1333) center = player.method_19538().method_1019(player.method_5828(1.0F).method_1021(6.0));
		// The aimed spot may lie in an unloaded chunk; refuse before spending the ichor.
		if (!player.method_51469().method_22340(class_2338.method_49638(center)))
			return "That blossom would be beyond the loaded world.";
		// Ichor and the cooldown are spent only after the loaded check passes.
		state.blood -= ichor;
		state.bloomAfter = now + recovery(player, 400L);
		store.method_80();
		BLOOMS.put(player.method_5667(), new Bloom(player.method_37908().method_27983(), center, now));
		sound(player, class_3417.field_37364, 1.0F, 0.55F);
		EldritchFx.rootsErupt(player.method_51469(), center);
		player.method_51469().method_8396(null, class_2338.method_49638(center), class_3417.field_21877, class_3419.field_15248, 1.2F, 0.5F);
		return "The blossom drinks only from living enemies. Lured prey bleed twice as hard. Roots last six seconds.";
	}

	/**
	 * The square search box is trimmed to a true sphere, then filtered by eligibility and line of
	 * sight. limit caps how many entities are returned.
	 */
	private static List<class_1309> targets(class_3222 player, class_243 center, double radius, int limit) {
		List<class_1309> targets = new ArrayList<>();
		// Line of sight is traced from just above the center to each target's middle.
		player.method_51469().method_47575(class_5575.method_31795(class_1309.class), new class_238(center, center).method_1014(radius),
			entity -> entity.method_5707(center) <= radius * radius && CombatArts.eligibleVictim(player, entity, false)
				&& CombatArts.clearPath(player.method_51469(), player, center.method_1031(0.0, 0.4, 0.0), entity.method_5829().method_1005()), targets, limit);
		return targets;
	}

	/**
	 * Played at the player's block position and heard by everyone nearby, including the player.
	 */
	private static void sound(class_3222 player, class_3414 sound, float volume, float pitch) {
		player.method_51469().method_8396(null, player.method_24515(), sound, class_3419.field_15248, volume, pitch);
	}

	private static void ring(class_3218 world, class_243 center, double radius, float r, float g, float b, int points) {
		class_2390 dust = new class_2390(new Vector3f(r, g, b), 0.7F);
		for (int i = 0; i < points; i++) {
			double angle = Math.PI * 2.0 * i / points;
			world.method_14199(dust, center.field_1352 + Math.cos(angle) * radius, center.field_1351 + 0.1, center.field_1350 + Math.sin(angle) * radius, 1, 0.0, 0.0, 0.0, 0.0);
		}
	}

	/**
	 * Upkeep runs for each online player first, then lashes, choirs, marks every 10 ticks, and
	 * blossoms.
	 */
	private static void tick(MinecraftServer server) {
		long now = server.method_30002().method_8510();
		for (class_3222 player : server.method_3760().method_14571()) {
			// Players who are no longer active are cleaned up only if they still have a session,
			// so the cleanup runs once.
			if (!active(player)) { if (SESSIONS.containsKey(player.method_5667())) cleanup(player); continue; }
			Session session = SESSIONS.computeIfAbsent(player.method_5667(), id -> new Session(player));
			EldritchStore store = EldritchStore.get(server);
			EldritchStore.State state = store.player(player.method_5667());
			boolean water = player.method_5777(class_3486.field_15517);
			EldritchStore.tickReserve(state, water, player.method_7337());
			// Air is full in water or when method_7337 holds; otherwise it comes from the stored
			// reserve.
			player.method_5855(water|| player.method_7337()?player.method_5748():EldritchStore.air(state.reserve));
			// With the reserve empty out of water, the player takes 2 damage once every 20 ticks.
			if(!water&&state.reserve==0&&!player.method_7337()&&now%20L==0L)player.method_5643(player.method_48923().method_48824(),2.0F);
			// The veil's flags are re-applied every tick. The player is forced out if their block
			// becomes unloaded, their box fails the method_8621 check, or they come within one
			// block of the bottom or their height reaches the top.
			if (session.phase) {
				player.field_5960 = true;
				player.method_5875(true);
				player.field_6017 = 0.0F;
				if (!player.method_51469().method_22340(player.method_24515()) || !player.method_51469().method_8621().method_11966(player.method_5829())
					|| player.method_23318() <= player.method_37908().method_31607() + 1 || player.method_23318() + player.method_17682() >= player.method_37908().method_31600()) leavePhase(player);
			} else if (now % 20L == 0L && safe(player.method_51469(), player, player.method_19538())) remember(player);
			boolean realWater = water || player.method_37908().method_8316(player.method_24515()).method_15767(class_3486.field_15517);
			// A 30-tick effect refreshed every 10 ticks never lapses while in water, and it fades
			// at most 30 ticks after leaving. The frenzy effect below follows the same pattern.
			if (realWater && now % 10L == 0L) player.method_6092(new class_1293(class_1294.field_5900, 30, 0, true, false, false));
			// Keep the glide from building up fall distance.
			if (state.airSwim) player.field_6017 = 0.0F;
			// Show the key map once.
			if (!state.tipShown) {
				state.tipShown = true;
				store.method_80();
				sendKeyMap(player);
			}
			// Feeding Frenzy: aura, a short effect and a countdown on the action bar.
			if (state.frenzyUntil > now) {
				if (now % 4L == 0L) EldritchFx.frenzyAura(player.method_51469(), player, (int) now);
				if (now % 10L == 0L) player.method_6092(new class_1293(class_1294.field_5904, 30, 0, true, false, false));
				// The seconds round up, so 21 ticks remaining shows 2s.
				if (now % 20L == 0L) player.method_7353(class_2561.method_43470("FEEDING FRENZY  " + ((state.frenzyUntil - now + 19L) / 20L) + "s")
					.method_27694(s -> s.method_36139(0xFF4DA6).method_10982(true)), true);
			} else if (state.frenzyUntil != 0L) {
				state.frenzyUntil = 0L;
				player.method_7353(class_2561.method_43470("The frenzy ebbs.").method_27694(s -> s.method_36139(0x8DE4DF)), true);
			}
			if (state.scent > 0 && now > state.scentUntil) state.scent = 0;
			// Saves and rebroadcasts once a second, which also spreads cooldown changes to
			// watchers.
			if (now % 20L == 0L) {store.method_80();broadcast(player);}
		}
		for (Iterator<Map.Entry<UUID, Lash>> iterator = LASHES.entrySet().iterator(); iterator.hasNext();) {
			var entry = iterator.next();
			class_3222 player = server.method_3760().method_14602(entry.getKey());
			Lash lash = entry.getValue();
			long age = now - lash.tick;
			// A lash ends after 14 ticks of age, or early when its owner is gone, inactive or in
			// another dimension.
			if (player == null || !active(player) || !lash.dimension.equals(player.method_37908().method_27983()) || age > 14L) { iterator.remove(); continue; }
			class_3218 world = player.method_51469();
			// The lash grows 2.2 blocks per tick up to 18: age 0 gives 1.0, age 5 gives 12.0, and
			// age 8 is capped at 18. It then shrinks 3 per tick: age 9 gives 15.6, and age 14
			// would give 0.6, which is raised to 1.0.
			double extent = age <= 8L ? Math.min(18.0, 1.0 + age * 2.2) : Math.max(1.0, 18.6 - (age - 8L) * 3.0);
			class_243 tip = lash.start.method_1019(lash.direction.method_1021(extent));
			class_243 hand = player.method_33571().method_1031(0.0, -0.35, 0.0);
			// A blocked path ends the lash at once with a hit effect at the tip.
			if (!CombatArts.clearPath(world, player, lash.start, tip)) { EldritchFx.lashHit(world, tip); iterator.remove(); continue; }
			EldritchFx.tendril(world, hand, tip, (int) age, age <= 9L);
			// Only the extending phase, ages 0 to 8, can strike.
			if (age > 8L) continue;
			for (class_1309 target : targets(player, tip, 2.2, 6)) {
				if (!lash.hit.add(target.method_5667())) continue;
				float before = target.method_6032();
				// Damage is 6 plus 0.12 per point of field_7520, adding at most 10: a value of 50
				// gives 12, and 84 or more gives 16.
				if (target.method_5643(player.method_48923().method_48802(player), 6.0F + Math.min(10.0F, player.field_7520 * 0.12F))) {
					target.method_6092(new class_1293(class_1294.field_5909, 45, 2));
					// A struck target stays marked for 120 ticks, which is what makes later choir
					// and blossom hits count as payoffs.
					MARKS.put(target.method_5667(), now + 120L);
					class_243 pull = player.method_19538().method_1020(target.method_19538()).method_18805(1.0, 0.0, 1.0);
					double pullResist = target.method_26825(class_5134.field_23718);
					// The pull is horizontal only and applies beyond about 2.45 blocks (a squared
					// distance above 6).
					if (pull.method_1027() > 6.0) {
						class_243 step = pull.method_1029().method_1021(0.7 * (1.0 - pullResist));
						target.method_5762(step.field_1352, 0.12, step.field_1350);
						target.field_6037 = true;
					}
					EldritchFx.lashHit(world, target.method_5829().method_1005());
					world.method_8396(null, target.method_24515(), class_3417.field_15016, class_3419.field_15248, 1.0F, 0.6F);
					// The health actually lost is passed on, capped at 6.
					harvest(player, Math.min(6.0F, before - target.method_6032()));
				}
			}
		}
		// Three choir waves spread outward; the first tick pops a sonic boom.
		for (Iterator<Map.Entry<UUID, Choir>> iterator = CHOIRS.entrySet().iterator(); iterator.hasNext();) {
			var entry = iterator.next();
			class_3222 player = server.method_3760().method_14602(entry.getKey());
			Choir choir = entry.getValue();
			long age = now - choir.tick;
			if (player == null || !active(player) || !choir.dimension.equals(player.method_37908().method_27983()) || age > 14L) { iterator.remove(); continue; }
			// The three waves start 3 ticks apart, and each is drawn from local age 1 to 8. Their
			// radius grows from 1.875 to 8.0, and the last wave finishes at age 14, when the entry
			// is removed.
			for (int i = 0; i < 3; i++) {
				long local = age - i * 3;
				if (local < 1L || local > 8L) continue;
				EldritchFx.choirWave(player.method_51469(), choir.center, 1.0 + local * 0.875, i);
			}
			// Age 0 is the tick the choir was cast, because the tick handler runs at the end of
			// that same server tick.
			if (age == 0L) player.method_51469().method_14199(class_2398.field_38908, choir.center.field_1352, choir.center.field_1351 + 1.0, choir.center.field_1350, 1, 0.0, 0.0, 0.0, 0.0);
		}
		// Expired marks are dropped here. A live mark is drawn in the first world where its entity
		// is found alive.
		if (now % 10L == 0L) for (Iterator<Map.Entry<UUID, Long>> iterator = MARKS.entrySet().iterator(); iterator.hasNext();) {
			var mark = iterator.next();
			if (mark.getValue() <= now) { iterator.remove(); continue; }
			for (class_3218 world : server.method_3738()) { class_1297 entity = world.method_14190(mark.getKey()); if (entity != null && entity.method_5805()) { EldritchFx.mark(world, entity.method_33571().method_1031(0.0, 0.25, 0.0), (int) now); break; } }
		}
		for (Iterator<Map.Entry<UUID, Bloom>> iterator = BLOOMS.entrySet().iterator(); iterator.hasNext();) {
			var entry = iterator.next();
			class_3222 player = server.method_3760().method_14602(entry.getKey());
			Bloom bloom = entry.getValue();
			long age = now - bloom.tick;
			// A blossom lasts 120 ticks and bites at ages 0, 20, up to 100, so six bites, each
			// reaching up to 6 targets within 4 blocks.
			if (player == null || !active(player) || !bloom.dimension.equals(player.method_37908().method_27983()) || age >= 120L) { iterator.remove(); continue; }
			class_3218 world = player.method_51469();
			if (age % 2L == 0L) EldritchFx.blossom(world, bloom.center, (int) age);
			if (age % 20L == 0L) for (class_1309 target : targets(player, bloom.center, 4.0, 6)) {
				float before = target.method_6032();
				// Lured prey take 1.6x damage and count as a payoff.
				boolean lured = MARKS.getOrDefault(target.method_5667(), 0L) > now;
				// The bite is 2 plus 0.03 per point of field_7520, adding at most 3, then
				// multiplied by 1.6 if the target is lured. A value of 100 gives 5, or 8 when
				// lured.
				float bite = (2.0F + Math.min(3.0F, player.field_7520 * 0.03F)) * (lured ? 1.6F : 1.0F);
				if (target.method_5643(player.method_48923().method_48802(player), bite)) {
					target.method_6092(new class_1293(class_1294.field_5909, 25, 0));
					// The health lost is capped at 3 for lured targets and 2 for others before
					// harvesting.
					harvest(player, Math.min(lured ? 3.0F : 2.0F, before - target.method_6032()));
					EldritchFx.drink(world, target.method_5829().method_1005(), bloom.center.method_1031(0.0, 1.9, 0.0));
					if (lured) payoff(player, target);
					world.method_8396(null, target.method_24515(), class_3417.field_20613, class_3419.field_15248,
						0.8F, lured ? 0.7F : 1.0F);
				}
			}
		}
	}

	/**
	 * Each successful hit gives a flat +1 ichor, whatever the damage. Healing is 10% of the loss,
	 * capped at 0.35: a loss of 2 heals 0.2, and a loss of 6 is capped at 0.35.
	 */
	private static void harvest(class_3222 player, float lost) {
		if (lost <= 0F) return;
		EldritchStore store = EldritchStore.get(player.method_5682());
		EldritchStore.State state = store.player(player.method_5667());
		state.blood = Math.min(100, state.blood + 1);
		player.method_6025(Math.min(0.35F, lost * 0.1F));
		store.method_80();
	}

	private static void broadcast(class_3222 player) {
		// Using a set means the player is sent the packet once even if tracking lookups also
		// include them.
		Set<class_3222> viewers = new HashSet<>(PlayerLookup.tracking(player));
		viewers.add(player);
		for (class_3222 viewer : viewers) send(player, viewer, false, "");
	}

	public static void send(class_3222 player, class_3222 viewer, boolean menu, String message) {
		// Viewers whose clients cannot receive the channel are skipped.
		if (!ServerPlayNetworking.canSend(viewer, STATE)) return;
		boolean active = active(player);
		Session session = SESSIONS.get(player.method_5667());
		// For inactive players a fresh State is sent, so the ichor, reserve and cooldown fields
		// carry its defaults instead of the player's stored values.
		EldritchStore.State state = active ? EldritchStore.get(player.method_5682()).player(player.method_5667()) : new EldritchStore.State();
		long now = player.method_5682().method_30002().method_8510();
		class_2540 out = PacketByteBufs.create();
		// The field order here is the packet layout, so the client's reader must follow the same
		// order.
		out.method_10797(player.method_5667());
		out.writeBoolean(active);
		out.writeBoolean(active && session != null && session.phase);
		out.writeBoolean(swim(player));
		out.writeBoolean(active && state.airSwim);
		out.method_10804(state.reserve);
		out.method_10804(state.blood);
		// Remaining cooldowns in ticks, capped at 400.
		out.method_10804((int) Math.max(0L, Math.min(400L, state.lashAfter - now)));
		out.method_10804((int) Math.max(0L, Math.min(400L, state.choirAfter - now)));
		out.method_10804((int) Math.max(0L, Math.min(400L, state.bloomAfter - now)));
		// Only the owner's own packet can open the menu.
		out.writeBoolean(menu && viewer == player);
		// The message is written with a 240-character limit.
		out.method_10788(message, 240);
		ServerPlayNetworking.send(viewer, STATE, out);
	}
}
