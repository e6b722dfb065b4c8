/*
 * Holds, as static state, the tunable look of the dark effects: a theme colour, themeLean, a
 * fallback Kind and per-id Kind overrides that kind(name) looks up. register installs a reload
 * listener that reads FILE. read first resets everything to the built-in defaults and then applies
 * the JSON, so each reload starts from the same base. A missing file or any exception restores the
 * defaults and clears loaded. Parsing clamps most values to 0..1, sizes to 0..4 and specks to
 * 0..16.
 */
package dev.prince.grimwake.cthulhu.eldritchtweaks.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_3264;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

import org.slf4j.LoggerFactory;

/**
 * The shared dark "void" base as its own data file: the baked look of each
 * effect KIND (pool size/darkness, band ring, hole, specks) plus the theme
 * colour. Ships a working default; a resource pack may replace it.
 */
public final class BlackLightStyle {

    public static final class_2960 FILE =
            new class_2960("grimwake_reborn", "eldritch_light/black_light.json");

    /**
     * A mutable set of numbers for one kind; the initial values here are the built-in fallback
     * look.
     */
    public static final class Kind {
    
        public float poolDark = 0.62f, haloDark = 0.50f, poolUv = 0.075f, haloUv = 0.11f;
        public float poolSize = 1.0f, haloSize = 1.0f;
        public float ringDark = 0.55f, ringUv = 0.30f, hole = 0.30f;
        public int specks = 7;

        /**
         * Copies field by field so that derived kinds never share an instance; any new field must
         * be added here and in parse.
         */
        Kind copy() {
            Kind k = new Kind();
            k.poolDark = poolDark;
            k.haloDark = haloDark;
            k.poolUv = poolUv;
            k.haloUv = haloUv;
            k.poolSize = poolSize;
            k.haloSize = haloSize;
            k.ringDark = ringDark;
            k.ringUv = ringUv;
            k.hole = hole;
            k.specks = specks;
            return k;
        }
    }

    /**
     * RGB components; read replaces them only with a three-element array and does not clamp them.
     */
    public static float[] uv = { 0.46f, 0.14f, 1.0f }; // violet theme colour
    public static float themeLean = 0.25f;

    // Two built-in overrides; a pack adds kinds by id.
    private static final Map<String, Kind> KINDS = new HashMap<>();
    /**
     * Returned for null or unknown names.
     */
    private static Kind fallback = new Kind();

    // introspection for tests
    public static int loadedKinds;
    /**
     * Set to true only after read completes.
     */
    public static boolean loaded;

    static {
        // Fills the maps at class load, so kind works before any reload has run.
        defaults();
    }

    /**
     * Built-in fish and eye start from a fresh Kind, not from any fallback a file supplies.
     */
    private static void defaults() {
        KINDS.clear();
        fallback = new Kind();
        uv = new float[] { 0.46f, 0.14f, 1.0f };
        themeLean = 0.25f;
        // Fish get a smaller pool.
        Kind fish = fallback.copy();
        fish.poolSize = 0.80f;
        KINDS.put("fish", fish);
        // Eyes get a lighter, less violet pool.
        Kind eye = fallback.copy();
        eye.poolDark = 0.55f;
        eye.poolUv = 0.070f;
        KINDS.put("eye", eye);
    }

    /**
     * Unknown ids share the single fallback object, so changing the result changes it for every
     * unknown id.
     */
    public static Kind kind(String name) {
        Kind k = name == null ? null : KINDS.get(name);
        return k == null ? fallback : k;
    }

    // ---- load ---------------------------------------------------------------

    static void read(JsonObject json) {
        // Resetting first drops keys and kinds left over from a previous file, while the built-in
        // fish and eye return unless the file names them.
        defaults();
        if (json.has("uv") && json.get("uv").isJsonArray() && json.getAsJsonArray("uv").size() == 3) {
            JsonArray a = json.getAsJsonArray("uv");
            uv = new float[] { a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat() };
        }
        if (json.has("theme_lean")) {
            themeLean = clamp(json.get("theme_lean").getAsFloat());
        }
        int n = 0;
        if (json.has("kinds") && json.get("kinds").isJsonObject()) {
            JsonObject kinds = json.getAsJsonObject("kinds");
            // The default block is parsed before the loop, so every other kind inherits its values
            // through fallback.copy() whatever the entry order.
            if (kinds.has("default") && kinds.get("default").isJsonObject()) {
                fallback = parse(kinds.getAsJsonObject("default"), new Kind());
                n++;
            }
            for (Map.Entry<String, JsonElement> e : kinds.entrySet()) {
                if (e.getKey().equals("default") || !e.getValue().isJsonObject()) {
                    continue;
                }
                // For {"default":{"hole":0.5},"ship":{"specks":3}}, ship ends up with hole 0.5 and
                // specks 3, and n becomes 2.
                KINDS.put(e.getKey(), parse(e.getValue().getAsJsonObject(), fallback.copy()));
                n++;
            }
        }
        // Counts only the kinds the file supplied, not the built-ins.
        loadedKinds = n;
        loaded = true;
    }

    private static Kind parse(JsonObject o, Kind base) {
        base.poolDark = f(o, "pool_dark", base.poolDark);
        base.haloDark = f(o, "halo_dark", base.haloDark);
        base.poolUv = f(o, "pool_uv", base.poolUv);
        base.haloUv = f(o, "halo_uv", base.haloUv);
        // Sizes bypass f, so a non-numeric value throws here; the listener catches it and restores
        // the defaults.
        base.poolSize = Math.max(0f, Math.min(4f, o.has("pool_size") ? o.get("pool_size").getAsFloat() : base.poolSize));
        base.haloSize = Math.max(0f, Math.min(4f, o.has("halo_size") ? o.get("halo_size").getAsFloat() : base.haloSize));
        base.ringDark = f(o, "ring_dark", base.ringDark);
        base.ringUv = f(o, "ring_uv", base.ringUv);
        base.hole = f(o, "hole", base.hole);
        if (o.has("specks")) {
            base.specks = Math.max(0, Math.min(16, o.get("specks").getAsInt()));
        }
        return base;
    }

    private static float f(JsonObject o, String key, float dflt) {
        JsonElement e = o.get(key);
        // A missing or non-primitive key keeps the inherited value.
        return e == null || !e.isJsonPrimitive() ? dflt : clamp(e.getAsFloat());
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    static void register() {
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(
                new SimpleSynchronousResourceReloadListener() {
                    @Override
                    public class_2960 getFabricId() {
                        return new class_2960("grimwake_reborn", "eldritch_black_light");
                    }

                    @Override
                    public void method_14491(class_3300 manager) {
                        try {
                            // An empty result means no pack provides FILE; the built-in look is
                            // used and loaded is cleared.
                            Optional<class_3298> res = manager.method_14486(FILE);
                            if (res.isEmpty()) {
                                defaults();
                                loaded = false;
                                return;
                            }
                            try (InputStreamReader in = new InputStreamReader(
                                    res.get().method_14482(), StandardCharsets.UTF_8)) {
                                // getAsJsonObject throws if the top level is not an object, which
                                // lands in the catch below.
                                read(JsonParser.parseReader(in).getAsJsonObject());
                            }
                        } catch (Exception e) {
                            defaults(); // never half-applied
                            loaded = false;
                            LoggerFactory.getLogger("Grimwake/Eldritch light")
                                    .warn("black_light.json not read, built-in look used: {}", e.toString());
                        }
                    }
                });
    }

    /**
     * Before any load it yields "false kinds 0 eye.ringUv 0.3 ship false".
     */
    public static String describeForTests() {
        return loaded + " kinds " + loadedKinds + " eye.ringUv " + BlackLightStyle.kind("eye").ringUv
                + " ship " + KINDS.containsKey("ship");
    }
}
