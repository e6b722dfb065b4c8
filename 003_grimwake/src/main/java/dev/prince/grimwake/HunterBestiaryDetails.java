/*
 * Caches, per server, base attribute values and a spawn-location index for entity types, and pages
 * through those locations per player. Both caches live in WeakHashMaps keyed by server and are
 * cleared on a successful data pack reload or server stop, which also drops all page positions; a
 * disconnect drops only that player's page. locations builds the index lazily on the first call
 * for a server, and page and turn clamp or wrap the stored page against pageCount. The remaining
 * methods turn numbers and location rows into text.
 */
package dev.prince.grimwake;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1311;
import net.minecraft.class_1320;
import net.minecraft.class_1959;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5131;
import net.minecraft.class_5134;
import net.minecraft.class_5250;
import net.minecraft.class_5321;
import net.minecraft.class_5483;
import net.minecraft.class_6880;
import net.minecraft.class_7059;
import net.minecraft.class_7061;
import net.minecraft.server.MinecraftServer;

import org.slf4j.LoggerFactory;

/** Base attribute snapshots and biome/structure spawn listings from world generation data, not from the player's world radius. */
public final class HunterBestiaryDetails {
	public static final int PER_PAGE = 3;
	public record Stats(Double health, Double damage, Double armor, Double speed) {}
	/**
	 * One spawn row; structure marks rows from a structure's spawn overrides rather than from a
	 * biome's spawn list.
	 */
	public record Location(class_2960 dimension, class_2960 location, boolean structure, class_1311 group, int weight, int min, int max) {}

	private static final Map<MinecraftServer, Map<class_1299<?>, Stats>> STATS = new WeakHashMap<>();
	private static final Map<MinecraftServer, Map<class_1299<?>, List<Location>>> LOCATIONS = new WeakHashMap<>();
	private static final Map<UUID, Integer> PAGES = new HashMap<>();

	public static void initialize() {
		// A failed reload keeps the old caches.
		ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, manager, success) -> { if (success) { STATS.remove(server); LOCATIONS.remove(server); PAGES.clear(); } });
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> { STATS.remove(server); LOCATIONS.remove(server); PAGES.clear(); });
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> PAGES.remove(handler.field_14140.method_5667()));
	}

	public static Stats stats(MinecraftServer server, class_1299<?> type) {
		// Computed once per type and server; a failure is cached too, as an all-null Stats, so
		// creation is not retried.
		return STATS.computeIfAbsent(server, ignored -> new HashMap<>()).computeIfAbsent(type, ignored -> {
			try {
				// A real entity is created in the method_30002 world just to read its attributes;
				// anything that is not a class_1308 yields all nulls.
				class_1297 entity = type.method_5883(server.method_30002());
				if (entity instanceof class_1308 mob) {
					var atts = mob.method_6127();
					return new Stats(value(atts, class_5134.field_23716), value(atts, class_5134.field_23721), value(atts, class_5134.field_23724), value(atts, class_5134.field_23719));
				}
			} catch (RuntimeException | LinkageError e) { LoggerFactory.getLogger("Grimwake Hunter Journal").debug("Base stats unavailable for {}", type, e); }
			return new Stats(null, null, null, null);
		});
	}
	private static Double value(class_5131 atts, class_1320 attribute) {
		// Missing attributes and non-finite values become null, which number shows as "Not
		// exposed".
		if (!atts.method_27306(attribute)) return null;
		double value = atts.method_26856(attribute);
		return Double.isFinite(value) ? value : null;
	}

	public static List<Location> locations(MinecraftServer server, class_1299<?> type) {
		// Types with no spawn rows get an empty list.
		return LOCATIONS.computeIfAbsent(server, HunterBestiaryDetails::indexLocations).getOrDefault(type, List.of());
	}
	private static Map<class_1299<?>, List<Location>> indexLocations(MinecraftServer server) {
		HashMap<class_1299<?>, Set<Location>> rows = new HashMap<>();
		for (class_3218 world : server.method_3738()) {
			class_2960 dimension = world.method_27983().method_29177();
			// Biomes come from the dimension's biome source, not from loaded chunks; holders
			// without a registry key are skipped.
			Set<class_6880<class_1959>> biomeEntries = world.method_14178().method_12129().method_12098().method_28443();
			for (class_6880<class_1959> biomeEntry : biomeEntries) {
				Optional<class_5321<class_1959>> biomeKey = biomeEntry.method_40230();
				if (biomeKey.isEmpty()) continue;
				for (class_1311 group : class_1311.values()) for (class_5483.class_1964 entry : biomeEntry.comp_349().method_30966().method_31004(group).method_34994()) add(rows, dimension, biomeKey.get().method_29177(), false, group, entry);
			}
			// Only structures that can generate in one of this dimension's biomes contribute their spawn overrides.
			HashSet<class_2960> structureIds = new HashSet<>();
			for (class_6880<class_7059> setEntry : world.method_14178().method_46642().method_46697()) {
				class_7059 set = setEntry.comp_349();
				for (class_7059.class_7060 weighted : set.comp_510()) {
					class_6880<class_3195> structureEntry = weighted.comp_512();
					Optional<class_5321<class_3195>> structureKey = structureEntry.method_40230();
					if (structureKey.isEmpty() || !structureIds.add(structureKey.get().method_29177())
						|| structureEntry.comp_349().method_41607().method_40239().noneMatch(biomeEntries::contains)) continue;
					for (Map.Entry<class_1311, class_7061> spawns : structureEntry.comp_349().method_41615().entrySet()) for (class_5483.class_1964 entry : spawns.getValue().comp_515().method_34994()) add(rows, dimension, structureKey.get().method_29177(), true, spawns.getKey(), entry);
				}
			}
		}
		HashMap<class_1299<?>, List<Location>> result = new HashMap<>();
		// Rows sort by dimension, then biomes before structures, then location id, group name,
		// weight, min and max.
		Comparator<Location> order = Comparator.<Location, String>comparing(l -> l.dimension().toString()).thenComparing(Location::structure).thenComparing(l -> l.location().toString()).thenComparing(l -> l.group().method_15434()).thenComparingInt(Location::weight).thenComparingInt(Location::min).thenComparingInt(Location::max);
		rows.forEach((type, set) -> result.put(type, set.stream().sorted(order).toList()));
		// The sets have already dropped identical rows; the returned map and lists cannot be
		// modified.
		return Map.copyOf(result);
	}
	private static void add(Map<class_1299<?>, Set<Location>> rows, class_2960 dimension, class_2960 location, boolean structure, class_1311 group, class_5483.class_1964 entry) {
		// Rows are keyed by the entry's field_9389 type; method_34979 supplies the weight, and
		// field_9388 and field_9387 fill min and max in that order.
		rows.computeIfAbsent(entry.field_9389, ignored -> new HashSet<>()).add(new Location(dimension, location, structure, group, entry.method_34979().method_34976(), entry.field_9388, entry.field_9387));
	}
	/**
	 * Ceiling division with at least one page: 7 rows give (7 + 2) / 3 = 3 pages, and 0 rows still
	 * give 1.
	 */
	public static int pageCount(MinecraftServer server, class_1299<?> type) { return Math.max(1, (locations(server, type).size() + PER_PAGE - 1) / PER_PAGE); }
	/**
	 * A stored page past the end is clamped and written back; with 3 pages a stored 5 becomes 2.
	 */
	public static int page(class_3222 player, class_1299<?> type) { int page = Math.max(0, Math.min(PAGES.getOrDefault(player.method_5667(), 0), pageCount(player.method_5682(), type) - 1)); PAGES.put(player.method_5667(), page); return page; }
	/**
	 * floorMod wraps both ways: from page 0 with delta -1 and 3 pages the result is 2, and from
	 * page 2 with delta 1 it is 0.
	 */
	public static void turn(class_3222 player, class_1299<?> type, int delta) { PAGES.put(player.method_5667(), Math.floorMod(page(player, type) + delta, pageCount(player.method_5682(), type))); }
	public static void reset(class_3222 player) { PAGES.remove(player.method_5667()); }
	/**
	 * Formats to three decimals, then strips trailing zeros and a bare point: 0.25 gives "0.25",
	 * 20.0 gives "20", and 0 gives "0".
	 */
	public static String number(Double value) { return value == null ? "Not exposed" : String.format(Locale.ROOT, "%.3f", value).replaceAll("0+$", "").replaceAll("\\.$", ""); }
	public static class_5250 locationName(Location row) {
		class_2960 id = row.location();
		// Structures show only the fallback name; biomes use a translation key built from the id
		// with slashes turned to dots, so a:b/c becomes biome.a.b.c, with that same fallback.
		return row.structure() ? class_2561.method_43470(HunterBestiaryJournal.fallbackName(id)) : class_2561.method_48321("biome." + id.method_12836() + "." + id.method_12832().replace('/', '.'), HunterBestiaryJournal.fallbackName(id));
	}
	public static class_5250 locationText(Location row) {
		// Adds two lines below the name: the dimension's fallback name with the row kind, then the
		// group size range and weight.
		return locationName(row).method_10852(class_2561.method_43470("\n" + HunterBestiaryJournal.fallbackName(row.dimension()) + " · " + (row.structure() ? "Structure" : "Biome") + "\nGroup " + row.min() + "–" + row.max() + " · Weight " + row.weight()));
	}

	private HunterBestiaryDetails() {}
}
