/*
 * Bridges Grimwake's origin catalog to the Origins mod, but only when Origins 1.10.x is loaded,
 * and reaches every Origins type through the cached reflective helper call. refresh rebuilds
 * Catalog.definitions from the local definitions plus the Origins registry, and registers local
 * origins that Origins lacks as power-less origins tracked in SYNTHETIC. init ties rebuilds to
 * server start and data-pack reloads, and tick retries while the shared dirty flag stays set.
 * view, validate and commit work out a player's active layer and offer, check and apply a choice.
 * reconcile then brings the stored character in line with the layers Origins holds.
 */
package dev.prince.grimwake;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads origin content from Origins by reflection, then matches it into Grimwake's own catalog.
 */
public final class OriginsCompat {
	/**
	 * layer is the id of the layer being edited and title its translated name. selected is the
	 * current pick, or "" when there is none. editable is true only when nothing is picked yet,
	 * and required is true while the player still lacks an origin in some layer.
	 */
	public record Context(String layer, String title, String selected,
			boolean primary, boolean editable, boolean required) {}

	/**
	 * context is null when Origins is not enabled, because view then skips all layer logic.
	 */
	public record View(Catalog.Definitions catalog, Context context) {}

	/**
	 * Lookups are cached by the declared target class, method name and the runtime classes of the
	 * arguments. equals and hashCode are overridden because a record's default equality compares
	 * the array field by reference, so an identical lookup would never hit the cache.
	 */
	private record CallKey(Class<?> type, String name, Class<?>[] args) {
		@Override
		public boolean equals(Object other) {
			return other instanceof CallKey that && type == that.type && name.equals(that.name)
					&& Arrays.equals(args, that.args);
		}

		@Override
		public int hashCode() {
			return (System.identityHashCode(type) * 31 + name.hashCode()) * 31 + Arrays.hashCode(args);
		}
	}

	/**
	 * Filled lazily by call; the concurrent map lets lookups from different threads share entries.
	 */
	private static final Map<CallKey, Method> METHODS = new ConcurrentHashMap<>();
	/**
	 * Holds the ids that refresh registered into Origins from local definitions. They are skipped
	 * when the registry is read back, so the local record stays authoritative. The set is cleared
	 * when the server stops.
	 */
	private static final Set<String> SYNTHETIC = new HashSet<>();
	private static final String MAIN = "origins:origin";
	/**
	 * Evaluated once when the class loads. It is true only if a mod with id "origins" is present
	 * and its version string starts with "1.10.". Every public entry point checks it first.
	 */
	private static final boolean ENABLED = FabricLoader.getInstance().getModContainer("origins")
			.map(mod -> mod.getMetadata().getVersion().getFriendlyString().startsWith("1.10."))
			.orElse(false);

	public static boolean enabled() {
		return ENABLED;
	}

	/**
	 * Names are resolved relative to the io.github.apace100.origins package, and any lookup
	 * failure is rethrown unchecked.
	 */
	private static Class<?> type(String name) {
		try {
			return Class.forName("io.github.apace100.origins." + name);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Passing a Class as target means a static call with a null receiver; otherwise the runtime
	 * class of target is searched. The first public method with a matching name and arity, whose
	 * parameters each accept the argument, is used and cached.
	 */
	public static Object call(Object target, String name, Object... args) {
		Class<?> cls = target instanceof Class<?> asClass ? asClass : target.getClass();
		Class<?>[] types = new Class<?>[args.length];
		for (int i = 0; i < types.length; i++) types[i] = args[i].getClass();
		CallKey key = new CallKey(cls, name, types);
		try {
			Method method = METHODS.get(key);
			if (method == null) {
				for (Method candidate : cls.getMethods()) {
					if (!candidate.getName().equals(name)
							|| candidate.getParameterCount() != args.length) continue;
					boolean fits = true;
					for (int i = 0; i < args.length; i++) {
						Class<?> expected = candidate.getParameterTypes()[i];
						// isInstance is false for primitive parameter types, so a Boolean argument
						// is accepted for a boolean parameter. For example, call(comp,
						// "selectingOrigin", false) still matches selectingOrigin(boolean).
						if (!expected.isInstance(args[i])
								&& !(expected == boolean.class && args[i] instanceof Boolean)) {
							fits = false;
						}
					}
					if (fits) {
						method = candidate;
						method.trySetAccessible();
						METHODS.put(key, candidate);
						break;
					}
				}
			}
			if (method == null) throw new NoSuchMethodException(cls + "." + name);
			// Failures in both lookup and invocation surface as IllegalStateException named after
			// the method, so callers catching RuntimeException handle them uniformly.
			return method.invoke(target instanceof Class<?> ? null : target, args);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Origins bridge: " + name, e);
		}
	}

	/**
	 * Reads the static ORIGIN field of registry.ModComponents and calls get on it with the player.
	 */
	private static Object component(class_3222 player) {
		try {
			return call(type("registry.ModComponents").getField("ORIGIN").get(null), "get", player);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object layer(String id) {
		return call(type("origin.OriginLayers"), "getLayer", new class_2960(id));
	}

	private static Object registered(String id) {
		return call(type("origin.OriginRegistry"), "get", new class_2960(id));
	}

	private static boolean contains(String id) {
		return (boolean) call(type("origin.OriginRegistry"), "contains", new class_2960(id));
	}

	/**
	 * Both a null origin and origins:empty map to "", so every caller treats them the same as no
	 * selection.
	 */
	private static String selected(Object component, Object layer) {
		Object o = call(component, "getOrigin", layer);
		if (o == null) return "";
		String id = call(o, "getIdentifier").toString();
		return id.equals("origins:empty") ? "" : id;
	}

	/**
	 * Only ids still present in the registry are kept, and a null layer yields an empty set.
	 */
	private static Set<String> originIds(Object layer, class_3222 player) {
		Set<String> ids = new HashSet<>();
		if (layer == null) return ids;
		for (Object key : (List<?>) call(layer, "getOrigins", player)) {
			String id = key.toString();
			if (contains(id)) ids.add(id);
		}
		return ids;
	}

	/**
	 * On stop, all state is reset so the next server starts fresh. lastTry goes back to
	 * Integer.MIN_VALUE / 2 (-1073741824), so the first retry passes the 20-count gap without int
	 * overflow for counter values up to 1073741823.
	 */
	public static void init() {
		SculkGate.init();
		ServerLifecycleEvents.SERVER_STARTED.register(server -> refreshSafely("server start"));
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> { SYNTHETIC.clear();
			dirty = false; reloading = false; lastTry = Integer.MIN_VALUE / 2; });
		// The reload start is remembered for the timeout in tick. When the reload ends, a rebuild
		// runs only if something marked the list dirty.
		ServerLifecycleEvents.START_DATA_PACK_RELOAD.register((server, manager) -> {
			reloading = true; reloadStart = server.method_3780(); });
		ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, manager, success) -> {
			reloading = false; if (dirty) refreshSafely(success ? "reload" : "failed reload"); });
		ServerTickEvents.END_SERVER_TICK.register(OriginsCompat::tick);
	}

	/** Schedules a rebuild of the origin list once no data-pack reload is running. */
	public static void markDirty() { if (enabled()) dirty = true; }
	/**
	 * True while a data-pack reload is in progress, as flagged by the lifecycle events or cleared
	 * by the timeout in tick.
	 */
	public static boolean unsettled() { return enabled() && reloading; }

	private static void tick(MinecraftServer server) {
		if (!enabled()) return;
		// A reload flag older than 100 counts is treated as over and forces a rebuild, so
		// reloading cannot stay set indefinitely.
		if (reloading && server.method_3780() - reloadStart > 100) {
			reloading = false; dirty = true;
		}
		// Retry a pending rebuild at most every 20 ticks, and only outside a reload.
		if (!reloading && dirty && server.method_3780() - lastTry >= 20) {
			lastTry = server.method_3780(); refreshSafely("retry");
		}
	}

	/**
	 * Returns true when Origins is disabled. A false result from refresh, such as a missing main
	 * layer, leaves dirty set so tick retries it. Failure logs are throttled to one per 60 seconds
	 * of wall-clock time.
	 */
	public static boolean refreshSafely(String why) {
		if (!enabled()) return true;
		try {
			boolean ok = refresh();
			dirty = !ok;
			return ok;
		} catch (RuntimeException | LinkageError e) {
			// The previous live catalog is deliberately retained: a malformed or mid-rebuild
			// Origins registry must not erase every origin from the menu and commit path.
			dirty = true;
			long now = System.currentTimeMillis();
			if (now - lastFailLog > 60_000L) {
				lastFailLog = now;
				LOG.error("Grimwake origin list rebuild failed (" + why + "); keeping the last list of "
						+ Catalog.definitions.origins().size() + " origins and retrying", e);
			}
			return false;
		}
	}
	/**
	 * reloadStart and lastTry hold counter values from method_3780; lastFailLog holds
	 * System.currentTimeMillis.
	 */
	private static int reloadStart;
	private static int lastTry = Integer.MIN_VALUE / 2;
	private static long lastFailLog;

	/**
	 * These ids are ignored when reading the registry and are never offered by view.
	 */
	public static final Set<String> RETIRED = Set.of("basic_origins:cragbound", "basic_origins:blade_dancer",
			"fortune_seeker:fortune_seeker");
	/**
	 * volatile because these flags are written from lifecycle callbacks and read in tick.
	 */
	private static volatile boolean dirty;
	private static volatile boolean reloading;
	private static final Logger LOG = LoggerFactory.getLogger("Grimwake");

	/**
	 * Lays the local definitions over the live ones. If the merged list fails validation, the
	 * larger of the two origin lists is used instead, always with the local bodies.
	 */
	public static Catalog.Definitions overlayLocal(Catalog.Definitions live, Catalog.Definitions local) {
		// Local entries go in first, so they keep their order and win on any shared id. For
		// example, local [a,b] and live [b,c] give [a,b] from local followed by c from live.
		LinkedHashMap<String, Catalog.Origin> merged = new LinkedHashMap<>();
		local.origins().forEach(o -> merged.put(o.id(), o));
		for (Catalog.Origin o : live.origins()) merged.putIfAbsent(o.id(), o);
		Catalog.Definitions out = new Catalog.Definitions(List.copyOf(merged.values()), local.bodies());
		try {
			Catalog.validate(out);
			return out;
		} catch (IllegalArgumentException tooBig) {
			// On a tie the local definitions win.
			return local.origins().size() >= live.origins().size() ? local
					: new Catalog.Definitions(live.origins(), local.bodies());
		}
	}

	public static boolean refresh() {
		if (!enabled()) return true;
		// Without the main layer nothing can be merged, so the catalog stays as it is and the
		// caller sees false.
		Object main = layer(MAIN);
		if (main == null) return false;

		// This snapshot of the current catalog is the fallback for unreadable entries and the
		// baseline for the shrink check below.
		Map<String, Catalog.Origin> before = new HashMap<>();
		Catalog.definitions.origins().forEach(o -> before.put(o.id(), o));
		// Forget synthetic origins that are no longer in the Origins registry.
		SYNTHETIC.removeIf(id -> !contains(id));

		// Start from the local definitions; registry entries are merged over them below.
		LinkedHashMap<String, Catalog.Origin> merged = new LinkedHashMap<>();
		Catalog.localDefinitions.origins().forEach(o -> merged.put(o.id(), o));

		Set<String> bundledIds = new HashSet<>();
		Catalog.defaults().origins().forEach(o -> bundledIds.add(o.id()));
		// With legacy content active, bundled origins that Origins does not know are dropped.
		if (LegacyContent.active)
			merged.entrySet().removeIf(e -> bundledIds.contains(e.getKey()) && !contains(e.getKey()));
		// Local origins missing from Origins are registered there as power-less origins.
		JsonArray additions = new JsonArray();
		for (Catalog.Origin o : Catalog.localDefinitions.origins()) {
			if (!Catalog.available(o.requires(), Grimwake::installed)
					|| contains(o.id())
					|| LegacyContent.active && bundledIds.contains(o.id())) continue;
			JsonObject json = new JsonObject();
			json.add("powers", new JsonArray());
			json.addProperty("name", o.name());
			json.addProperty("description", o.description());
			json.addProperty("icon", o.icon());
			json.addProperty("impact", Math.min(3, o.impact()));
			// fromJson receives the id and the built JSON, and the result goes into
			// OriginRegistry. The impact written into the JSON is capped at 3.
			Object created = call(type("origin.Origin"), "fromJson",
					new class_2960(o.id()), json);
			call(type("origin.OriginRegistry"), "register", created);
			SYNTHETIC.add(o.id());
			additions.add(o.id());
		}
		// The new ids are merged into the main layer's origins list in one call, so synthetic
		// origins become selectable there.
		if (!additions.isEmpty()) {
			JsonObject extra = new JsonObject();
			extra.add("origins", additions);
			call(main, "merge", extra);
		}

		int read = 0, kept = 0;
		for (Object value : (Iterable<?>) call(type("origin.OriginRegistry"), "values")) {
			// Identity first: without it there is nothing to merge or describe, and the entry is
			// skipped with a count instead of aborting the whole rebuild.
			String id;
			try { id = call(value, "getIdentifier").toString(); } catch (RuntimeException e) { kept++; continue; }
			// Synthetic and retired ids are skipped, so a synthetic origin keeps its local record
			// instead of the power-less copy.
			if (id.equals("origins:empty") || SYNTHETIC.contains(id) || RETIRED.contains(id)) continue;
			try {
				// describe receives the existing entry, so local name, icon, accent and impact
				// survive while the registry supplies description and notes.
				merged.put(id, describe(value, merged.get(id)));
				read++;
			} catch (RuntimeException | LinkageError e) {
				// An origin that cannot be read keeps whatever entry it had.
				kept++;
				Catalog.Origin last = merged.containsKey(id) ? merged.get(id) : before.get(id);
				if (last != null) merged.put(id, last);
				// kept also counts identity failures, so fewer than three warnings may appear when
				// those come first.
				if (kept <= 3) LOG.warn("Grimwake could not read origin " + id + " from Origins; keeping its last entry", e);
			}
		}
		// Refuses a rebuild that read nothing and would shrink the list. For example, with 30
		// origins before, only 12 local ones merged and read at 0, it returns false, leaves the
		// catalog untouched and dirty stays set.
		if (read == 0 && before.size() > merged.size())
			return false;
		Catalog.Definitions result = fit(new Catalog.Definitions(
				List.copyOf(merged.values()), Catalog.localDefinitions.bodies()));
		// validate can throw, and refreshSafely catches that while keeping the previous catalog.
		Catalog.validate(result);
		Catalog.definitions = result;
		LOG.info("Grimwake origin list: {} origins ({} from Origins{})", result.origins().size(),
				read, kept > 0 ? ", " + kept + " kept from before" : "");
		return true;
	}

	/**
	 * The serialized definitions have to stay within 175000 characters, so descriptions and notes
	 * are trimmed in steps until they fit. Ids, names, icons and order are never changed.
	 */
	static Catalog.Definitions fit(Catalog.Definitions defs) {
		// Each step gives how many notes to keep, the note length and the description length. For
		// example, step one keeps 2 notes of up to 100 characters and descriptions of up to 240,
		// and step three drops all notes and keeps 120-character descriptions.
		if (Catalog.JSON.toJson(defs).length() <= 175000) return defs;
		int[][] steps = {{2, 100, 240}, {1, 80, 160}, {0, 0, 120}, {0, 0, 40}};
		for (int[] step : steps) {
			Catalog.Definitions trimmed = trim(defs, step[0], step[1], step[2]);
			if (Catalog.JSON.toJson(trimmed).length() <= 175000) {
				LOG.warn("Grimwake origin list is big ({} origins); notes shortened to fit the menu",
						defs.origins().size());
				return trimmed;
			}
		}
		// The last resort has no notes and empty descriptions, and it is returned without checking
		// the length again.
		return trim(defs, 0, 0, 0);
	}

	/**
	 * A descLen of zero or less blanks the description. Math.max keeps limit's n at 2 or more, so
	 * substring(0, n - 1) never sees a negative end.
	 */
	private static Catalog.Definitions trim(Catalog.Definitions defs, int notes, int noteLen, int descLen) {
		return new Catalog.Definitions(defs.origins().stream().map(o -> new Catalog.Origin(
				o.id(), o.name(), o.icon(), o.accent(), o.impact(),
				descLen <= 0 ? "" : limit(o.description(), descLen),
				o.notes().stream().limit(notes).map(n -> limit(n, Math.max(2, noteLen))).toList(),
				o.requires(), o.archetype())).toList(), defs.bodies());
	}

	/**
	 * A class_2561 value is flattened with getString; anything else falls back to toString.
	 */
	private static String text(Object value) {
		return value instanceof class_2561 message ? message.getString() : value.toString();
	}

	/**
	 * Keeps n - 1 characters plus an ellipsis, so the result is exactly n long. A 130-character
	 * note with n = 120 becomes 119 characters followed by "…".
	 */
	private static String limit(String value, int n) {
		return value.length() <= n ? value : value.substring(0, n - 1) + "\u2026";
	}

	/**
	 * Finds a local origin whose id differs only by an "_initiate" suffix, or whose name matches
	 * ignoring case. The first match in local order supplies the accent, and "#B9B8A6" is the
	 * fixed fallback.
	 */
	static String siblingAccent(String id, String name) {
		for (Catalog.Origin o : Catalog.localDefinitions.origins())
			if (o.id().equals(id + "_initiate") || id.equals(o.id() + "_initiate")
					|| o.id().replace("_initiate", "").equals(id.replace("_initiate", ""))
					|| o.name().equalsIgnoreCase(name)) return o.accent();
		return "#B9B8A6";
	}

	/**
	 * Hidden powers are neither listed nor counted. The first four visible ones become notes of at
	 * most 120 characters, so seven visible powers give four notes plus "+ 3 additional powers
	 * supplied by Origins.". When the origin belongs to SculkGate, requires is "deeperdarker" even
	 * if an own record exists. The archetype is always "none".
	 */
	private static Catalog.Origin describe(Object value, Catalog.Origin own) {
		List<String> notes = new ArrayList<>();
		int visible = 0;
		for (Object power : (Iterable<?>) call(value, "getPowerTypes")) {
			if ((boolean) call(power, "isHidden")) continue;
			visible++;
			if (notes.size() < 4)
				notes.add(limit(text(call(power, "getName")) + " — "
						+ text(call(power, "getDescription")), 120));
		}
		if (visible > 4) notes.add("+ " + (visible - 4) + " additional powers supplied by Origins.");
		if (notes.isEmpty()) notes.add("Powers managed by Origins.");
		String id = call(value, "getIdentifier").toString();
		// An own record wins on name, icon, accent, impact and requirement; the registry always
		// supplies the description and the power notes.
		return new Catalog.Origin(id, own != null ? own.name()
				: limit(text(call(value, "getName")), 80),
				own != null ? own.icon()
						: class_7923.field_41178.method_10221(((class_1799) call(value, "getDisplayItem")).method_7909()).toString(),
				own != null ? own.accent() : siblingAccent(id, text(call(value, "getName"))),
				own != null ? own.impact() : Math.max(0, Math.min(5,
						(int) call(call(value, "getImpact"), "getImpactValue"))),
				limit(text(call(value, "getDescription")), 360), notes,
				SculkGate.origin(id) ? "deeperdarker" : own != null ? own.requires() : "origins",
				"none");
	}

	/**
	 * Re-describes origins without an archetype from Origins' registry. Origins with an archetype,
	 * or unknown to Origins, keep their record as given.
	 */
	public static Catalog.Definitions localize(Catalog.Definitions defs) {
		// Returns the input unchanged when Origins is disabled.
		if (!enabled()) return defs;
		return new Catalog.Definitions(defs.origins().stream().map(o -> {
			// A record that matches no local id is rebuilt entirely from the registry, including
			// name, icon and accent.
			if ("none".equals(o.archetype()) && contains(o.id())) {
				// Locally defined origins keep their own name, icon and accent.
				boolean nativeId = Catalog.localDefinitions.origins().stream()
						.anyMatch(local -> local.id().equals(o.id()));
				return describe(registered(o.id()), nativeId ? o : null);
			}
			return o;
		}).toList(), defs.bodies());
	}

	public static View view(class_3222 player) {
		// With Origins disabled, every installed origin is offered and the context is null.
		if (!enabled()) {
			return new View(Catalog.filter(Catalog.definitions, Grimwake::installed), null);
		}
		Object comp = component(player);
		Object current = layer(MAIN);
		List<Object> layers = new ArrayList<>((Collection<?>) call(type("origin.OriginLayers"), "getLayers"));
		// Layers are ordered by their own compareTo. The first enabled layer the player has no
		// origin in becomes current; if every layer is filled, current stays the main layer.
		layers.sort((a, b) -> (Integer) call(a, "compareTo", b));
		for (Object candidate : layers) {
			if ((boolean) call(candidate, "isEnabled") && !(boolean) call(comp, "hasOrigin", candidate)) {
				current = candidate; break;
			}
		}
		if (current == null) throw new IllegalStateException("Origins has no primary layer");
		String id = call(current, "getIdentifier").toString();
		String choice = selected(comp, current);

		Set<String> allowed = new HashSet<>();
		for (Object key : (List<?>) call(current, "getOrigins", player)) {
			String origin = key.toString();
			// Only origins that exist and are choosable are offered, but the player's current
			// choice is added back even when it is not choosable.
			if (contains(origin) && (boolean) call(registered(origin), "isChoosable")) allowed.add(origin);
		}
		if (!choice.isEmpty()) allowed.add(choice);
		if (!id.equals(MAIN))
			// Origins of the primary layer are only offered in the primary layer.
			allowed.removeAll(originIds(layer(MAIN), player));
		// Retired origins are never offered.
		allowed.removeAll(RETIRED);
		// heal runs before filtering, so registered origins missing from the catalog can still
		// appear in this view.
		heal(allowed);

		Catalog.Definitions defs = Catalog.filter(Catalog.definitions, Grimwake::installed);
		return new View(new Catalog.Definitions(defs.origins().stream()
				.filter(o -> allowed.contains(o.id())).toList(), defs.bodies()),
				new Context(id, text(class_2561.method_43471((String) call(current, "getTranslationKey"))),
						choice, id.equals(MAIN), choice.isEmpty(), !(boolean) call(comp, "hasAllOrigins")));
	}

	/**
	 * Adds registered origins that the catalog lacks, so the menu can offer them, and then
	 * schedules a full rebuild.
	 */
	private static void heal(Set<String> ids) {
		// Ids already in the catalog or unknown to Origins are skipped.
		List<Catalog.Origin> missing = new ArrayList<>();
		for (String id : ids) {
			if (Catalog.origin(id) != null || !contains(id)) continue;
			try {
				Catalog.Origin own = Catalog.localDefinitions.origins().stream()
						.filter(o -> o.id().equals(id)).findFirst().orElse(null);
				missing.add(describe(registered(id), own));
			} catch (RuntimeException | LinkageError ignored) {
				// An origin that cannot be described is skipped; the others are still added.
			}
		}
		if (missing.isEmpty()) return;
		ArrayList<Catalog.Origin> grown = new ArrayList<>(Catalog.definitions.origins());
		grown.addAll(missing);
		try {
			// If the grown list fails fit or validation, the catalog stays as it was, but
			// markDirty still schedules a full rebuild.
			Catalog.Definitions next = fit(new Catalog.Definitions(List.copyOf(grown), Catalog.definitions.bodies()));
			Catalog.validate(next);
			Catalog.definitions = next;
		}
		catch (IllegalArgumentException ignored) { }
		markDirty();
	}

	/**
	 * An empty string means the choice is accepted. The checks run in this order: main-layer
	 * origins outside the main layer, then a locked selection, then availability in the current
	 * view.
	 */
	public static String validate(class_3222 player, String id) {
		if (!enabled()) return "";
		View view = view(player);
		if (!view.context.primary && originIds(layer(MAIN), player).contains(id)) {
			return "Choose races and origins only in the primary Origin layer.";
		}
		if (!view.context.editable && !view.context.selected.equals(id)) {
			return "Use another Origin Orb before changing your origin.";
		}
		if (view.catalog.origins().stream().noneMatch(o -> o.id().equals(id))) {
			return "That origin is unavailable in this layer.";
		}
		return "";
	}

	public static boolean commit(class_3222 player, String id) {
		if (!enabled()) return true;
		View view = view(player);
		// A locked layer changes nothing; the result is still the primary flag, as in a successful
		// commit.
		if (!view.context.editable) return view.context.primary;
		Object comp = component(player);
		// Both flags are read before setOrigin so that onChosen fires only on the transition to
		// all layers chosen, and gets the earlier hadOriginBefore value.
		boolean before = (boolean) call(comp, "hadOriginBefore");
		boolean hadAll = (boolean) call(comp, "hasAllOrigins");
		call(comp, "setOrigin", layer(view.context.layer), registered(id));
		call(comp, "checkAutoChoosingLayers", player, false);
		call(comp, "sync");
		// When this selection completes all layers, Origins' chosen callback runs.
		boolean all = (boolean) call(comp, "hasAllOrigins");
		if (all && !hadAll) call(type("component.OriginComponent"), "onChosen", player, before);
		// selectingOrigin stays true while any layer still lacks an origin, and a second sync
		// publishes that state.
		call(comp, "selectingOrigin", !all);
		call(comp, "sync");
		return view.context.primary;
	}

	/**
	 * Anything that is not a class_2561 is wrapped with method_43470 around its String.valueOf
	 * text, so a null value becomes "null".
	 */
	private static class_2561 asText(Object value) {
		return value instanceof class_2561 message
				? message : class_2561.method_43470(String.valueOf(value));
	}

	/** Serializes as text component JSON, so translations survive. */
	private static String json(Object value) {
		return class_2561.class_2562.method_10867(asText(value));
	}

	/**
	 * Returns an empty list when Origins is disabled. Layers are sorted the same way as in view.
	 */
	public static List<Grimwake.LayerInfo> layers(class_3222 player) {
		if (!enabled()) return List.of();
		Object comp = component(player);
		List<Object> all = new ArrayList<>((Collection<?>) call(type("origin.OriginLayers"), "getLayers"));
		all.sort((a, b) -> (Integer) call(a, "compareTo", b));
		List<Grimwake.LayerInfo> out = new ArrayList<>();
		for (Object layer : all) {
			if (!(boolean) call(layer, "isEnabled")) continue;
			Object selectedOrigin = call(comp, "getOrigin", layer);
			if (selectedOrigin == null) continue;
			String id = call(selectedOrigin, "getIdentifier").toString();
			// Layers without a chosen origin are left out.
			if (id.equals("origins:empty")) continue;
			// Each entry holds the layer title JSON, the origin name JSON, the origin id and
			// whether the layer is the main one.
			out.add(new Grimwake.LayerInfo(json(class_2561.method_43471((String) call(layer, "getTranslationKey"))),
					json(call(selectedOrigin, "getName")), id,
					call(layer, "getIdentifier").toString().equals(MAIN)));
		}
		return out;
	}

	/**
	 * description is component JSON, and each powers element is a two-item array of name JSON and
	 * description JSON.
	 */
	public record Details(String description, List<String[]> powers) {}

	/**
	 * Description and power texts as component JSON: from Origins when it knows the origin,
	 * otherwise from the catalog notes.
	 */
	public static Details details(String id) {
		// Returns null when the id is known to neither Origins nor the catalog.
		if (enabled() && contains(id)) {
			Object origin = registered(id);
			List<String[]> powers = new ArrayList<>();
			for (Object power : (Iterable<?>) call(origin, "getPowerTypes")) {
				if ((boolean) call(power, "isHidden")) continue;
				powers.add(new String[] {json(call(power, "getName")), json(call(power, "getDescription"))});
				// At most 64 powers are listed.
				if (powers.size() >= 64) break;
			}
			return new Details(json(call(origin, "getDescription")), powers);
		}
		Catalog.Origin own = Catalog.origin(id);
		if (own == null) return null;
		List<String[]> powers = new ArrayList<>();
		for (String note : own.notes()) {
			// The separator " — " is three characters, hence split + 3. A note without it, or
			// starting with it, becomes a power with an empty name.
			int split = note.indexOf(" — ");
			powers.add(split > 0
					? new String[] {json(note.substring(0, split)), json(note.substring(split + 3))}
					: new String[] {json(""), json(note)});
		}
		return new Details(json(own.description()), powers);
	}

	/**
	 * Brings the stored character in line with Origins: clears primary-layer origins held in other
	 * layers, unconfirms the character when the primary layer is empty, and records a changed origin.
	 */
	public static void reconcile(class_3222 player) {
		// Does nothing when Origins is disabled or the main layer is missing.
		if (!enabled()) return;
		Object main = layer(MAIN);
		if (main == null) return;
		Object comp = component(player);
		java.util.Set<String> primaryIds = originIds(main, player);
		// This local dirty shadows the static field, which this method never changes.
		boolean dirty = false;
		for (Object candidate : (Collection<?>) call(type("origin.OriginLayers"), "getLayers")) {
			if (call(candidate, "getIdentifier").toString().equals(MAIN)) continue;
			if (!(boolean) call(candidate, "isEnabled")) continue;
			String duplicate = selected(comp, candidate);
			// A non-main layer that holds an origin also listed in the main layer is reset to
			// origins:empty, and sync runs once after all such layers are cleared.
			if (duplicate.isEmpty() || !primaryIds.contains(duplicate)) continue;
			call(comp, "setOrigin", candidate, registered("origins:empty"));
			dirty = true;
		}
		if (dirty) call(comp, "sync");
		String actual = selected(comp, main);
		CharacterStore store = CharacterStore.get(player.method_5682());
		CharacterStore.Character character = store.player(player.method_5667());
		// An empty main layer unlocks a confirmed character once and records that in OriginLedger;
		// a character that is already unconfirmed is left alone.
		if (actual.isEmpty()) {
			if (character.confirmed) {
				character.confirmed = false;
				store.method_80();
				OriginLedger.note(store, player.method_5667(), character.origin,
						"unlocked (Origins layer empty: orb or removed origin)", "server");
			}
			return;
		}
		// A changed origin cancels any CombatArts state, stores the new origin and records both
		// the old and new ids in OriginLedger.
		if (!actual.equals(character.origin)) {
			CombatArts.cancel(player, "");
			String was = character.origin;
			character.origin = actual;
			store.method_80();
			OriginLedger.changed(store, player.method_5667(), was, actual, "origins", "server");
		}
	}
}
