/*
 * Runs a player's forge: claiming its position, linking containers inside its range under item
 * categories, and moving items from the player's stash or input containers into matching linked
 * containers. Each sortOne call moves at most one stack. A per-player Cursor records which queued
 * request, source, slot and destination link to try next, so repeated calls rotate through every
 * container. Requests queued by requestSorting are served before the general sweep. The checks in
 * allowed and chest apply to every container that is touched. Changes to the shared
 * BlacksmithState are followed by a call to its method_80.
 */
package dev.prince.grimwake.blacksmith;

import dev.prince.grimwake.CharacterStore;

import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1297;
import net.minecraft.class_1738;
import net.minecraft.class_1743;
import net.minecraft.class_1747;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1772;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1812;
import net.minecraft.class_1819;
import net.minecraft.class_1829;
import net.minecraft.class_1831;
import net.minecraft.class_1835;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2595;
import net.minecraft.class_2621;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3719;
import net.minecraft.class_7923;

public final class BlacksmithForge {
	/**
	 * Set.copyOf drops duplicate entries and rejects nulls; link accepts only names in this set.
	 */
	public static final Set<String> CATEGORIES = Set.copyOf(BlacksmithChestCategories.ORDER);

	/**
	 * && binds tighter than ||, so a link takes its own category, and an "equipment" link also
	 * takes "weapons" and "armor" stacks; a "weapons" link does not take "equipment" stacks.
	 */
	public static boolean matches(String destination, String category) {
		return destination.equals(category) || destination.equals("equipment")
				&& (category.equals("weapons") || category.equals("armor"));
	}

	/**
	 * Consulted by allowed only when the mod id checked there is loaded; registerClaims installs
	 * it.
	 */
	public interface Claims { boolean allowed(class_3222 player, class_3218 world, class_2338 pos); }
	private static Claims claims;
	private record SlotKey(class_2338 source, int slot) {}
	/**
	 * Per-player rotation: request indexes the sort-queue snapshot, source picks the stash (0) or
	 * an input container, slot is the next slot to scan, and destinations maps each source slot to
	 * the next link index to try.
	 */
	private static final class Cursor {
		int request;
		int source;
		int slot;
		final java.util.Map<SlotKey, Integer> destinations = new java.util.HashMap<>();
	}

	/**
	 * Weak keys let a cursor vanish once the player object is no longer referenced elsewhere; a
	 * fresh Cursor restarts every rotation at zero.
	 */
	private static final java.util.Map<class_3222, Cursor> CURSORS = new java.util.WeakHashMap<>();

	/**
	 * Returns 1 after moving some or all of the slot, 0 when matching links were tried and more
	 * remain, and -1 when none exist or all were tried without success. At most 16 links are tried
	 * per call. With 40 links, successive failing calls try 0–15 (0), 16–31 (0), then 32–39 and
	 * wrap to index 0 (-1).
	 */
	private static int moveToLinked(class_3222 player, class_1263 source, int slot, class_2338 sourcePos, BlacksmithState.State st, Cursor cursor) {
		class_1799 stack = source.method_5438(slot);
		String category = category(stack);
		// A link at the source's own position is excluded, so a container never feeds itself; for
		// the stash sourcePos is null and nothing is excluded.
		List<java.util.Map.Entry<class_2338, String>> links = st.links.entrySet().stream().filter(link -> matches(link.getValue(), category) && !link.getKey().equals(sourcePos)).toList();
		if (links.isEmpty()) return -1;
		SlotKey key = new SlotKey(sourcePos, slot);
		// Bounds the map's size; clearing it only makes each slot restart at the first link.
		if (cursor.destinations.size() > 4096) cursor.destinations.clear();
		// floorMod keeps a saved index in range after links were removed.
		int index = java.lang.Math.floorMod(cursor.destinations.getOrDefault(key, 0), links.size());
		for (int checked = 0; checked < java.lang.Math.min(16, links.size()); checked++) {
			class_2338 pos = links.get(index).getKey();
			index = (index + 1) % links.size();
			// Saved before the attempt, so a later call resumes after this link whether or not it
			// accepted.
			cursor.destinations.put(key, index);
			class_1263 dst = chest(player, pos);
			if (dst != null && dst != source && move(source, slot, dst)) {
				// After a success, the next attempt for this slot starts again at the first link.
				cursor.destinations.remove(key);
				return 1;
			}
			if (index == 0 && links.size() > 16) break;
		}
		return index == 0 || links.size() <= 16 ? -1 : 0;
	}

	public static void registerClaims(Claims adapter) { claims = java.util.Objects.requireNonNull(adapter); }

	public static boolean allowed(class_3222 player, class_2338 pos) {
		class_3218 world = player.method_51469();
		if (!world.method_22340(pos) || !world.method_8621().method_11952(pos) || !world.method_8505(player, pos)) return false;
		// When that mod is loaded but no adapter is registered, the result is false.
		return !FabricLoader.getInstance().isModLoaded("ftbchunks") || claims != null && claims.allowed(player, world, pos);
	}

	public static String claim(class_3222 player, class_2338 pos) {
		if (!VillageBlacksmith.active(player) || !pos.method_19769(player.method_19538(), 100) || !allowed(player, pos)) return "That forge location is out of reach or protected.";
		BlacksmithState state = BlacksmithState.get(player); BlacksmithState.State st = state.player(player.method_5667());
		// Clearing links means that re-claiming, even at the same spot, drops every linked
		// container.
		st.forge = pos.method_10062(); st.dimension = player.method_37908().method_27983().method_29177().toString(); st.links.clear(); state.method_80();
		return "Forge established. Link only the storage you want your copper golems to organize.";
	}

	/** Whether pos lies inside the player's forge range, in the forge's dimension, and may be modified. */
	private static boolean within(class_3222 player, class_2338 pos) {
		BlacksmithState.State s = BlacksmithState.get(player).player(player.method_5667());
		return s.forge != null && s.dimension.equals(player.method_37908().method_27983().method_29177().toString()) && BlacksmithForgeRange.contains(s.forge, pos) && allowed(player, pos);
	}

	private static class_1263 chest(class_3222 player, class_2338 pos) {
		if (!within(player, pos)) return null;
		class_2586 e = player.method_37908().method_8321(pos);
		// Only the two accepted block entity kinds qualify. The block entity must also pass
		// method_17489 for this player. A container whose tag still has a "LootTable" key is
		// refused.
		if (!(e instanceof class_2595) && !(e instanceof class_3719)) return null;
		if (!(e instanceof class_2621 l) || !l.method_17489(player)) return null;
		return l.method_38244().method_10545("LootTable") ? null : (class_1263) e;
	}

	/**
	 * Same checks as chest; null means the position can't be used.
	 */
	public static class_1263 destination(class_3222 player, class_2338 pos) { return chest(player, pos); }

	public static boolean hasSortingSteward(class_3222 player) {
		if (!VillageBlacksmith.active(player)) return false;
		BlacksmithState.State s = BlacksmithState.get(player).player(player.method_5667());
		if (s.forge == null || !s.dimension.equals(player.method_37908().method_27983().method_29177().toString())) return false;
		// Ids that don't resolve to an entity are skipped; one qualifying copper golem owned by
		// the player and standing within forge range is enough.
		for (java.util.UUID id : s.golems) {
			class_1297 e = player.method_51469().method_14190(id);
			if (e instanceof ForgeGolemEntity g && g.copper() && g.method_5805() && player.method_5667().equals(g.ownerId()) && BlacksmithForgeRange.contains(s.forge, g.method_24515())) return true;
		}
		return false;
	}

	public static String link(class_3222 player, class_2338 pos, String category) {
		if (!VillageBlacksmith.active(player) || !CATEGORIES.contains(category) || !pos.method_19769(player.method_19538(), 100) || chest(player, pos) == null)
			return "Link an unlocked chest or barrel inside your forge.";
		BlacksmithState state = BlacksmithState.get(player); BlacksmithState.State st = state.player(player.method_5667());
		// The cap counts distinct positions, so relinking an already linked position under a new
		// category still works at the limit.
		if (st.links.size() >= 512 && !st.links.containsKey(pos)) return "Your forge has reached its 512-storage limit.";
		st.links.put(pos.method_10062(), category); state.method_80(); return "Storage linked as " + category + ".";
	}

	public static String unlink(class_3222 player, class_2338 pos) {
		// No activity or range check; removing an unknown position changes nothing but still calls
		// method_80.
		BlacksmithState state = BlacksmithState.get(player); state.player(player.method_5667()).links.remove(pos); state.method_80();
		return "Storage unlinked. Its contents were not changed.";
	}

	/**
	 * The first matching test wins, so an id containing both "ore" and "log" gives "metal". Id
	 * tests are substrings of the registry path: "iron_ingot" gives "metal" and "oak_planks" gives
	 * "wood". Since no branch returns "uncategorized", links with that label never receive items
	 * and only act as sweep sources.
	 */
	public static String category(class_1799 stack) {
		class_1792 item = stack.method_7909(); String id = class_7923.field_41178.method_10221(item).method_12832();
		return item instanceof class_1738 ? "armor"
				: item instanceof class_1829 || item instanceof class_1743 || item instanceof class_1753 || item instanceof class_1764 || item instanceof class_1835 ? "weapons"
				: item instanceof class_1831 || item instanceof class_1819 ? "equipment"
				: stack.method_19267() ? "food"
				: id.contains("ingot") || id.contains("nugget") || id.contains("raw_") || id.contains("ore") ? "metal"
				: item instanceof class_1772 || item instanceof class_1812 || id.contains("enchant") || id.contains("crystal") ? "magic"
				: id.contains("log") || id.contains("wood") || id.contains("planks") || id.contains("sapling") ? "wood"
				: item instanceof class_1747 ? "stone" : "other";
	}

	/**
	 * Fills only the first acceptable destination slot, then returns true; the rest stays in the
	 * source. Example: a target holding 60 with a limit of 64 and an original of 10 leaves room 4,
	 * so 4 move and 6 remain. Stacks are copied before they are written.
	 */
	private static boolean move(class_1263 source, int slot, class_1263 destination) {
		class_1799 original = source.method_5438(slot); if (original.method_7960()) return false;
		for (int i = 0; i < destination.method_5439(); i++) {
			class_1799 target = destination.method_5438(i);
			if (destination.method_5437(i, original) && (target.method_7960() || class_1799.method_31577(target, original))) {
				// Room is bounded by both the container's limit and the stack's own limit, minus
				// what the target already holds.
				int room = Math.min(destination.method_5444(), original.method_7914()) - (target.method_7960() ? 0 : target.method_7947());
				if (room > 0) {
					int count = Math.min(room, original.method_7947()); class_1799 next = target.method_7960() ? original.method_7972() : target.method_7972();
					next.method_7939((target.method_7960() ? 0 : target.method_7947()) + count); class_1799 remainder = original.method_7972(); remainder.method_7934(count);
					destination.method_5447(i, next); source.method_5447(slot, remainder); source.method_5431(); destination.method_5431(); return true;
				}
			}
		}
		return false;
	}

	public static boolean sortOne(class_3222 player) {
		if (!VillageBlacksmith.active(player)) return false; BlacksmithState state = BlacksmithState.get(player);
		BlacksmithState.State st = state.player(player.method_5667());
		// Hunters sort their hunter stash first; ordinary sorting waits while it still has queued items.
		if ("hunter:hunter".equals(CharacterStore.get(player.method_5682()).player(player.method_5667()).origin)) {
			if (BlacksmithHunterStash.sortOne(player)) return true;
			if (BlacksmithHunterStash.queued(player) > 0) return false;
		}
		// Reads and writes go to the live st.inventory list, and each write calls method_80; the
		// size comes from the array copied here.
		class_1263 linked = new class_1277(st.inventory.toArray(class_1799[]::new)) {
			@Override public class_1799 method_5438(int i) { return st.inventory.get(i); }
			@Override public void method_5447(int i, class_1799 s) { st.inventory.set(i, s); state.method_80(); }
			@Override public void method_5431() { state.method_80(); }
		};
		Cursor cursor = CURSORS.computeIfAbsent(player, ignored -> new Cursor());
		// Up to 4 requests are checked round-robin. Stale ones, whose slot no longer equals the
		// snapshot, are dropped. The first live one either moves or ends the call with false.
		if (!st.sortQueue.isEmpty()) {
			List<java.util.Map.Entry<Integer, class_1799>> requests = java.util.List.copyOf(st.sortQueue.entrySet());
			for (int checked = 0; checked < java.lang.Math.min(4, requests.size()); checked++) {
				java.util.Map.Entry<Integer, class_1799> request = requests.get(java.lang.Math.floorMod(cursor.request++, requests.size()));
				int slot = request.getKey(); class_1799 current = st.inventory.get(slot);
				if (!class_1799.method_7973(current, request.getValue())) { st.sortQueue.remove(slot); state.method_80(); continue; }
				int result = moveToLinked(player, linked, slot, null, st, cursor);
				// A blocked or unfinished request stays queued, and cursor.request moves the next
				// call on to another request.
				if (result != 1) return false;
				class_1799 remainder = st.inventory.get(slot);
				// The snapshot becomes the remainder, so the equality check still matches on the
				// next call.
				if (remainder.method_7960()) st.sortQueue.remove(slot); else st.sortQueue.put(slot, remainder.method_7972());
				state.method_80();
				return true;
			}
			// While any request remains, the general sweep waits.
			if (!st.sortQueue.isEmpty()) return false;
		}
		List<class_2338> inputs = st.links.entrySet().stream().filter(link -> link.getValue().equals("uncategorized")).map(java.util.Map.Entry::getKey).toList();
		// Index 0 is the stash and 1..n are the "uncategorized" links; with 2 inputs,
		// cursor.source cycles 0, 1, 2.
		int sourceIndex = java.lang.Math.floorMod(cursor.source, inputs.size() + 1); class_2338 sourcePos = sourceIndex == 0 ? null : inputs.get(sourceIndex - 1);
		class_1263 source = sourceIndex == 0 ? linked : chest(player, sourcePos);
		// An unusable input is skipped by moving to the next source at slot 0.
		if (source == null) { cursor.source++; cursor.slot = 0; return false; }
		// Up to 8 empty slots are skipped per call.
		for (int checked = 0; checked < 8; checked++) {
			if (cursor.slot >= source.method_5439()) { cursor.source++; cursor.slot = 0; return false; }
			if (source.method_5438(cursor.slot).method_7960()) { cursor.slot++; continue; }
			int result = moveToLinked(player, source, cursor.slot, sourcePos, st, cursor);
			// -1 means no link takes this slot, so the scan moves on. On 0 the scan stays here so
			// the next call tries further links. After a success the slot is revisited for any
			// remainder.
			if (result < 0) cursor.slot++;
			return result == 1;
		}
		return false;
	}

	public static String requestSorting(class_3222 player, int slot, class_1799 snapshot) {
		if (!VillageBlacksmith.active(player)) return "Sorting unavailable.";
		BlacksmithState state = BlacksmithState.get(player); BlacksmithState.State st = state.player(player.method_5667());
		if (st.forge == null) return "Claim a home forge before sending items.";
		// slot -1 means the whole stash; otherwise the slot must be in range and the snapshot must
		// still equal its stack.
		if (slot != -1 && (slot < 0 || slot >= st.inventory.size() || snapshot == null || snapshot.method_7960() || !class_1799.method_7973(snapshot, st.inventory.get(slot)))) return "Select a current stash item first.";
		// Each entry is a copy of the current stack and replaces any earlier request for that
		// slot; empty slots are not queued.
		int queued = 0; for (int i = 0; i < st.inventory.size(); i++) { if (slot == -1 || slot == i) { if (st.inventory.get(i).method_7960()) continue; st.sortQueue.put(i, st.inventory.get(i).method_7972()); queued++; } }
		// method_80 is not called when nothing was queued.
		if (queued == 0) return "Your stash is empty."; state.method_80();
		return "Queued " + queued + " stack(s). An owned copper steward sorts at your loaded home forge; " + "blocked items stay safe in the stash.";
	}
}
