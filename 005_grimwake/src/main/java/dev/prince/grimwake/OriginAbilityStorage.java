/*
 * Registers the grimwake_storage commands and server hooks for a per-player item bank kept in
 * command storage and driven by datapack functions, and exposes checked operations to open, page,
 * deposit, withdraw, classify and export it. The lich-open and export commands do not act at once:
 * enqueue records one Pending request per player, and the end-of-tick handler replays it only if
 * the player is still on that server, in the same dimension, still active, and the request has not
 * expired. Every transfer first passes ready, which prepares the stash, requires a live player,
 * runs hoarder:init and checks bank ownership, row count and the hr.job and hr.craft scores. Bank
 * data is read as a copy of the hoarder:work storage and written back whole, while datapack
 * functions exchange values through scoreboard objectives such as hr.row, hr.job and hr.category.
 * AFTER holds a per-player transfer cooldown, shared with the export code through the bridge
 * methods.
 */
package dev.prince.grimwake;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import dev.prince.grimwake.storage.ContainerExport;
import dev.prince.grimwake.storage.UniversalStash;
import dev.prince.grimwake.storage.UniversalStashMenu;
import dev.prince.grimwake.worldmenu.WorldMenu;
import dev.prince.grimwake.worldmenu.WorldMenus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1738;
import net.minecraft.class_1743;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1770;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1829;
import net.minecraft.class_1835;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_8113;
import net.minecraft.class_8150;

public final class OriginAbilityStorage implements ModInitializer {
	/**
	 * Command storage id holding the whole bank document; work reads a copy of it and writeWork
	 * replaces it.
	 */
	public static final class_2960 WORK = new class_2960("hoarder", "work");
	/**
	 * MAX_ROWS caps the bank row count accepted by ready and classifyBank; ARMOR and WEAPONS are
	 * the category numbers kind assigns, inside the 0 to 7 range used everywhere else.
	 */
	public static final int MAX_ROWS = 432, ARMOR = 7, WEAPONS = 2;
	private static final String HOLLOW_TAG = "grimwake.storage.hollow";
	/**
	 * Per-player server tick before which deposits and withdrawals are refused; each successful
	 * transfer sets it 10 ticks ahead, and it is cleared on disconnect and server stop.
	 */
	private static final Map<UUID, Long> AFTER = new HashMap<>();
	/**
	 * At most one queued request per player UUID. In Pending, action 0 opens the lich view, 1
	 * exports the category only if it is still the player's live hr.category, and 2 exports the
	 * given category unconditionally.
	 */
	private static final Map<UUID, Pending> PENDING = new HashMap<>();
	private record Pending(class_3222 owner, class_5321<class_1937> realm, int action, int category, long expires) {}
	private static final Set<String> HOLLOW_WEAPONS = Set.of(
		"hollow_harvest_wraith_sabre", "hollow_harvest_gallows_cleaver", "hollow_harvest_reaping_scythe",
		"hollow_harvest_gravehook", "hollow_harvest_burial_spade", "hollow_harvest_cinder_bow");
	/**
	 * Guards against registering the commands and event hooks twice, since initialize is public
	 * and can be called outside onInitialize.
	 */
	private static boolean initialized;

	@Override public void onInitialize() {
		initialize();
	}

	public static void initialize() {
		if (initialized) return;
		initialized = true;
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(class_2170.method_9247("grimwake_storage")
			.then(class_2170.method_9247("open").executes(c -> open(((class_2168) c.getSource()).method_9207())))
			.then(class_2170.method_9247("lich-open").executes(c -> enqueue(((class_2168) c.getSource()).method_9207(), 0, 0)))
			.then(class_2170.method_9247("classify-bank").executes(c -> classifyBank(((class_2168) c.getSource()).method_9207())))
			.then(class_2170.method_9247("classify-incoming").executes(c -> classifyIncoming(((class_2168) c.getSource()).method_9207())))
			.then(class_2170.method_9247("export-current").executes(c -> { class_3222 p = ((class_2168) c.getSource()).method_9207();
				// The category is read from hr.category when the command runs; the tick handler
				// exports only if the score still matches then.
				return enqueue(p, 1, score(p, "hr.category")); }))
			.then(class_2170.method_9247("export").then(class_2170.method_9244("category", IntegerArgumentType.integer(0, 7))
				.executes(c -> enqueue(((class_2168) c.getSource()).method_9207(), 2, IntegerArgumentType.getInteger(c, "category")))))));
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			for (class_3222 p : server.method_3760().method_14571()) refreshHollowTag(p);
			// Iterates a copy because entries are removed while looping.
			for (var entry : List.copyOf(PENDING.entrySet())) { Pending request = entry.getValue();
				class_3222 p = request.owner();
				// Removal uses the two-argument form, so a request replaced under the same UUID is
				// not consumed by a stale entry. Short-circuiting means nothing is removed for a
				// player on another server, while a request that fails the active, dimension or
				// expiry checks is dropped without running.
				if (p.method_5682() != server || !PENDING.remove(entry.getKey(), request) || !active(p)
					|| p.method_51469().method_27983() != request.realm() || server.method_3780() > request.expires()) continue;
				if (request.action() == 0) { if (LichBookmarks.eligible(p)) OriginAbilityStorageLich.open(p); continue; }
				if (request.category() < 0 || request.category() > 7) continue;
				// Action 2 always exports; action 1 exports only when the live score still equals
				// the queued category, for example queued 3 but the score is now 5, so nothing
				// happens.
				int live = score(p, "hr.category"); if (request.action() == 2 || live == request.category()) export(p, request.category());
			}
		});
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> { AFTER.remove(handler.field_14140.method_5667());
			PENDING.remove(handler.field_14140.method_5667()); });
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> { AFTER.clear(); PENDING.clear(); });
	}

	/**
	 * Returns 1 when queued and 0 otherwise, which becomes the command result. A player with a
	 * request already pending cannot queue another, and the global queue holds at most 128
	 * entries. The request expires two ticks after the current server tick.
	 */
	private static int enqueue(class_3222 p, int action, int category) {
		if (active(p) && category >= 0 && category <= 7 && (action != 0 || LichBookmarks.eligible(p))
			&& !PENDING.containsKey(p.method_5667()) && PENDING.size() < 128) {
			PENDING.put(p.method_5667(), new Pending(p, p.method_51469().method_27983(), action, category, p.method_5682().method_3780() + 2L));
			return 1; }
		return 0;
	}

	/**
	 * True only when the queued request belongs to this exact player object, not merely the same
	 * UUID.
	 */
	public static boolean pendingForTests(class_3222 p) { Pending request = p == null ? null : PENDING.get(p.method_5667());
		return request != null && request.owner() == p; }

	private static boolean active(class_3222 p) { return UniversalStash.active(p); }

	/**
	 * Requires the player to be the same object the server's player list returns for its UUID, not
	 * removed, alive and not a spectator.
	 */
	private static boolean live(class_3222 p) { return p != null && p.method_5682() != null
		&& p.method_5682().method_3760().method_14602(p.method_5667()) == p && !p.method_31481() && p.method_5805() && !p.method_7325(); }

	private static void refreshHollowTag(class_3222 p) { UniversalStash.refreshHollow(p); }

	/**
	 * Runs the datapack function through the server command manager with the player's source
	 * raised to level 4, and returns the command's integer result.
	 */
	private static int function(class_3222 p, String name) { return p.method_5682().method_3734().method_44252(
		p.method_5671().method_9206(4).method_9217(), "function " + name); }

	/**
	 * A missing objective reads as 0, so callers cannot tell it apart from a real score of 0.
	 */
	private static int score(class_3222 p, String objective) { class_269 board = p.method_7327(); class_266 o = board.method_1165(objective);
		return o == null ? 0 : board.method_1180(p.method_5820(), o).method_1126(); }

	/**
	 * Returns a copy, so edits stay local until writeWork stores the whole compound back.
	 */
	private static class_2487 work(class_3222 p) { return p.method_5682().method_22827().method_22546(WORK).method_10553(); }
	private static void writeWork(class_3222 p, class_2487 work) { p.method_5682().method_22827().method_22547(WORK, work); }
	/**
	 * A bank with no owner UUID is never owned by anyone.
	 */
	private static boolean owned(class_3222 p, class_2487 bank) { return bank.method_25928("owner") && bank.method_25926("owner").equals(p.method_5667()); }

	private static boolean ready(class_3222 p) {
		if (!UniversalStash.prepare(p)) return false;
		if (!live(p)) return false; refreshHollowTag(p);
		// A player carrying the hollow tag is refused while HollowHarvestOrigin.borrowing returns
		// true, and also when that class or method cannot be reached reflectively.
		if (p.method_5752().contains(HOLLOW_TAG)) try {
			if ((boolean) Class.forName("dev.prince.grimwake.HollowHarvestOrigin").getMethod("borrowing", class_3222.class).invoke(null, p))
				return false;
		} catch (ReflectiveOperationException unavailable) { return false; }
		// hoarder:init must report exactly 1. Afterwards the bank must belong to the player, have
		// at most MAX_ROWS rows, and have no bulk job (hr.job 9) or craft running.
		if (function(p, "hoarder:init") != 1) return false;
		class_2487 bank = work(p).method_10562("bank"); int rows = bank.method_10554("items", 10).size();
		return owned(p, bank) && rows <= MAX_ROWS && score(p, "hr.job") < 9 && score(p, "hr.craft") == 0;
	}
	public static boolean available(class_3222 p) { return ready(p); }

	public static int open(class_3222 p) {
		if (!ready(p)) return message(p, "Your owned stash is unavailable or busy.");
		// Menu choice goes in order: hollow view, lich origin view, fallback menu, and otherwise
		// the datapack inventory function.
		if (p.method_5752().contains(HOLLOW_TAG)) return OriginAbilityStorageHollow.open(p);
		if (UniversalStash.selectedOrigin("lich:lich", CharacterStore.get(p.method_5682()).player(p.method_5667()).origin, p))
			return OriginAbilityStorageLich.open(p) ? 1 : 0;
		if (UniversalStash.fallback(p)) return UniversalStashMenu.open(p) ? 1 : 0;
		function(p, "grimwake:inventory/open"); return 1;
	}

	public record Row(int index, class_2487 data) {}
	public record View(List<Row> rows, int used, int capacity, int page, int pages) {}
	/**
	 * Category 0 shows every row; other categories keep rows whose category field matches. Pages
	 * hold six rows each, and the requested page is clamped. For example, 13 matching rows give
	 * (13+5)/6 = 3 pages, and a request for page 5 becomes page 2, starting at 12 and returning
	 * one row. An empty bank gives one empty page. Row.index keeps the position in the full list,
	 * used counts all rows, and capacity is hr.cap.
	 */
	public static View view(class_3222 p, int category, int requestedPage) {
		if (category < 0 || category > 7 || !ready(p)) return null;
		class_2499 rows = work(p).method_10562("bank").method_10554("items", 10); List<Row> filtered = new ArrayList<>();
		for (int i = 0; i < rows.size(); i++) { class_2487 row = rows.method_10602(i);
			if (category == 0 || row.method_10550("category") == category) filtered.add(new Row(i, row.method_10553())); }
		int pages = Math.max(1, (filtered.size() + 5) / 6); int page = Math.max(0, Math.min(requestedPage, pages - 1));
		int start = page * 6;
		return new View(List.copyOf(filtered.subList(start, Math.min(start + 6, filtered.size()))), rows.size(), score(p, "hr.cap"), page, pages);
	}

	public static String depositHand(class_3222 p) {
		if (!ready(p)) return "Your owned stash is unavailable or busy.";
		if (p.method_5682().method_3780() < AFTER.getOrDefault(p.method_5667(), 0L)) return "Wait a moment before another transfer.";
		// The held stack is copied first so its count can be compared after the function runs.
		class_1799 before = p.method_6047().method_7972(); if (before.method_7960()) return "Hold the item stack you want to store.";
		function(p, "hoarder:deposit_hand");
		// Success is judged only by the held count dropping, since the function returns no status.
		if (p.method_6047().method_7947() >= before.method_7947()) return "Nothing moved. The bank is full or that container is unsafe.";
		AFTER.put(p.method_5667(), p.method_5682().method_3780() + 10L); return "Stored the held stack with its original item data.";
	}

	public static String depositInventory(class_3222 p) {
		if (!ready(p)) return "Your owned stash is unavailable or busy.";
		if (p.method_5682().method_3780() < AFTER.getOrDefault(p.method_5667(), 0L)) return "Wait a moment before another transfer.";
		function(p, "hoarder:bulk/start");
		// hoarder:bulk/start signals that it began by setting hr.job to 9, and that same value
		// makes ready refuse further operations until the job ends.
		if (score(p, "hr.job") != 9) return "The inventory transfer did not start; every stack stays with you.";
		AFTER.put(p.method_5667(), p.method_5682().method_3780() + 10L);
		return "Storing main inventory. Hotbar, equipment and overflow stay with you.";
	}

	public static String withdraw(class_3222 p, Row expected) {
		if (expected == null || !ready(p)) return "Your owned stash is unavailable or busy.";
		if (p.method_5682().method_3780() < AFTER.getOrDefault(p.method_5667(), 0L)) return "Wait a moment before another transfer.";
		class_2499 rows = work(p).method_10562("bank").method_10554("items", 10);
		// Rejects a stale selection: the row at that index must still equal the data the view
		// returned, so a bank reordered in between cannot withdraw a different stack.
		if (expected.index < 0 || expected.index >= rows.size() || !rows.method_10602(expected.index).equals(expected.data))
			return "The bank changed. Select the refreshed stack.";
		class_266 o = p.method_7327().method_1165("hr.row"); if (o == null) return "The bank is unavailable.";
		// hr.row passes the chosen index to hoarder:withdraw; before is taken from the copy read
		// above.
		p.method_7327().method_1180(p.method_5820(), o).method_1128(expected.index); int before = rows.size();
		function(p, "hoarder:withdraw"); function(p, "hoarder:read");
		// Exactly one row must have disappeared from freshly read storage, otherwise the
		// withdrawal is reported as not having happened.
		if (work(p).method_10562("bank").method_10554("items", 10).size() != before - 1)
			return "Nothing moved. Make one free inventory slot.";
		AFTER.put(p.method_5667(), p.method_5682().method_3780() + 10L); return "Withdrew exactly one original stack.";
	}

	/**
	 * The named grimwake_reborn weapons are checked first so they count as WEAPONS whatever their
	 * class. Then the two armor item classes map to ARMOR and the five weapon classes to WEAPONS;
	 * anything else returns -1.
	 */
	private static int kind(class_1799 stack) {
		class_1792 item = stack.method_7909();
		class_2960 id = class_7923.field_41178.method_10221(item);
		if (id.method_12836().equals("grimwake_reborn") && HOLLOW_WEAPONS.contains(id.method_12832())) return WEAPONS;
		if (item instanceof class_1738 || item instanceof class_1770) return ARMOR;
		if (item instanceof class_1829 || item instanceof class_1743 || item instanceof class_1753
			|| item instanceof class_1764 || item instanceof class_1835) return WEAPONS;
		return -1;
	}

	public static int classifyIncoming(class_3222 p) {
		if (!live(p)) return 0; class_2487 work = work(p); if (!owned(p, work.method_10562("bank"))) return 0;
		// Classifies the item in incoming.item and writes the result to meta.category; an
		// unclassified item leaves storage untouched but still returns 1.
		int category = kind(class_1799.method_7915(work.method_10562("incoming").method_10562("item")));
		if (category >= 0) { work.method_10562("meta").method_10569("category", category); writeWork(p, work); }
		return 1;
	}

	public static int classifyBank(class_3222 p) {
		if (!live(p)) return 0; class_2487 work = work(p), bank = work.method_10562("bank");
		if (!owned(p, bank)) return 0;
		class_2499 rows = bank.method_10554("items", 10); if (rows.size() > MAX_ROWS) return 0;
		// Only unclassified rows are skipped.
		for (int i = 0; i < rows.size(); i++) { class_2487 row = rows.method_10602(i);
			int kind = kind(class_1799.method_7915(row.method_10562("item"))); if (kind < 0) continue;
			// A category equal to the last automatic value is treated as never changed by hand and
			// follows the new classification; a changed one is kept. For example, category 3 with
			// auto_category 2 and a new kind of 7 keeps category 3 and records auto 7. A row
			// without auto_category compares against its own category, so it is always
			// reclassified.
			int auto = row.method_10545("auto_category") ? row.method_10550("auto_category") : row.method_10550("category");
			if (row.method_10550("category") == auto) row.method_10569("category", kind);
			row.method_10569("auto_category", kind); }
		// After the armor21 flag is set, the whole work compound is written back before
		// hoarder:save runs so that the function sees the new categories.
		bank.method_10556("armor21", true); writeWork(p, work); function(p, "hoarder:save"); return 1;
	}

	/**
	 * Returns 0 so command paths that report a refusal also report failure.
	 */
	private static int message(class_3222 p, String text) { p.method_7353(class_2561.method_43470(text), false); return 0; }

	public static int export(class_3222 p, int category) {
		return ContainerExport.export(p, category);
	}
	/**
	 * Accepts a block position only if the player has the checked ability flag, and the position
	 * is at least one block above the world bottom and below its top. Both the spot and the block
	 * under it must be loaded and modifiable by the player, inside the world border, with air and
	 * no fluid at the spot and a full solid top face below.
	 */
	private static boolean safe(class_3222 p, class_2338 pos) { class_3218 w = p.method_51469();
		if (!p.method_31549().field_7476 || pos.method_10264() < w.method_31607() + 1 || pos.method_10264() >= w.method_31600()
			|| !w.method_22340(pos) || !w.method_22340(pos.method_10074()) || !w.method_8621().method_11952(pos)
			|| !w.method_8505(p, pos) || !w.method_8505(p, pos.method_10074()) || !w.method_8320(pos).method_26215()
			|| !w.method_8316(pos).method_15769()
			|| !w.method_8320(pos.method_10074()).method_26206(w, pos.method_10074(), class_2350.field_11036)) return false;
		// Any living entity in the block space blocks the spot unless it is one of this player's
		// own menu parts.
		if (w.method_8333(null, new class_238(pos), class_1297::method_5805).stream().anyMatch(entity -> !ownLiveMenuDecoration(p, entity)))
			return false;
		// Rejects a spot horizontally adjacent to either of the two listed block types.
		for (class_2350 direction : class_2350.class_2353.field_11062) if (w.method_8320(pos.method_10093(direction)).method_27852(class_2246.field_10034)
				|| w.method_8320(pos.method_10093(direction)).method_27852(class_2246.field_10380)) return false;
		return true; }

	/**
	 * Only the two menu entity types in the same world qualify. An entity belonging to the
	 * player's open WorldMenu counts directly. Otherwise the entity must carry hr.menu while the
	 * player's hr.ui is 1, and its bso.owner, bso.uigen, bso.session and bso.until scores must
	 * equal the player's id, UI generation, the global #epoch session and the player's unexpired
	 * deadline, all positive.
	 */
	private static boolean ownLiveMenuDecoration(class_3222 p, class_1297 entity) {
		if (entity.method_31481() || entity.method_37908() != p.method_51469()) return false;
		if (!(entity instanceof class_8113 || entity instanceof class_8150)) return false;
		WorldMenu menu = WorldMenus.get(p);
		if (menu != null && menu.owner() == p && menu.isOpen() && menu.entities().stream().anyMatch(part -> part == entity)) return true;
		if (!entity.method_5752().contains("hr.menu") || strictScore(p, p.method_5820(), "hr.ui") != 1) return false;
		int owner = strictScore(p, p.method_5820(), "bso.id"), generation = strictScore(p, p.method_5820(), "bso.uigen");
		int epoch = strictScore(p, "#epoch", "bso.session"), until = strictScore(p, p.method_5820(), "bso.until");
		return owner > 0 && generation > 0 && epoch > 0 && until > p.method_51469().method_8510()
			&& strictScore(p, entity.method_5820(), "bso.owner") == owner
			&& strictScore(p, entity.method_5820(), "bso.uigen") == generation
			&& strictScore(p, entity.method_5820(), "bso.session") == epoch
			&& strictScore(p, entity.method_5820(), "bso.until") == until;
	}

	/**
	 * Returns -1 when the objective or the holder's entry is missing, without creating an entry.
	 * Because -1 can never match the positive values required above, absent scores fail the
	 * comparison.
	 */
	private static int strictScore(class_3222 p, String name, String key) { class_269 board = p.method_7327();
		class_266 objective = board.method_1170(key);
		return objective == null || !board.method_1183(name, objective) ? -1 : board.method_1180(name, objective).method_1126(); }

	/**
	 * These bridge methods expose the private helpers and the AFTER cooldown to other classes such
	 * as the export code, so that they share one state and one set of checks.
	 */
	public static boolean exportBridgeSafe(class_3222 player, class_2338 pos) { return safe(player, pos); }
	public static void exportBridgeWrite(class_3222 player, class_2487 work) { writeWork(player, work); }
	public static class_2487 exportBridgeWork(class_3222 player) { return work(player); }
	public static int exportBridgeScore(class_3222 player, String objective) { return score(player, objective); }
	public static boolean exportBridgeReady(class_3222 player) { return ready(player); }
	public static boolean exportBridgeOwned(class_3222 player, class_2487 bank) { return owned(player, bank); }
	public static int exportBridgeMessage(class_3222 player, String text) { return message(player, text); }
	public static int exportBridgeFunction(class_3222 player, String name) { return function(player, name); }
	public static long exportBridgeAfter(class_3222 player) { return AFTER.getOrDefault(player.method_5667(), 0L); }
	public static void exportBridgeAfter(class_3222 player, long time) { AFTER.put(player.method_5667(), time); }
}
