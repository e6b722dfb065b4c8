/*
 * Holds the origin and body catalog: the bundled JSON resource is parsed into records, validated,
 * and published through two static fields that reload code replaces, localDefinitions and
 * definitions. Id lookups go through a cached index that is rebuilt whenever definitions points to
 * a different object. It also provides data-pack overlay merging, "&"-separated dependency checks,
 * filtering by loaded ids, and row sizes for paged display.
 */
package dev.prince.grimwake;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.List;

public final class Catalog {
    public static final Gson JSON = new GsonBuilder()
            .setPrettyPrinting().create();

    public record Origin(String id, String name, String icon, String accent, int impact,
            String description, List<String> notes, String requires, String archetype) {}
    public record Body(String id, String race, String name, String entity,
            double health, double speed, double armor, double melee, double ranged,
            int sunDamage, int sunSlow, String requires, boolean baby, String combat,
            List<String> benefits) {}
    public record Definitions(List<Origin> origins, List<Body> bodies) {}

    /**
     * Assigned first so that definitions initially refers to the same object.
     */
    public static Definitions localDefinitions = defaults();
    public static Definitions definitions = localDefinitions;

    /**
     * Runs from the static initializer, so a missing or invalid bundled catalog makes loading this
     * class itself fail.
     */
    public static Definitions defaults() {
        try (var in = Catalog.class.getResourceAsStream("/grimwake-catalog.json")) {
            if (in == null) throw new IllegalStateException("Missing bundled catalog");
            var parsed = JSON.fromJson(new java.io.InputStreamReader(in,
                            java.nio.charset.StandardCharsets.UTF_8), Definitions.class);
            // Validation runs before the werewolf rewrite, which only clears the requires field.
            validate(parsed);
            // Werewolf bodies that require Bewitchment are offered without that requirement.
            return withoutWerewolfMod(parsed);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Matching bodies are rebuilt with requires set to "", which available treats as always
     * satisfied; all other bodies pass through unchanged.
     */
    private static Definitions withoutWerewolfMod(Definitions source) {
        return new Definitions(source.origins(), source.bodies().stream()
                .map(b -> "werewolf".equals(b.race()) && "bewitchment".equals(b.requires())
                        ? new Body(b.id(), b.race(), b.name(), b.entity(), b.health(),
                                b.speed(), b.armor(), b.melee(), b.ranged(), b.sunDamage(),
                                b.sunSlow(), "", b.baby(), b.combat(), b.benefits()) : b)
                .toList());
    }

    /**
     * Throws on the first bad entry rather than dropping it. At least one body is required while
     * origins may be empty, and each list holds at most 256; origin ids and icons must be
     * namespace:path, ids unique, impact 0..5, accent #RRGGBB and archetype null, hunter, vampire
     * or none.
     */
    public static void validate(Definitions source) {
        if (source == null || source.origins() == null || source.bodies() == null
                || source.bodies().isEmpty() || source.origins().size() > 256
                || source.bodies().size() > 256) {
            throw new IllegalArgumentException("Invalid catalog size");
        }
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (Origin o : source.origins()) {
            if (o == null || o.id() == null || !o.id().matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                    || o.name() == null || o.name().isBlank() || o.name().length() > 80
                    || !ids.add(o.id()) || o.impact() < 0 || o.impact() > 5
                    || o.accent() == null || !o.accent().matches("#[0-9a-fA-F]{6}")
                    || o.icon() == null || !o.icon().matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                    || o.description() == null || o.description().length() > 2000
                    || o.notes() == null || o.notes().size() > 16
                    || o.notes().stream().anyMatch(n -> n == null || n.length() > 500)
                    || (o.archetype() != null
                    && !java.util.Set.of("hunter", "vampire", "none")
                    .contains(o.archetype()))) {
                throw new IllegalArgumentException("Invalid origin definition");
            }
        }
        ids.clear();
        for (Body b : source.bodies()) {
            // Bodies are checked only for a unique non-null id, a non-null race, health in 1..100
            // and speed in 0.1..3.0, with NaN and infinity rejected.
            if (b == null || b.id() == null || !ids.add(b.id()) || b.race() == null
                    || !Double.isFinite(b.health()) || b.health() < 1 || b.health() > 100
                    || !Double.isFinite(b.speed()) || b.speed() < 0.1 || b.speed() > 3.0) {
                throw new IllegalArgumentException("Invalid body definition");
            }
        }
        // The size is measured on the pretty-printed JSON, so indentation counts toward the
        // 180000-character limit.
        if (JSON.toJson(source).length() > 180_000) {
            throw new IllegalArgumentException("Catalog exceeds network budget");
        }
    }

    /**
     * A patch's id, if present, must equal the id derived from its resource path; "remove": true
     * deletes the entry, and otherwise the patch replaces it wholesale, so fields absent from the
     * patch are not carried over from the previous entry.
     */
    public static void overlay(java.util.Map<String, Origin> origins, String id, com.google.gson.JsonObject patch) {
        if (patch.has("id") && !patch.get("id").getAsString().equals(id)) {
            throw new IllegalArgumentException("ID must match resource path: " + id);
        }
        if (patch.has("remove") && patch.get("remove").getAsBoolean()) {
            origins.remove(id);
            return;
        }
        // Writes the id into the caller's patch object so the parsed record always carries the
        // path-derived id.
        patch.addProperty("id", id);
        origins.put(id, JSON.fromJson(patch, Origin.class));
    }

    /**
     * Clauses are ANDed: "a & !b" holds only when a tests loaded and b does not; the -1 split
     * limit keeps a trailing empty clause, so "a&" fails, as does a bare "!".
     */
    public static boolean available(String dependency, java.util.function.Predicate<String> loaded) {
        if (dependency == null || dependency.isBlank()) return true;
        for (String clause : dependency.split("&", -1)) {
            clause = clause.trim();
            if (clause.isEmpty()) return false;
            boolean absent = clause.startsWith("!");
            String id = absent ? clause.substring(1) : clause;
            // A plain id must test true and a negated one false; the equality with absent covers
            // both cases.
            if (id.isBlank() || loaded.test(id) == absent) return false;
        }
        return true;
    }

    /**
     * Bodies may all be filtered out here, and validate is not re-run on the result.
     */
    public static Definitions filter(Definitions source, java.util.function.Predicate<String> loaded) {
        return new Definitions(
                source.origins().stream().filter(o -> available(o.requires(), loaded)).toList(),
                source.bodies().stream().filter(b -> available(b.requires(), loaded)).toList());
    }

    private record Index(Definitions source, java.util.Map<String, Origin> origins,
            java.util.Map<String, Body> bodies) {}
    /**
     * Compared by identity with definitions, so replacing the field triggers a rebuild while
     * changing the lists in place does not; concurrent callers may each build one, and the last
     * write stays.
     */
    private static volatile Index index;

    private static Index index() {
        Definitions current = definitions;
        Index previous = index;
        if (previous != null && previous.source == current) return previous;
        java.util.Map<String, Origin> origins = new java.util.HashMap<>();
        // putIfAbsent keeps the first entry when an id repeats.
        current.origins().forEach(o -> origins.putIfAbsent(o.id(), o));
        java.util.Map<String, Body> bodies = new java.util.HashMap<>();
        current.bodies().forEach(b -> bodies.putIfAbsent(b.id(), b));
        previous = new Index(current, origins, bodies);
        index = previous;
        return previous;
    }

    public static Origin origin(String id) {
        return id == null ? null : index().origins.get(id);
    }

    /**
     * Returns "" for an unknown id or the "none" archetype, the id itself when archetype is null,
     * and a fixed behaviour id for hunter and vampire.
     */
    public static String behavior(String id) {
        Origin o = origin(id);
        if (o == null) return "";
        if (o.archetype() == null) return id;
        return switch (o.archetype()) {
            case "hunter" -> "hunter:hunter";
            case "vampire" -> "basic_origins:vampire_initiate";
            default -> "";
        };
    }

    public static Body body(String id) {
        return id == null ? null : index().bodies.get(id);
    }

    public static final int PAGE_SIZE = 12;

    /** Splits up to one page of entries into rows of at most five, four and three. */
    public static int[] rowCounts(int total) {
        int remaining = Math.min(PAGE_SIZE, Math.max(0, total));
        java.util.List<Integer> rows = new java.util.ArrayList<>();
        for (int width = 5; width >= 3 && remaining > 0; width--) {
            int used = Math.min(width, remaining);
            rows.add(used);
            remaining -= used;
        }
        return rows.stream().mapToInt(Integer::intValue).toArray();
    }
}
