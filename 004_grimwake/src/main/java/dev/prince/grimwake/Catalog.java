/*
 * Holds the origin and body catalogue. defaults parses and validates the bundled JSON resource,
 * and the two static Definitions fields hold the active set, which CatalogReload replaces after
 * merging data-pack overlays. Lookups by id go through an index that is built lazily from
 * whichever Definitions object definitions points at, and rebuilt when that reference changes.
 * filter drops entries whose requires dependency is unmet, behavior maps an origin to a behavior
 * id, and rowCounts lays out one page of cards.
 */
package dev.prince.grimwake;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/** Origin and body catalogue loaded from {@code grimwake-catalog.json}. */
public final class Catalog {
    /**
     * Pretty printing also sets the serialized length that validate measures against its size
     * budget.
     */
    public static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();

    public record Origin(String id, String name, String icon, String accent, int impact, String description, List<String> notes, String requires, String archetype) {}
    public record Body(String id, String race, String name, String entity, double health, double speed, double armor, double melee, double ranged, int sunDamage, int sunSlow, String requires, boolean baby, String combat, List<String> benefits) {}
    public record Definitions(List<Origin> origins, List<Body> bodies) {}

    /**
     * Both fields start as the same object; CatalogReload and the server-stop hook always assign
     * them together.
     */
    public static Definitions localDefinitions = defaults();
    public static Definitions definitions = localDefinitions;

    /**
     * Throws IllegalStateException when the resource is missing or unreadable, and validate's
     * IllegalArgumentException passes through unwrapped. Because localDefinitions is initialised
     * from this method, either error surfaces during class initialisation.
     */
    public static Definitions defaults() {
        try (InputStream stream = Catalog.class.getResourceAsStream("/grimwake-catalog.json")) {
            if (stream == null) throw new IllegalStateException("Missing bundled catalog");
            Definitions data = JSON.fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8), Definitions.class);
            validate(data);
            return data;
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Rejects the whole catalogue at the first bad entry. At least one body is required, but the
     * origin list may be empty, and each list is capped at 256 entries.
     */
    public static void validate(Definitions data) {
        if (data == null || data.origins() == null || data.bodies() == null || data.bodies().isEmpty() || data.origins().size() > 256 || data.bodies().size() > 256) throw new IllegalArgumentException("Invalid catalog size");
        Set<String> ids = new HashSet<>();
        for (Origin o : data.origins()) {
            // Origin and icon ids must have the lowercase namespace:path form. The accent must be
            // # followed by six hex digits, impact must be 0 to 5, and archetype may be null or
            // one of hunter, vampire or none.
            if (o == null || o.id() == null || !o.id().matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || o.name() == null || o.name().isBlank() || o.name().length() > 80 || !ids.add(o.id()) || o.impact() < 0 || o.impact() > 5 || o.accent() == null || !o.accent().matches("#[0-9a-fA-F]{6}") || o.icon() == null || !o.icon().matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || o.description() == null || o.description().length() > 2000 || o.notes() == null || o.notes().size() > 16 || o.notes().stream().anyMatch(n -> n == null || n.length() > 500) || (o.archetype() != null && !Set.of("hunter", "vampire", "none").contains(o.archetype()))) throw new IllegalArgumentException("Invalid origin definition");
        }
        // Origin ids and body ids are checked for duplicates separately, so a body may share an id
        // with an origin.
        ids.clear();
        for (Body b : data.bodies()) {
            // A body needs a unique non-null id, a non-null race, a finite health from 1 to 100
            // and a finite speed from 0.1 to 3; its other fields are not checked.
            if (b == null || b.id() == null || !ids.add(b.id()) || b.race() == null || !Double.isFinite(b.health()) || b.health() < 1 || b.health() > 100 || !Double.isFinite(b.speed()) || b.speed() < 0.1 || b.speed() > 3) throw new IllegalArgumentException("Invalid body definition");
        }
        // The budget is measured on the pretty-printed JSON, so a catalogue that serializes to
        // 180,001 characters is rejected.
        if (JSON.toJson(data).length() > 180_000) throw new IllegalArgumentException("Catalog exceeds network budget");
    }

    /**
     * Mutates both the map and the JSON object. Because the path-derived id is written into json
     * before parsing, a file may omit id. A file with remove set to true deletes that id, and
     * nothing else in the file is read.
     */
    public static void overlay(Map<String, Origin> origins, String id, JsonObject json) {
        if (json.has("id") && !json.get("id").getAsString().equals(id)) throw new IllegalArgumentException("ID must match resource path: " + id);
        if (json.has("remove") && json.get("remove").getAsBoolean()) { origins.remove(id); return; }
        json.addProperty("id", id);
        origins.put(id, JSON.fromJson(json, Origin.class));
    }

    public static boolean available(String dependency, Predicate<String> installed) {
        // A null or blank requirement is always met, and a leading ! inverts the check; for
        // example, "!foo" passes only when foo is not installed.
        return dependency == null || dependency.isBlank() || (dependency.startsWith("!") ? !installed.test(dependency.substring(1)) : installed.test(dependency));
    }
    /**
     * Returns a new Definitions and leaves the input unchanged.
     */
    public static Definitions filter(Definitions data, Predicate<String> installed) { return new Definitions(data.origins().stream().filter(o -> available(o.requires(), installed)).toList(), data.bodies().stream().filter(b -> available(b.requires(), installed)).toList()); }

    private record Index(Definitions source, Map<String, Origin> origins, Map<String, Body> bodies) {}
    /**
     * The cache is keyed by the identity of the Definitions object it was built from; volatile
     * makes a rebuilt index visible across threads.
     */
    private static volatile Index index;

    private static Index index() {
        // definitions is read once, so the identity check and the build use the same snapshot even
        // if the catalogue is swapped in the meantime.
        Definitions data = definitions;
        Index cached = index;
        if (cached != null && cached.source == data) return cached;
        Map<String, Origin> origins = new HashMap<>();
        // putIfAbsent keeps the first entry when an id repeats.
        for (Origin origin : data.origins()) origins.putIfAbsent(origin.id(), origin);
        Map<String, Body> bodies = new HashMap<>();
        for (Body body : data.bodies()) bodies.putIfAbsent(body.id(), body);
        cached = new Index(data, origins, bodies);
        index = cached;
        return cached;
    }

    public static Origin origin(String id) { return id == null ? null : index().origins.get(id); }
    /** An explicit archetype maps to a built-in behavior; without one the origin ID itself is used. */
    public static String behavior(String id) {
        Origin o = origin(id);
        if (o == null) return "";
        // An archetype of none maps to "", as does an unknown id above.
        if (o.archetype() != null) return switch (o.archetype()) {
            case "hunter" -> "hunter:hunter";
            case "vampire" -> "basic_origins:vampire_initiate";
            default -> "";
        };
        return id;
    }
    public static Body body(String id) { return id == null ? null : index().bodies.get(id); }

    public static final int PAGE_SIZE = 12;
    /** Splits up to one page of cards into rows of at most 5, 4 and 3. */
    public static int[] rowCounts(int n) {
        // Clamps n to 0..12, then fills rows in the order 5, 4, 3. For example, n=7 gives [5, 2],
        // n=12 gives [5, 4, 3], n=30 is treated as 12, and n≤0 gives an empty array.
        int left = Math.min(PAGE_SIZE, Math.max(0, n));
        List<Integer> rows = new ArrayList<>();
        for (int capacity = 5; capacity >= 3 && left > 0; capacity--) { int used = Math.min(capacity, left); rows.add(used); left -= used; }
        return rows.stream().mapToInt(Integer::intValue).toArray();
    }
}
