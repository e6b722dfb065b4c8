/*
 * Bridges to Origins purely by reflection, and only when the installed Origins version string
 * starts with "1.10.". On server start, refresh registers placeholder origins for local catalog
 * entries that Origins lacks and merges them into the main layer. It then rebuilds
 * Catalog.definitions from the Origins registry combined with local rows. view finds the layer the
 * player must fill next and limits the catalog to that layer's choosable ids; validate and commit
 * use that view to check and apply a choice. Every Origins call goes through call, which caches
 * resolved methods, and SYNTHETIC holds the ids this class registered until the server stops.
 */
package dev.prince.grimwake;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

/**
 * Reflection bridge to Origins 1.10.x.
 */
public final class OriginsCompat {
    /**
     * Id of the primary layer; describe also uses its namespace, "origins", as the default
     * requirement.
     */
    private static final String MAIN = "origins:origin";
    /**
     * editable is true only while the layer has no selection, and required is true while the
     * player's component still lacks some layer's origin.
     */
    public record Context(String layer, String title, String selected, boolean primary, boolean editable, boolean required) {}
    public record View(Catalog.Definitions catalog, Context context) {}

    private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();
    /**
     * Written by refresh and cleared when the server stops; the registry loop in refresh uses it
     * to skip placeholders.
     */
    private static final Set<String> SYNTHETIC = new HashSet<>();
    /**
     * Computed once at class load; without an Origins mod it is false, and every public entry
     * point returns a neutral result.
     */
    private static final boolean ENABLED = FabricLoader.getInstance().getModContainer("origins")
            .map(mod -> mod.getMetadata().getVersion().getFriendlyString().startsWith("1.10.")).orElse(false);

    public static boolean enabled() {
        return ENABLED;
    }

    /**
     * Wraps a missing class in IllegalStateException, so version mismatches surface as runtime
     * errors on first use.
     */
    private static Class<?> type(String name) {
        try {
            return Class.forName("io.github.apace100.origins." + name);
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    public static Object call(Object target, String name, Object... args) {
        Class<?> owner = target instanceof Class<?> cls ? cls : target.getClass();
        // The key includes each argument's runtime class, so every argument must be non-null and
        // overloads are cached separately per argument types.
        String key = owner.getName() + name + Arrays.toString(Arrays.stream(args).map(arg -> arg.getClass().getName()).toArray());
        try {
            Method method = METHODS.get(key);
            if (method == null) {
                // Searches public methods, including inherited ones, and takes the first one whose
                // name, parameter count and argument types fit.
                for (Method candidate : owner.getMethods()) {
                    if (!candidate.getName().equals(name) || candidate.getParameterCount() != args.length) continue;
                    boolean matches = true;
                    for (int index = 0; index < args.length; index++) {
                        Class<?> expected = candidate.getParameterTypes()[index];
                        // Among primitive parameters only boolean accepts a Boolean argument; a
                        // parameter of any other primitive type never matches.
                        if (!expected.isInstance(args[index]) && !(expected == boolean.class && args[index] instanceof Boolean)) matches = false;
                    }
                    if (matches) {
                        method = candidate;
                        candidate.trySetAccessible();
                        METHODS.put(key, candidate);
                        break;
                    }
                }
            }
            // With no match, the NoSuchMethodException is rethrown below as IllegalStateException,
            // like every other reflective failure.
            if (method == null) throw new NoSuchMethodException(owner + "." + name);
            // A Class target means a static call, so the receiver is null.
            return method.invoke(target instanceof Class<?> ? null : target, args);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Origins bridge: " + name, exception);
        }
    }

    private static Object component(class_3222 player) {
        try {
            // Reads the static ORIGIN field of ModComponents and calls get with the player on it.
            return call(type("registry.ModComponents").getField("ORIGIN").get(null), "get", player);
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static Object layer(String id) {
        return call(type("origin.OriginLayers"), "getLayer", new class_2960(id));
    }

    private static Object registered(String id) {
        return call(type("origin.OriginRegistry"), "get", new class_2960(id));
    }

    private static boolean contains(String id) {
        return (Boolean) call(type("origin.OriginRegistry"), "contains", new class_2960(id));
    }

    /**
     * Returns an empty string both when no origin is set and for origins:empty, so callers only
     * need an isEmpty check.
     */
    private static String selected(Object component, Object layer) {
        Object value = call(component, "getOrigin", layer);
        if (value == null) return "";
        String id = call(value, "getIdentifier").toString();
        return id.equals("origins:empty") ? "" : id;
    }

    public static void init() {
        SculkGate.init();
        // refresh runs once the server has started; the placeholder set is dropped when it stops.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> refresh());
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> SYNTHETIC.clear());
    }

    public static void refresh() {
        if (!enabled()) return;
        // Cleared first so ids from a previous run are not skipped in the registry loop below.
        SYNTHETIC.clear();
        LinkedHashMap<String, Catalog.Origin> origins = new LinkedHashMap<>();
        // Seeded in local declaration order; later puts for an existing id replace the value but
        // keep its position.
        Catalog.localDefinitions.origins().forEach(origin -> origins.put(origin.id(), origin));
        Set<String> defaultIds = new HashSet<>();
        Catalog.defaults().origins().forEach(origin -> defaultIds.add(origin.id()));
        // In legacy mode, bundled origins that Origins doesn't know are dropped
        // and are not registered below.
        if (LegacyContent.active) origins.entrySet().removeIf(entry -> defaultIds.contains(entry.getKey()) && !contains(entry.getKey()));
        JsonArray synthetic = new JsonArray();
        Object layer = layer(MAIN);
        for (Catalog.Origin origin : Catalog.localDefinitions.origins()) {
            // Skips entries whose requirements are not installed, ids Origins already has, and
            // bundled ids in legacy mode.
            if (!Catalog.available(origin.requires(), Grimwake::installed) || contains(origin.id())
                    || LegacyContent.active && defaultIds.contains(origin.id())) continue;
            JsonObject json = new JsonObject();
            json.add("powers", new JsonArray());
            json.addProperty("name", origin.name());
            json.addProperty("description", origin.description());
            json.addProperty("icon", origin.icon());
            // Impact is capped at 3 for Origins, so a local impact of 5 is sent as 3.
            json.addProperty("impact", Math.min(3, origin.impact()));
            // Builds the origin from a JSON object with an empty powers array, so the placeholder
            // carries no powers.
            Object created = call(type("origin.Origin"), "fromJson", new class_2960(origin.id()), json);
            call(type("origin.OriginRegistry"), "register", created);
            SYNTHETIC.add(origin.id());
            synthetic.add(origin.id());
        }
        // The merge needs a main layer and at least one new id.
        if (layer != null && !synthetic.isEmpty()) {
            JsonObject patch = new JsonObject();
            patch.add("origins", synthetic);
            call(layer, "merge", patch);
        }
        // Every registry origin except origins:empty and this run's placeholders is rebuilt by
        // describe, reusing a local row with the same id when there is one.
        for (Object value : (Iterable<?>) call(type("origin.OriginRegistry"), "values")) {
            String id = call(value, "getIdentifier").toString();
            if (id.equals("origins:empty") || SYNTHETIC.contains(id)) continue;
            origins.put(id, describe(value, origins.get(id)));
        }
        Catalog.Definitions refreshed = new Catalog.Definitions(List.copyOf(origins.values()), Catalog.localDefinitions.bodies());
        Catalog.validate(refreshed);
        // Assigned only after Catalog.validate returns, so the previous definitions stay in place
        // if validation throws.
        Catalog.definitions = refreshed;
    }

    private static String text(Object value) {
        return value instanceof class_2561 line ? line.getString() : value.toString();
    }

    private static String limit(String value, int max) {
        // A 125-character value with max 120 becomes its first 119 characters plus an ellipsis,
        // 120 in all.
        return value.length() <= max ? value : value.substring(0, max - 1) + "\u2026";
    }

    /**
     * Returns the accent of the first local origin whose id equals this id once every "_initiate"
     * is removed, or whose name matches the title ignoring case. For example, x:mage matches
     * x:mage_initiate. With no match it returns a fixed grey.
     */
    static String siblingAccent(String id, String title) {
        for (Catalog.Origin origin : Catalog.localDefinitions.origins()) {
            String current = origin.id();
            boolean initiateLink = current.equals(id + "_initiate") || id.equals(current + "_initiate")
                    || current.replace("_initiate", "").equals(id.replace("_initiate", ""));
            if (initiateLink || origin.name().equalsIgnoreCase(title)) return origin.accent();
        }
        return "#B9B8A6";
    }

    /**
     * Lists at most four visible powers, each cut to 120 characters. Six visible powers give four
     * lines plus "+ 2 additional powers…", and hidden powers are not counted. Impact is clamped to
     * 0 through 5, and deeperdarker is required whenever SculkGate.origin accepts the id.
     */
    private static Catalog.Origin describe(Object origin, Catalog.Origin curated) {
        List<String> powers = new ArrayList<>();
        int total = 0;
        for (Object power : (Iterable<?>) call(origin, "getPowerTypes")) {
            if ((Boolean) call(power, "isHidden")) continue;
            total++;
            if (powers.size() < 4) powers.add(limit(text(call(power, "getName")) + " — " + text(call(power, "getDescription")), 120));
        }
        if (total > 4) powers.add("+ " + (total - 4) + " additional powers supplied by Origins.");
        // A placeholder line keeps the powers list from being empty.
        if (powers.isEmpty()) powers.add("Powers managed by Origins.");
        String id = call(origin, "getIdentifier").toString();
        // A local row keeps its own name, icon, accent and impact; description
        // and powers always come from Origins.
        return new Catalog.Origin(id,
                curated == null ? limit(text(call(origin, "getName")), 80) : curated.name(),
                curated == null ? class_7923.field_41178.method_10221(((class_1799) call(origin, "getDisplayItem")).method_7909()).toString() : curated.icon(),
                curated == null ? siblingAccent(id, text(call(origin, "getName"))) : curated.accent(),
                curated == null ? Math.max(0, Math.min(5, (Integer) call(call(origin, "getImpact"), "getImpactValue"))) : curated.impact(),
                limit(text(call(origin, "getDescription")), 360), powers,
                SculkGate.origin(id) ? "deeperdarker" : curated == null ? MAIN.split(":", 2)[0] : curated.requires(), "none");
    }

    /** Replaces derived origin entries with details read from Origins. */
    public static Catalog.Definitions localize(Catalog.Definitions local) {
        if (!enabled()) return local;
        return new Catalog.Definitions(local.origins().stream().map(origin -> {
            // Only entries with archetype none that Origins knows are rebuilt; the rest pass
            // through unchanged.
            if (!"none".equals(origin.archetype()) || !contains(origin.id())) return origin;
            boolean declared = Catalog.localDefinitions.origins().stream().anyMatch(candidate -> candidate.id().equals(origin.id()));
            // Local curated fields are kept only if the id is declared in the local catalog.
            return describe(registered(origin.id()), declared ? origin : null);
        }).toList(), local.bodies());
    }

    public static View view(class_3222 player) {
        // Without Origins, the whole filtered catalog is returned with no layer context.
        if (!enabled()) return new View(Catalog.filter(Catalog.definitions, Grimwake::installed), null);
        Object component = component(player);
        Object active = layer(MAIN);
        List<Object> layers = new ArrayList<>((Collection<?>) call(type("origin.OriginLayers"), "getLayers"));
        // Layers are ordered by Origins' own compareTo before searching.
        layers.sort((first, second) -> (Integer) call(first, "compareTo", second));
        for (Object candidate : layers) {
            // Picks the first enabled layer the player has not filled; if all are filled, the main
            // layer stays, and a missing main layer throws below.
            if ((Boolean) call(candidate, "isEnabled") && !(Boolean) call(component, "hasOrigin", candidate)) {
                active = candidate;
                break;
            }
        }
        if (active == null) throw new IllegalStateException("Origins has no primary layer");
        String layerId = call(active, "getIdentifier").toString();
        String selectedId = selected(component, active);
        Set<String> ids = new HashSet<>();
        // Only registered, choosable ids from the layer's list for this player are offered.
        for (Object originId : (List<?>) call(active, "getOrigins", player)) {
            String id = originId.toString();
            if (contains(id) && (Boolean) call(registered(id), "isChoosable")) ids.add(id);
        }
        // The current selection is added even when it is not choosable, so it stays visible.
        if (!selectedId.isEmpty()) ids.add(selectedId);
        Catalog.Definitions full = Catalog.filter(Catalog.definitions, Grimwake::installed);
        Catalog.Definitions restricted = new Catalog.Definitions(full.origins().stream().filter(origin -> ids.contains(origin.id())).toList(), full.bodies());
        return new View(restricted, new Context(layerId, text(class_2561.method_43471((String) call(active, "getTranslationKey"))), selectedId,
                layerId.equals(MAIN), selectedId.isEmpty(), !(Boolean) call(component, "hasAllOrigins")));
    }

    public static String validate(class_3222 player, String id) {
        if (!enabled()) return "";
        View view = view(player);
        // A player with a selection may only resubmit that same origin; all other ids are refused
        // before the availability check.
        if (!view.context.editable && !view.context.selected.equals(id)) return "Use another Origin Orb before changing your origin.";
        if (view.catalog.origins().stream().noneMatch(origin -> origin.id().equals(id))) return "That origin is unavailable in this layer.";
        return "";
    }

    public static boolean commit(class_3222 player, String id) {
        if (!enabled()) return true;
        View view = view(player);
        // A non-editable layer is left unchanged, and the result still reports whether it is the
        // main layer.
        if (!view.context.editable) return view.context.primary;
        Object component = component(player);
        // Both flags are read before setOrigin changes them.
        boolean hadOrigin = (Boolean) call(component, "hadOriginBefore");
        boolean completedBefore = (Boolean) call(component, "hasAllOrigins");
        call(component, "setOrigin", layer(view.context.layer), registered(id));
        call(component, "checkAutoChoosingLayers", player, false);
        call(component, "sync");
        boolean complete = (Boolean) call(component, "hasAllOrigins");
        // onChosen fires only on the transition to having every origin.
        if (complete && !completedBefore) call(type("component.OriginComponent"), "onChosen", player, hadOrigin);
        // The selecting flag stays true while some layer is still empty, and a second sync sends
        // it.
        call(component, "selectingOrigin", !complete);
        call(component, "sync");
        return view.context.primary;
    }

    private static class_2561 asText(Object value) {
        // Non-text values go through String.valueOf, so null becomes the text "null".
        return value instanceof class_2561 text ? text : class_2561.method_43470(String.valueOf(value));
    }

    private static String json(Object value) {
        return class_2561.class_2562.method_10867(asText(value));
    }

    /**
     * Returns one entry per enabled layer with a real origin, in Origins' sort order, with names
     * serialised as JSON text and a flag for the main layer.
     */
    public static List<Grimwake.LayerInfo> layers(class_3222 player) {
        if (!enabled()) return List.of();
        Object component = component(player);
        List<Object> origins = new ArrayList<>((Collection<?>) call(type("origin.OriginLayers"), "getLayers"));
        origins.sort((first, second) -> (Integer) call(first, "compareTo", second));
        List<Grimwake.LayerInfo> result = new ArrayList<>();
        for (Object layer : origins) {
            if (!(Boolean) call(layer, "isEnabled")) continue;
            Object origin = call(component, "getOrigin", layer);
            if (origin == null) continue;
            String id = call(origin, "getIdentifier").toString();
            if (id.equals("origins:empty")) continue;
            result.add(new Grimwake.LayerInfo(json(class_2561.method_43471((String) call(layer, "getTranslationKey"))), json(call(origin, "getName")), id, call(layer, "getIdentifier").toString().equals(MAIN)));
        }
        return result;
    }

    public record Details(String description, List<String[]> powers) {}

    public static Details details(String id) {
        if (enabled() && contains(id)) {
            Object origin = registered(id);
            List<String[]> powers = new ArrayList<>();
            for (Object power : (Iterable<?>) call(origin, "getPowerTypes")) {
                if ((Boolean) call(power, "isHidden")) continue;
                powers.add(new String[]{json(call(power, "getName")), json(call(power, "getDescription"))});
                // Stops after 64 visible powers.
                if (powers.size() >= 64) break;
            }
            return new Details(json(call(origin, "getDescription")), powers);
        }
        // Without Origins, or for an id Origins lacks, details come from the local catalog, or
        // null if the id is unknown there too.
        Catalog.Origin local = Catalog.origin(id);
        if (local == null) return null;
        List<String[]> powers = new ArrayList<>();
        for (String note : local.notes()) {
            int split = note.indexOf(" — ");
            // Splits at the first " — "; "Night Eyes — See in dark" gives title Night Eyes and
            // text See in dark. A note with no separator, or one starting with it, gets an empty
            // title.
            powers.add(split > 0 ? new String[]{json(note.substring(0, split)), json(note.substring(split + 3))} : new String[]{json(""), json(note)});
        }
        return new Details(json(local.description()), powers);
    }

    /** Syncs the stored character's origin with the player's primary Origins layer. */
    public static void reconcile(class_3222 player) {
        if (!enabled()) return;
        Object main = layer(MAIN);
        // With no main layer, nothing is reconciled.
        if (main == null) return;
        String actual = selected(component(player), main);
        CharacterStore store = CharacterStore.get(player.method_5682());
        CharacterStore.Character character = store.player(player.method_5667());
        if (actual.isEmpty()) {
            // No primary origin is set, so the character is no longer confirmed.
            if (character.confirmed) {
                character.confirmed = false;
                // store.method_80 is called only when a field actually changes.
                store.method_80();
            }
            return;
        }
        if (!actual.equals(character.origin)) {
            // Any active combat art is cancelled before the stored origin switches to the one
            // Origins reports.
            CombatArts.cancel(player, "");
            character.origin = actual;
            store.method_80();
        }
    }
}
