/*
 * Loads and saves the two JSON files, races.json and recipes.json, in a grimwake_reborn folder
 * under the Fabric config directory. Every reader goes through read, which writes the built-in
 * default object when the file is absent and returns it when the file cannot be read or parsed.
 * Each public reader then catches malformed content on its own and substitutes defaults. The
 * disabled race set is held in a volatile field that is only ever replaced whole with an immutable
 * set, while the recipe readers reparse the file on every call.
 */
package dev.prince.grimwake;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes config/grimwake_reborn/. The files are regenerated if they go missing.
 */
public final class ModConfig {

    /**
     * Resolved once when the class loads, so the Fabric loader must already be running the first
     * time ModConfig is touched.
     */
    static final Path DIR = FabricLoader.getInstance().getConfigDir().resolve("grimwake_reborn");
    private static final Logger LOG = LoggerFactory.getLogger("Grimwake");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** The set of races turned off in config/grimwake_reborn/races.json (for example "werewolf"). */
    private static volatile Set<String> disabled = Set.of("werewolf");

    /**
     * The null check is needed because immutable sets from Set.of and Set.copyOf throw
     * NullPointerException on contains(null).
     */
    public static boolean raceOff(String race) { return race != null && disabled.contains(race); }
    /**
     * Returns the immutable set itself, so callers cannot change it.
     */
    public static Set<String> disabledRaces() { return disabled; }

    /** Replace the off list in memory. */
    public static void setDisabledRaces(Set<String> races) { disabled = Set.copyOf(races); }

    /** Reread races.json. */
    public static void loadRaces() {
        JsonObject o = read("races.json", defaultRaces());
        Set<String> out = new HashSet<>();
        try {
            // A missing "disabled" key makes getAsJsonArray return null, and the loop then throws.
            // A non-array value or a non-string element also throws. Each of these lands in the
            // catch. An empty array turns every race on.
            for (JsonElement e : o.getAsJsonArray("disabled")) out.add(e.getAsString());
            // The set is built locally and published in one assignment, so a failure partway
            // through the loop never exposes a partial list.
            disabled = Set.copyOf(out);
        } catch (RuntimeException e) {
            LOG.warn("config/grimwake_reborn/races.json has no \"disabled\" list, keeping werewolf off", e);
            // On a broken file this goes back to the werewolf-only default and does not keep
            // whatever set was loaded before.
            disabled = Set.of("werewolf");
        }
    }

    /** Live orb recipes keyed by their grimwake_reborn id; empty when crafting is off. */
    public static Map<class_2960, JsonElement> recipes() {
        JsonObject o = read("recipes.json", defaultRecipes());
        Map<class_2960, JsonElement> out = new LinkedHashMap<>();
        try {
            // With "enabled": false the result is empty even when recipes are listed. A value that
            // cannot be read as a boolean throws into the catch below.
            if (o.has("enabled") && !o.get("enabled").getAsBoolean()) return out;
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("recipes").entrySet()) {
                // Each key gets the namespace prefix. Entries are skipped silently when
                // method_12829 returns null for the combined text or when the value is not a JSON
                // object.
                class_2960 id = class_2960.method_12829("grimwake_reborn:" + e.getKey());
                if (id != null && e.getValue().isJsonObject()) out.put(id, e.getValue());
            }
            return out;
        } catch (RuntimeException e) {
            LOG.warn("config/grimwake_reborn/recipes.json is broken, using the default orb recipes", e);
            // Any failure, such as a missing or non-object "recipes" key, gives the full built-in
            // set and not a partial map.
            return fromDefaults();
        }
    }

    /** True when orb crafting is on (from config/grimwake_reborn/recipes.json). */
    public static boolean recipesEnabled() {
        JsonObject o = read("recipes.json", defaultRecipes());
        try {
            // A missing "enabled" key counts as on, and so does an unreadable one, through the
            // catch.
            return !o.has("enabled") || o.get("enabled").getAsBoolean();
        } catch (RuntimeException e) {
            return true;
        }
    }

    /** Raw orb recipe jsons keyed by name, falling back to the defaults if the file is broken. */
    public static Map<String, JsonElement> recipeDefinitions() {
        JsonObject o = read("recipes.json", defaultRecipes());
        Map<String, JsonElement> out = new LinkedHashMap<>();
        try {
            // Unlike recipes(), this ignores "enabled" and keeps non-object values, so the editor
            // can see recipes even while crafting is off.
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("recipes").entrySet()) {
                out.put(e.getKey(), e.getValue());
            }
        } catch (RuntimeException e) {
            for (Map.Entry<String, JsonElement> d : defaultRecipes().getAsJsonObject("recipes").entrySet()) {
                out.put(d.getKey(), d.getValue());
            }
        }
        return out;
    }

    /** Save the orb recipe config (the apply step writes the real recipes). */
    public static void writeRecipes(boolean enabled, JsonObject recipes) {
        // The file is rebuilt from scratch. Any extra top-level keys a user added are dropped, and
        // _info is reset to the default text.
        JsonObject o = new JsonObject();
        o.addProperty("_info", defaultRecipes().get("_info").getAsString());
        o.addProperty("enabled", enabled);
        o.add("recipes", recipes);
        try {
            Files.createDirectories(DIR);
            Files.writeString(DIR.resolve("recipes.json"), GSON.toJson(o));
        } catch (Exception e) {
            LOG.warn("couldn't save config/grimwake_reborn/recipes.json", e);
        }
    }

    private static Map<class_2960, JsonElement> fromDefaults() {
        Map<class_2960, JsonElement> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : defaultRecipes().getAsJsonObject("recipes").entrySet()) {
            // The ids are built straight from the known default names, without the null check used
            // for user keys.
            out.put(new class_2960("grimwake_reborn", e.getKey()), e.getValue());
        }
        return out;
    }

    private static JsonObject read(String name, JsonObject fallback) {
        Path f = DIR.resolve(name);
        try {
            // A missing file is created with the fallback content, and that same fallback object
            // is returned. Each caller builds a fresh default, so callers never share one
            // instance.
            if (!Files.exists(f)) {
                Files.createDirectories(DIR);
                Files.writeString(f, GSON.toJson(fallback));
                return fallback;
            }
            // A file holding valid JSON that is not an object, such as an array, throws here and
            // also falls back.
            return JsonParser.parseString(Files.readString(f)).getAsJsonObject();
        } catch (Exception e) {
            LOG.warn("couldn't read config/grimwake_reborn/" + name + ", using the defaults", e);
            return fallback;
        }
    }

    private static JsonObject defaultRaces() {
        JsonObject o = new JsonObject();
        o.addProperty("_info", "races in this list cant be picked and show a cross in the menu."
                + " take one out and do /reload to turn it back on");
        com.google.gson.JsonArray list = new com.google.gson.JsonArray();
        list.add("werewolf");
        o.add("disabled", list);
        return o;
    }

    private static JsonObject defaultRecipes() {
        JsonObject o = new JsonObject();
        o.addProperty("_info", "crafting recipes for the origin orb. change them, add more or delete them,"
                + " then do /reload. set enabled to false to turn off crafting the orb");
        o.addProperty("enabled", true);
        JsonObject recipes = new JsonObject();
        recipes.add("origin_orb_membrane", shaped("minecraft:phantom_membrane",
                "minecraft:ghast_tear", "minecraft:ender_eye"));
        recipes.add("origin_orb_blaze", shaped("minecraft:blaze_rod",
                "minecraft:ghast_tear", "minecraft:ender_eye"));
        recipes.add("origin_orb_shulker", shaped("minecraft:shulker_shell",
                "minecraft:ender_pearl", "minecraft:obsidian"));
        o.add("recipes", recipes);
        return o;
    }

    /**
     * Builds a 3x3 ring recipe with corners C, edges # and centre O. For the membrane default that
     * gives four phantom membranes in the corners, four ghast tears on the sides and an ender eye
     * in the middle. The result has no count, which load reads as 1.
     */
    private static JsonObject shaped(String corner, String side, String middle) {
        JsonObject r = new JsonObject();
        r.addProperty("type", "minecraft:crafting_shaped");
        r.addProperty("category", "misc");
        com.google.gson.JsonArray pattern = new com.google.gson.JsonArray();
        pattern.add("C#C");
        pattern.add("#O#");
        pattern.add("C#C");
        r.add("pattern", pattern);
        JsonObject key = new JsonObject();
        key.add("C", item(corner));
        key.add("#", item(side));
        key.add("O", item(middle));
        r.add("key", key);
        r.add("result", item("grimwake_reborn:origin_orb"));
        return r;
    }

    private static JsonObject item(String id) {
        JsonObject o = new JsonObject();
        o.addProperty("item", id);
        return o;
    }
}
