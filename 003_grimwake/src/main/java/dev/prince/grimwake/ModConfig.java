package dev.prince.grimwake;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * the players own editable knobs in config/grimwake_reborn/. a missing file
 * simply gets written with defaults on first load. edit the file, /reload, done.
 *
 * races.json: the races listed there are off for everyone unless unlocked, the
 * menu shows a cross instead of offering them. by default werewolf is listed.
 *
 * recipes.json: the crafting recipes for the origin orb, or enabled:false to
 * turn crafting it off.
 */
public final class ModConfig {

    /**
     * resolved once when the class loads, every file below lives in this folder
     */
    static final Path DIR =
            FabricLoader.getInstance().getConfigDir().resolve("grimwake_reborn");
    private static final Logger LOG = LoggerFactory.getLogger("Grimwake");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** unlock caps per race: above zero means the race was earned and stays on despite the list */
    private static volatile ToIntFunction<String> caps = r -> -1;

    /**
     * werewolf stays off until loadRaces or setDisabledRaces replaces this
     */
    private static volatile Set<String> disabled = Set.of("werewolf");

    /** sets where the unlock caps come from, null means nothing is unlocked */
    public static void useCaps(ToIntFunction<String> source) {
        // a null source falls back to -1 for every race, so no race counts as earned
        caps = source == null ? (r -> -1) : source;
    }

    /** off and unearned means off, an earned unlock turns it on again */
    public static boolean raceOff(String race) {
        // a cap of zero counts as unearned, only a cap above zero lifts the block
        return race != null && disabled.contains(race) && caps.applyAsInt(race) <= 0;
    }

    /**
     * the raw list, it still holds races that an earned unlock has turned back on
     */
    public static Set<String> disabledRaces() {
        return disabled;
    }

    /** the races that are actually off right now: an earned unlock takes the race out */
    public static Set<String> activeDisabledRaces() {
        Set<String> out = new java.util.HashSet<>();
        for (String r : disabled) {
            if (caps.applyAsInt(r) <= 0) out.add(r);
        }
        // callers get a snapshot that can't be changed, later edits to the list don't show in it
        return Set.copyOf(out);
    }

    /** replaces the disabled list, takes effect the next place the rules are consulted */
    public static void setDisabledRaces(Set<String> races) {
        // Set.copyOf throws on a null set or a null race, and the copy keeps later edits by the
        // caller out of the list
        disabled = Set.copyOf(races);
    }

    /**
     * takes a race off the disabled list and writes the list back to races.json.
     * if the file can't be written the race is still open for this session.
     * returns false if the race wasn't disabled.
     */
    public static synchronized boolean openRace(String race) {
        if (race == null || !disabled.contains(race)) return false;
        // a TreeSet so the list is written back to the file in sorted order
        Set<String> next = new java.util.TreeSet<>(disabled);
        next.remove(race);
        // memory is updated before the file, so a failed write still leaves the race open for this
        // session
        disabled = Set.copyOf(next);
        Path f = DIR.resolve("races.json");
        try {
            // the existing object is reused so _info and any other fields survive, a file that
            // isn't an object ends up in the warning below
            JsonObject o = Files.exists(f)
                    ? JsonParser.parseString(Files.readString(f)).getAsJsonObject()
                    : defaultRaces();
            JsonArray a = new JsonArray();
            for (String r : next) a.add(r);
            o.add("disabled", a);
            Files.createDirectories(DIR);
            Files.writeString(f, GSON.toJson(o));
        } catch (Exception e) {
            LOG.warn("couldn't update config/grimwake_reborn/races.json ("
                    + race + " is open for this session; take it out of the list by hand)", e);
        }
        // true even when the write failed, the race is open in memory either way
        return true;
    }

    /** reads races.json, without a usable "disabled" list werewolf stays off */
    public static void loadRaces() {
        JsonObject o = read("races.json", defaultRaces());
        Set<String> out = new java.util.HashSet<>();
        try {
            // a missing list or an element that isn't a string throws, and the whole list is
            // thrown away, not just that entry. an empty list turns every race on
            for (JsonElement e : o.getAsJsonArray("disabled")) out.add(e.getAsString());
            disabled = Set.copyOf(out);
        } catch (RuntimeException e) {
            LOG.warn("config/grimwake_reborn/races.json has no \"disabled\" list, keeping werewolf off", e);
            disabled = Set.of("werewolf");
        }
    }

    /** whatever is left in recipes.json, an enabled:false file yields an empty map */
    public static Map<class_2960, JsonElement> recipes() {
        JsonObject o = read("recipes.json", defaultRecipes());
        Map<class_2960, JsonElement> out = new LinkedHashMap<>();
        try {
            // a value for enabled that can't be read as a boolean throws and lands on the default
            // recipes
            if (o.has("enabled") && !o.get("enabled").getAsBoolean()) return out;
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("recipes").entrySet()) {
                class_2960 id = class_2960.method_12829("grimwake_reborn:" + e.getKey());
                // an entry with a null id or a value that isn't an object is skipped, the others
                // are kept
                if (id == null || !e.getValue().isJsonObject()) continue;
                out.put(id, e.getValue());
            }
            return out;
        } catch (RuntimeException e) {
            LOG.warn("config/grimwake_reborn/recipes.json is broken, using the default orb recipes", e);
            // this also covers a file with no "recipes" object
            return fromDefaults();
        }
    }

    /** whether crafting the origin orb is part of the pack at all, missing file counts as on */
    public static boolean recipesEnabled() {
        JsonObject o = read("recipes.json", defaultRecipes());
        try {
            // an unreadable enabled value counts as on
            return !o.has("enabled") || o.get("enabled").getAsBoolean();
        } catch (RuntimeException e) {
            return true;
        }
    }

    /** every recipe entry the file defines, the default ones if it has no usable recipes object */
    public static Map<String, JsonElement> recipeDefinitions() {
        JsonObject o = read("recipes.json", defaultRecipes());
        Map<String, JsonElement> out = new LinkedHashMap<>();
        try {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("recipes").entrySet()) {
                out.put(e.getKey(), e.getValue());
            }
        } catch (RuntimeException e) {
            // only reached when "recipes" is missing or not an object, so out is still empty here
            for (Map.Entry<String, JsonElement> def : defaultRecipes().getAsJsonObject("recipes").entrySet()) {
                out.put(def.getKey(), def.getValue());
            }
        }
        return out;
    }

    /** the file (and every field of it) is rewritten */
    public static void writeRecipes(boolean enabled, JsonObject recipes) {
        JsonObject o = new JsonObject();
        // _info is always reset to the default text, any other field in the old file is dropped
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
            out.put(new class_2960("grimwake_reborn", e.getKey()), e.getValue());
        }
        return out;
    }

    /** reads the file, writes the default first if the file does not exist, a broken file logs a warning and uses the default */
    private static JsonObject read(String name, JsonObject fallback) {
        Path f = DIR.resolve(name);
        try {
            // a missing file gets the defaults written and used at once. if that write fails, the
            // catch hands back the same defaults
            if (!Files.exists(f)) {
                Files.createDirectories(DIR);
                Files.writeString(f, GSON.toJson(fallback));
                return fallback;
            }
            // a broken file, or one whose top level isn't an object, is never overwritten, only
            // logged and replaced by the fallback for this call
            return JsonParser.parseString(Files.readString(f)).getAsJsonObject();
        } catch (Exception e) {
            LOG.warn("couldn't read config/grimwake_reborn/" + name + ", using the defaults", e);
            return fallback;
        }
    }

    // --- defaults ------------------------------------------------------------

    private static JsonObject defaultRaces() {
        JsonObject o = new JsonObject();
        o.addProperty("_info", "races in this list cant be picked and show a cross in the menu. "
                + "take one out and do /reload to turn it back on");
        JsonArray a = new JsonArray();
        a.add("werewolf");
        o.add("disabled", a);
        return o;
    }

    private static JsonObject defaultRecipes() {
        JsonObject o = new JsonObject();
        o.addProperty("_info", "crafting recipes for the origin orb. change them, add more or "
                + "delete them, then do /reload. set enabled to false to turn off crafting the orb");
        o.addProperty("enabled", true);
        JsonObject r = new JsonObject();
        r.add("origin_orb_membrane", shaped("minecraft:phantom_membrane", "minecraft:ghast_tear", "minecraft:ender_eye"));
        r.add("origin_orb_blaze", shaped("minecraft:blaze_rod", "minecraft:ghast_tear", "minecraft:ender_eye"));
        r.add("origin_orb_shulker", shaped("minecraft:shulker_shell", "minecraft:ender_pearl", "minecraft:obsidian"));
        o.add("recipes", r);
        return o;
    }

    private static JsonObject shaped(String corner, String side, String middle) {
        JsonObject r = new JsonObject();
        r.addProperty("type", "minecraft:crafting_shaped");
        r.addProperty("category", "misc");
        JsonArray pattern = new JsonArray();
        // C in the corners, # on the sides, O in the middle, so the membrane recipe takes 4
        // phantom membranes, 4 ghast tears and 1 ender eye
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
