/*
 * Gives a confirmed Lich-origin player five saved locations that can be bound where they stand,
 * unbound into a one-hour real-time cooldown, and recalled across dimensions. Every public action
 * first passes eligible and then reads the player's slot array from LichBookmarksStore. Every slot
 * change here is followed by the store's method_80 call. Binding checks the current spot with
 * safe, and recall runs landing, which applies safe to a small search around the saved point. The
 * only in-memory state is a per-player tick throttle for recall, plus two counters that the test
 * hooks read.
 */
package dev.prince.grimwake;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_2170;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

public final class LichBookmarks implements ModInitializer {
	/**
	 * One real hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
	 */
	public static final long REBIND_MILLIS = 60L * 60L * 1000L;
	/**
	 * Equals the size of the landing search: rings of radius 0, 1 and 2 hold 1 + 8 + 16 = 25
	 * columns, and each column is tried at 7 heights, so 25 × 7 = 175.
	 */
	public static final int MAX_LANDING_CANDIDATES = 175;
	public static final int REQUEST_RECOVERY_TICKS = 20;
	/**
	 * Holds, per player, the tick before which another recall is refused. Entries are dropped on
	 * disconnect and the whole map is cleared on server stop, so the throttle is never persisted.
	 */
	private static final Map<UUID, Integer> TRAVEL_AFTER = new HashMap<>();
	private static boolean initialized;
	private static int lastCandidates;
	private static int lastChunks;

	@Override public void onInitialize() { initialize(); }

	public static void initialize() {
		// The flag makes repeated calls, from onInitialize or elsewhere, register the command and
		// event handlers only once. The command reports 1 when the menu opened and 0 when
		// eligibility or the session cap refused it.
		if (initialized) return; initialized = true; LichBookmarksMenu.initialize();
		CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> dispatcher.register(
			class_2170.method_9247("lichbookmarks").executes(context -> LichBookmarksMenu.open(context.getSource().method_9207()) ? 1 : 0)));
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> TRAVEL_AFTER.remove(handler.field_14140.method_5667()));
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> TRAVEL_AFTER.clear());
	}

	/**
	 * Rejects stale player objects: besides the null and liveness checks, the server's player list
	 * must return this exact instance for the UUID, so a reference kept from before a respawn or
	 * reconnect fails. The character record must then carry the origin "lich:lich", be confirmed,
	 * not be paused, and not be disabled by Capacity.
	 */
	public static boolean eligible(class_3222 player) {
		if (player == null || player.method_5682() == null || !player.method_5682().method_18854() || player.method_31481()
			|| player.method_5682().method_3760().method_14602(player.method_5667()) != player || !player.method_5805()
			|| player.method_7325()) return false;
		CharacterStore.Character character = CharacterStore.get(player.method_5682()).player(player.method_5667());
		return "lich:lich".equals(character.origin) && character.confirmed && !character.paused && !Capacity.originDisabled(player);
	}

	/**
	 * Adds the hour while clamping both ends. Negative input is treated as 0, giving 3,600,000.
	 * Any value within an hour of Long.MAX_VALUE returns Long.MAX_VALUE instead of overflowing. An
	 * input of 1,000 gives 3,601,000.
	 */
	public static long rebindDeadline(long currentMillis) {
		return currentMillis > Long.MAX_VALUE - REBIND_MILLIS ? Long.MAX_VALUE : Math.max(0L, currentMillis) + REBIND_MILLIS;
	}

	public static long remainingMillis(class_3222 player, int slot) {
		return remainingMillis(slot(player, slot), System.currentTimeMillis());
	}
	/**
	 * A bound slot never has a cooldown, so it reports 0 whatever readyAtMillis holds. Example:
	 * readyAtMillis 3,601,000 at now 1,000 leaves 3,600,000; at now 3,601,000 or later the result
	 * is 0.
	 */
	static long remainingMillis(LichBookmarksStore.Slot slot, long now) {
		return slot == null || slot.destination != null || now >= slot.readyAtMillis ? 0L : slot.readyAtMillis - Math.max(0L, now);
	}
	public static LichBookmarksStore.Destination destination(class_3222 player, int slot) { LichBookmarksStore.Slot value = slot(player, slot); return value == null ? null : value.destination; }
	/**
	 * An index outside 0–4, or a player without a server, gives null, which every caller turns
	 * into an "unknown" or "not bound" answer rather than an exception.
	 */
	private static LichBookmarksStore.Slot slot(class_3222 player, int index) {
		if (player == null || player.method_5682() == null || index < 0 || index >= 5) return null;
		return LichBookmarksStore.get(player.method_5682()).player(player.method_5667()).slots[index];
	}
	public static String status(class_3222 player, int index) {
		LichBookmarksStore.Slot slot = slot(player, index);
		if (slot == null) return "Unknown bookmark.";
		if (slot.destination != null) {
			LichBookmarksStore.Destination destination = slot.destination; class_2338 pos = class_2338.method_49638(destination.position());
			return destination.dimension() + " | " + pos.method_10263() + ", " + pos.method_10264() + ", " + pos.method_10260();
		}
		long remaining = remainingMillis(slot, System.currentTimeMillis());
		if (remaining == 0L) return "Empty - bind your current safe location.";
		// Partial minutes round up: 90,000 ms gives 1 + 1 = 2 minutes, while exactly 120,000 ms
		// gives 2.
		return "Rebind in " + (remaining / 60000L + (remaining % 60000L == 0L ? 0 : 1)) + " minute(s). Saved cooldown survives restart.";
	}
	public static String bind(class_3222 player, int index) { return bind(player, index, System.currentTimeMillis()); }
	/**
	 * Checks run from cheapest to costliest: eligibility, slot lookup, already bound, cooldown,
	 * then the four player-state flags and the full collision test at the current position. Only
	 * when all of them pass is the slot written, with readyAtMillis reset to 0 so that a later
	 * unbind starts a fresh hour.
	 */
	static String bind(class_3222 player, int index, long now) {
		if (!eligible(player)) return "Only an active living Lich can bind bookmarks.";
		LichBookmarksStore.Slot slot = slot(player, index); if (slot == null) return "Unknown bookmark.";
		if (slot.destination != null) return "This slot is already bound. Unbind it first; a one-hour rebind cooldown will begin.";
		if (!slot.ready(now)) return "This slot is cooling down. It cannot be rebound yet.";
		// The exact current position is saved, so a later recall finds it as the very first
		// landing candidate if the spot is still safe.
		if (!player.method_5765() && !player.method_6113() && !player.method_6128() && !player.method_5681() && safe(player.method_51469(), player, player.method_19538())) {
			slot.destination = new LichBookmarksStore.Destination(player.method_37908().method_27983().method_29177().toString(), player.method_19538(), player.method_36454(), player.method_36455()); slot.readyAtMillis = 0L;
			LichBookmarksStore.get(player.method_5682()).method_80();
			return "Bookmark " + (index + 1) + " bound. Recall is free; unbinding starts its one-hour cooldown.";
		}
		return "Stand at a safe, supported location before binding.";
	}
	public static String unbind(class_3222 player, int index) { return unbind(player, index, System.currentTimeMillis()); }
	static String unbind(class_3222 player, int index, long now) {
		if (!eligible(player)) return "Only an active living Lich can unbind bookmarks.";
		LichBookmarksStore.Slot slot = slot(player, index); if (slot == null) return "Unknown bookmark.";
		if (slot.destination == null) return "This bookmark is already empty; its existing cooldown is unchanged.";
		// Unbinding an empty slot returns before this line, so repeated unbind clicks cannot push
		// the deadline further out. A bound slot gets a deadline one hour after now.
		slot.destination = null; slot.readyAtMillis = rebindDeadline(now); LichBookmarksStore.get(player.method_5682()).method_80();
		return "Bookmark " + (index + 1) + " unbound. This slot can save again in one real hour.";
	}
	/**
	 * Every early return leaves the slot untouched. The two test counters are reset first so that
	 * they describe only this call.
	 */
	public static String travel(class_3222 player, int index) {
		lastChunks = 0; lastCandidates = 0;
		if (!eligible(player)) return "Only an active living Lich can recall bookmarks.";
		LichBookmarksStore.Slot slot = slot(player, index); if (slot == null || slot.destination == null) return "That bookmark is not bound.";
		if (player.method_5765() || player.method_6113()) return "Dismount and wake before recalling a bookmark.";
		// The throttle works in server ticks. A player with no entry defaults to Integer.MIN_VALUE
		// and always passes. The new deadline is stored before the dimension, limit and landing
		// checks, so even a failed request blocks another one for 20 ticks.
		int now = player.method_5682().method_3780(); int notBefore = TRAVEL_AFTER.getOrDefault(player.method_5667(), Integer.MIN_VALUE);
		if (now < notBefore) return "Let this recall request settle for a moment."; TRAVEL_AFTER.put(player.method_5667(), now + REQUEST_RECOVERY_TICKS);
		LichBookmarksStore.Destination destination = slot.destination; class_2960 id = class_2960.method_12829(destination.dimension()); if (id == null) return "That saved dimension is unavailable.";
		class_3218 target = player.method_5682().method_3847(class_5321.method_29179(class_7924.field_41223, id)); if (target == null) return "That saved dimension is unavailable; the bookmark is unchanged.";
		// The anchor block is checked against two limits of the target world before any chunk is
		// loaded, so no load is attempted for an out-of-range point.
		class_2338 anchor = class_2338.method_49638(destination.position()); if (!target.method_8621().method_11952(anchor) || !target.method_24794(anchor)) return "The saved location is outside the current world's safe limits.";
		// Shifting by 4 turns block coordinates into chunk coordinates (x = -17 gives chunk -2; x
		// = 31 gives 1). lastChunks records that a load happened, and a runtime failure during the
		// load aborts the recall before anything changes.
		try { if (!target.method_22340(anchor)) { target.method_8497(anchor.method_10263() >> 4, anchor.method_10260() >> 4); lastChunks = 1; } }
		catch (RuntimeException unavailable) { return "The destination chunk is unavailable; nothing was changed."; }
		class_243 landing = landing(target, player, destination.position()); if (landing == null) return "No safe landing near that bookmark. Clear the obstruction; your bookmark is unchanged.";
		// The slot may have changed while the destination chunk was loading.
		if (!eligible(player) || slot.destination != destination) return "The recall is no longer valid.";
		// The menu session is closed before the player is moved. The move uses the landing point
		// that was found, not the saved position, together with the saved yaw and pitch.
		LichBookmarksMenu.close(player); player.method_14251(target, landing.field_1352, landing.field_1351, landing.field_1350, destination.yaw(), destination.pitch());
		player.method_14240(); player.method_18799(class_243.field_1353); player.field_6017 = 0.0F;
		return "Recalled bookmark " + (index + 1) + ". No health, experience or resource fee.";
	}
	// Searches rings of growing radius around the saved spot, trying small height offsets at each column.
	private static class_243 landing(class_3218 world, class_3222 player, class_243 saved) {
		// Height offsets alternate around the saved height, nearest first, so a level spot wins
		// over one a block up or down.
		int[] vertical = {0, 1, -1, 2, -2, 3, -3};
		// The Chebyshev-distance test keeps only the border of each square, so each column is
		// tried once: radius 1 adds 8 columns and radius 2 adds 16. Columns are visited by dx,
		// then dz, and the first safe point ends the search.
		for (int radius = 0; radius <= 2; radius++) for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) if (Math.max(Math.abs(dx), Math.abs(dz)) == radius) for (int dy : vertical) {
			lastCandidates++; class_243 point = saved.method_1031(dx, dy, dz); if (safe(world, player, point)) return point;
		}
		return null;
	}
	/**
	 * A block counts as a hazard when the fluid test on its position fails or when it matches any
	 * of the listed block constants. safe applies this to every block the body touches, plus the
	 * layer beneath it.
	 */
	private static boolean hazard(class_3218 w, class_2338 p) { class_2680 b = w.method_8320(p); return !w.method_8316(p).method_15769() || b.method_27852(class_2246.field_10036) || b.method_27852(class_2246.field_22089) || b.method_27852(class_2246.field_10092) || b.method_27852(class_2246.field_10029) || b.method_27852(class_2246.field_16999) || b.method_27852(class_2246.field_10606) || b.method_27852(class_2246.field_27879) || b.method_27852(class_2246.field_17350) || b.method_27852(class_2246.field_23860) || b.method_27852(class_2246.field_10316) || b.method_27852(class_2246.field_10027); }
	/**
	 * Returns true only when the player's hitbox, moved to the point, is unobstructed and has
	 * ground under it. The order matters: non-finite coordinates are rejected before any block
	 * position is built from them, and the loaded and limit checks run before block states are
	 * read.
	 */
	static boolean safe(class_3218 world, class_3222 player, class_243 at) {
		if (!Double.isFinite(at.field_1352) || !Double.isFinite(at.field_1351) || !Double.isFinite(at.field_1350)) return false;
		// The hitbox is shifted by the difference between the target and the player's current
		// position, so its size carries over to the new point. It is then adjusted by a 0.001
		// margin.
		class_2338 feet = class_2338.method_49638(at); class_238 body = player.method_5829().method_997(at.method_1020(player.method_19538())).method_1011(1.0E-3D);
		// The feet block must pass the loaded and limit checks, and the block at head height (feet
		// plus the player's height) must pass the limit check. The box must also pass the world
		// border test, and no other entity may collide with it.
		if (!world.method_22340(feet) || !world.method_24794(feet) || !world.method_24794(class_2338.method_49638(at.method_1031(0.0D, player.method_17682(), 0.0D))) || !world.method_8621().method_11966(body) || !world.method_20743(player, body).isEmpty()) return false;
		// Any non-empty block collision shape inside the box means the spot is obstructed.
		for (class_265 shape : world.method_20812(null, body)) if (!shape.method_1110()) return false;
		// The scan starts 0.06 below the box, so the block under the feet is also checked for
		// hazards and for being loaded.
		for (class_2338 block : class_2338.method_10097(class_2338.method_49637(body.field_1323, body.field_1322 - 0.06D, body.field_1321), class_2338.method_49637(body.field_1320, body.field_1325, body.field_1324))) if (!world.method_22340(block) || hazard(world, block)) return false;
		// A thin slab just below the feet must collide with something solid.
		class_238 support = new class_238(body.field_1323, body.field_1322 - 0.06D, body.field_1321, body.field_1320, body.field_1322 - 0.04D, body.field_1324);
		// Returns on the first non-empty shape. No shapes at all means there is nothing to stand
		// on, such as an open drop.
		for (class_265 shape : world.method_20812(null, support)) if (!shape.method_1110()) return true;
		return false;
	}
	/**
	 * These report only the most recent travel call. landing increments lastCandidates once per
	 * tried point, so the count reads 1 when the saved point is still safe and 175 when the search
	 * fails.
	 */
	public static int lastLandingCandidatesForTests() { return lastCandidates; }
	public static int lastLoadedChunksForTests() { return lastChunks; }
	public static void clearTransientForTests(class_3222 player) { TRAVEL_AFTER.remove(player.method_5667()); }
	/**
	 * Runs the function lich:menu/open or lich:menu/close through the server's command manager,
	 * using a source derived from the player's. The menu calls this to close the other menu before
	 * opening, and its back button calls it to reopen that menu.
	 */
	public static void legacy(class_3222 player, boolean open) {
		player.method_5682().method_3734().method_44252(player.method_5671().method_9206(2).method_9217(), "function lich:menu/" + (open ? "open" : "close"));
	}
}
