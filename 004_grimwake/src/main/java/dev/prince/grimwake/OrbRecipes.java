/*
 * Lets permitted players edit the origin orb crafting recipes in game and keeps a generated data
 * pack inside the world folder matching recipes.json. The packet receiver only parses the buffer
 * and hands the "open" and "save" actions to server.execute. save cleans the submitted
 * definitions, stores them through ModConfig.writeRecipes and then calls apply. apply rewrites the
 * pack files and runs the reload command only when the file contents changed. Def is the editor's
 * nine-cell form: load turns recipe JSON into Defs, toJson turns them back, and write and read fix
 * the packet layout, so both pairs must change together.
 */
package dev.prince.grimwake;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.slf4j.LoggerFactory;

/**
 * The in game editor for the origin orb recipes. The client tells us over a packet,
 * we check they can edit and then reply with the saved list.
 *
 * The editor saves the json file, writes a small data pack into the world's datapacks
 * folder and reloads it, so everyone gets the new recipes with no restart.
 */
public final class OrbRecipes {

    public static final class_2960 CHANNEL = new class_2960("grimwake_reborn", "orb_recipes");
    static final String ORB = "grimwake_reborn:origin_orb";
    static final String PACK = "grimwake_orb_recipes";

    /** One orb recipe. Cells has 9 slots, row by row for shaped, in order for shapeless. */
    public record Def(String name, boolean shaped, int count, String[] cells) {}

    /** Ops can always edit. On a server that is not dedicated the host can edit. */
    public static boolean canEdit(class_3222 p) {
        return p.method_5687(2)
                || (!p.method_5682().method_3816()
                    && p.method_5682().method_19466(p.method_7334()));
    }

    static void init() {
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // Bring the pack in line with the json on startup, reloading only if it changed.
            try {
                if (OrbRecipes.writePack(server)) OrbRecipes.reload(server);
            } catch (Exception e) {
                LoggerFactory.getLogger("Grimwake").warn("couldn't write the origin orb recipes pack", e);
            }
        });
        ServerPlayNetworking.registerGlobalReceiver(CHANNEL, (server, p, handler, buf, sender) -> {
            // Malformed packets, such as an action longer than 16 characters or a truncated recipe
            // list, throw and are dropped silently. Unknown actions are ignored.
            try {
                String action = buf.method_10800(16);
                if (action.equals("open")) {
                    server.execute(() -> open(p));
                } else if (action.equals("save")) {
                    boolean enabled = buf.readBoolean();
                    // The whole buffer is read here, before server.execute, so the queued task
                    // only captures plain values.
                    List<Def> defs = read(buf);
                    server.execute(() -> save(p, enabled, defs));
                }
            } catch (RuntimeException ignored) {
            }
        });
    }

    /** Check they can edit and send the open packet. Returns 1 on success, 0 if refused. */
    static int open(class_3222 p) {
        // The permission check runs on the server each time, whatever the client showed.
        if (!canEdit(p)) {
            p.method_7353(class_2561.method_43470("Only ops or the world owner can change the origin orb recipes."), true);
            return 0;
        }
        send(p, true, "");
        return 1;
    }

    /** Send the recipe list and a message; open tells the client to open the editor. */
    static void send(class_3222 p, boolean open, String message) {
        // A client that has not registered the channel gets nothing, with no message.
        if (!ServerPlayNetworking.canSend(p, CHANNEL)) return;
        class_2540 buf = PacketByteBufs.create();
        buf.writeBoolean(open);
        buf.method_10788(message, 200);
        buf.writeBoolean(ModConfig.recipesEnabled());
        // The list sent is read back from the file, so after a save the client sees what was
        // actually stored, not what it submitted.
        write(buf, load());
        ServerPlayNetworking.send(p, CHANNEL, buf);
    }

    static void save(class_3222 p, boolean enabled, List<Def> defs) {
        // Checked again because save can be reached directly by a packet without going through
        // open.
        if (!canEdit(p)) {
            p.method_7353(class_2561.method_43470("Only ops or the world owner can change the origin orb recipes."), true);
            return;
        }
        List<Def> clean = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (Def d : defs) {
            // Names are lowercased and any other character becomes '_'. For example, "Blaze Orb!"
            // becomes "blaze_orb_".
            String name = d.name().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
            // Duplicates are judged after cleaning, so "A b" followed by "a_b" keeps only the
            // first. Only an empty name can be blank here, because spaces turn into '_'.
            if (name.isBlank() || !names.add(name)) continue;
            String[] cells = new String[9];
            boolean any = false;
            for (int i = 0; i < 9; i++) {
                // A cells array shorter than nine, or with null entries, is padded with empty
                // cells.
                String c = i < d.cells().length && d.cells()[i] != null ? d.cells()[i].trim() : "";
                // Drop anything that is not a real item or a #tag.
                if (!c.isEmpty() && !c.startsWith("#")) {
                    class_2960 id = class_2960.method_12829(c);
                    // Tags pass unchecked. Any id whose path is "air", in any namespace, is also
                    // cleared.
                    if (id == null || !class_7923.field_41178.method_10250(id) || id.method_12832().equals("air")) c = "";
                }
                cells[i] = c;
                any |= !c.isEmpty();
            }
            // A recipe left with no filled cells is dropped. The count is clamped to 1..64, so 0
            // becomes 1 and 100 becomes 64.
            if (any) clean.add(new Def(name, d.shaped(), Math.max(1, Math.min(64, d.count())), cells));
        }

        // The file must be written before apply, because apply builds the pack by reading that
        // file back.
        ModConfig.writeRecipes(enabled, toJson(clean));
        int updated = apply(p.method_5682());
        // updated comes from ModConfig.recipes(), which is 0 while crafting is off. That gives,
        // for example, "Saved. 0 orb recipes (crafting is turned off)."
        send(p, false, "Saved. " + updated + " orb recipe" + (updated == 1 ? "" : "s")
                + (enabled ? " live after the reload." : " (crafting is turned off)."));
    }

    /** Write the pack and reload if it changed. Returns the number of live recipes. */
    static int apply(MinecraftServer server) {
        try {
            if (writePack(server)) reload(server);
        } catch (Exception e) {
            LoggerFactory.getLogger("Grimwake").warn("couldn't write the origin orb recipes pack", e);
        }
        // The count comes from the config even if writing the pack failed above.
        return ModConfig.recipes().size();
    }

    static void reload(MinecraftServer server) {
        // Runs the "reload" command so the server picks up the rewritten pack files.
        server.method_3734().method_44252(
                server.method_3739().method_9217().method_9206(4), "reload");
    }

    /**
     * Turn the json config into the data pack. Returns false if the pack already matches.
     */
    static boolean writePack(MinecraftServer server) throws IOException {
        Path root = server.method_27050(class_5218.field_24186).resolve(PACK);
        Path dir = root.resolve("data/grimwake_reborn/recipes");
        // Files are compared as text, so every run must print them with this same Gson setup, or
        // unchanged recipes would look changed.
        Gson gson = new GsonBuilder().setPrettyPrinting().create();

        // Sorted by file name, so the equality check below ignores listing order.
        Map<String, String> want = new TreeMap<>();
        for (Map.Entry<class_2960, JsonElement> e : ModConfig.recipes().entrySet()) {
            // The file name is the id path, so origin_orb_blaze becomes origin_orb_blaze.json.
            // When crafting is off, want is empty and every existing recipe file is deleted below.
            want.put(e.getKey().method_12832() + ".json", gson.toJson(e.getValue()));
        }
        // Read what is already on disk, so we do not write (and reload) for nothing.
        Map<String, String> have = new TreeMap<>();
        if (Files.isDirectory(dir)) {
            try (var files = Files.list(dir)) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    // Only .json files are compared or deleted, so other files in the folder are
                    // left alone.
                    if (f.toString().endsWith(".json")) have.put(f.getFileName().toString(), Files.readString(f));
                }
            }
        }
        // A missing pack.mcmeta forces a rewrite even when every recipe file already matches.
        if (want.equals(have) && Files.exists(root.resolve("pack.mcmeta"))) return false;

        Files.createDirectories(dir);
        // Files for recipes no longer in the config, such as one just removed, are deleted before
        // the new ones are written.
        for (String old : have.keySet()) if (!want.containsKey(old)) Files.deleteIfExists(dir.resolve(old));
        for (Map.Entry<String, String> e : want.entrySet()) Files.writeString(dir.resolve(e.getKey()), e.getValue());
        Files.writeString(root.resolve("pack.mcmeta"),
                "{\"pack\":{\"pack_format\":15,\"description\":\"Origin orb recipes (made in the orb recipe editor)\"}}");
        return true;
    }

    /** The recipe list as readable text. */
    static String list() {
        List<Def> defs = load();
        if (defs.isEmpty()) return "No origin orb recipes.";
        StringBuilder b = new StringBuilder("Origin orb recipes"
                + (ModConfig.recipesEnabled() ? "" : " (crafting off)") + ":");
        for (Def d : defs) {
            // Each entry reads like "- origin_orb_blaze (shaped, 1 orb)".
            b.append("\n- ").append(d.name())
                    .append(d.shaped() ? " (shaped, " : " (shapeless, ")
                    .append(d.count()).append(" orb").append(d.count() == 1 ? ")" : "s)");
        }
        return b.toString();
    }

    /** Delete a recipe by name. Returns 0 if it was not found. */
    static int remove(MinecraftServer server, String name) {
        // Rewriting from load() drops any entry that load could not parse, and it regenerates the
        // pattern letters of the rest.
        ArrayList<Def> defs = new ArrayList<>(load());
        // The match is exact, with no name cleaning. Keys in a JSON object are unique, so at most
        // one entry goes.
        boolean gone = defs.removeIf(d -> d.name().equals(name));
        if (!gone) return 0;
        // The current enabled flag is kept, and only the recipe list changes.
        ModConfig.writeRecipes(ModConfig.recipesEnabled(), toJson(defs));
        apply(server);
        return 1;
    }

    /** Turn orb crafting on or off and apply it. */
    static int enable(MinecraftServer server, boolean on) {
        // The recipe list is passed back through load and toJson, so the same reshaping as remove
        // applies.
        ModConfig.writeRecipes(on, toJson(load()));
        apply(server);
        return 1;
    }

    /** The current orb recipes, read from the json file, skipping any that are broken. */
    static List<Def> load() {
        List<Def> out = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : ModConfig.recipeDefinitions().entrySet()) {
            try {
                JsonObject r = e.getValue().getAsJsonObject();
                // The type is matched by suffix, so any namespace counts. A missing type throws,
                // and the recipe is skipped.
                String type = r.get("type").getAsString();
                // A missing "count" means 1. A missing "result" throws and skips the whole recipe.
                int count = r.getAsJsonObject("result").has("count")
                        ? r.getAsJsonObject("result").get("count").getAsInt() : 1;
                String[] cells = new String[9];
                Arrays.fill(cells, "");
                if (type.endsWith("crafting_shaped")) {
                    JsonArray pattern = r.getAsJsonArray("pattern");
                    JsonObject key = r.getAsJsonObject("key");
                    // Only the first three rows and columns are read. A 2x2 pattern fills the
                    // top-left corner, so row 1, col 0 maps to cell 3.
                    for (int row = 0; row < Math.min(3, pattern.size()); row++) {
                        String line = pattern.get(row).getAsString();
                        for (int col = 0; col < Math.min(3, line.length()); col++) {
                            String k = String.valueOf(line.charAt(col));
                            // Spaces and letters not in "key" leave the cell empty.
                            if (!k.isBlank() && key.has(k)) cells[row * 3 + col] = ingredient(key.get(k));
                        }
                    }
                    out.add(new Def(e.getKey(), true, count, cells));
                } else if (type.endsWith("crafting_shapeless")) {
                    JsonArray ing = r.getAsJsonArray("ingredients");
                    // Shapeless ingredients beyond nine are dropped. Any other recipe type falls
                    // through both branches and is skipped.
                    for (int i = 0; i < Math.min(9, ing.size()); i++) cells[i] = ingredient(ing.get(i));
                    out.add(new Def(e.getKey(), false, count, cells));
                }
            } catch (RuntimeException ignored) {
            }
        }
        return out;
    }

    private static String ingredient(JsonElement e) {
        // Only the first alternative of an ingredient list is kept. An empty list throws, so load
        // skips that recipe.
        JsonObject o = e.isJsonArray() ? e.getAsJsonArray().get(0).getAsJsonObject() : e.getAsJsonObject();
        // "item" wins over "tag". An object with neither becomes an empty cell.
        return o.has("item") ? o.get("item").getAsString()
                : o.has("tag") ? "#" + o.get("tag").getAsString() : "";
    }

    /** Build the recipe jsons, keyed by name, from the definitions. */
    static JsonObject toJson(List<Def> defs) {
        JsonObject all = new JsonObject();
        for (Def d : defs) {
            JsonObject r = new JsonObject();
            r.addProperty("category", "misc");
            JsonObject result = new JsonObject();
            result.addProperty("item", ORB);
            // The count is always written, even when it is 1.
            result.addProperty("count", d.count());
            if (d.shaped()) {
                r.addProperty("type", "minecraft:crafting_shaped");
                // One key letter per distinct ingredient, reused across the grid.
                Map<String, Character> keys = new LinkedHashMap<>();
                JsonArray pattern = new JsonArray();
                // Letters are handed out in order of first appearance, and nine cells can hold at
                // most nine distinct ingredients, so this never runs past I. The membrane default
                // becomes "ABA", "BCB", "ABA".
                String letters = "ABCDEFGHI";
                for (int row = 0; row < 3; row++) {
                    StringBuilder line = new StringBuilder();
                    for (int col = 0; col < 3; col++) {
                        String c = d.cells()[row * 3 + col];
                        if (c.isEmpty()) {
                            // Empty cells become spaces, so every shaped pattern stays three rows
                            // of three characters.
                            line.append(' ');
                        } else {
                            keys.computeIfAbsent(c, k -> letters.charAt(keys.size()));
                            line.append(keys.get(c));
                        }
                    }
                    pattern.add(line.toString());
                }
                JsonObject key = new JsonObject();
                keys.forEach((item, ch) -> key.add(String.valueOf(ch), ing(item)));
                r.add("pattern", pattern);
                r.add("key", key);
            } else {
                r.addProperty("type", "minecraft:crafting_shapeless");
                JsonArray list = new JsonArray();
                // Shapeless recipes keep cell order and skip empty cells.
                for (String c : d.cells()) if (!c.isEmpty()) list.add(ing(c));
                r.add("ingredients", list);
            }
            r.add("result", result);
            // Adding the same name twice replaces the earlier recipe.
            all.add(d.name(), r);
        }
        return all;
    }

    private static JsonObject ing(String c) {
        JsonObject o = new JsonObject();
        // The '#' is stripped before storing the tag name.
        if (c.startsWith("#")) o.addProperty("tag", c.substring(1));
        else o.addProperty("item", c);
        return o;
    }

    // --- Recipe list packet layout ---

    public static void write(class_2540 buf, List<Def> defs) {
        // Layout: the number of recipes, then for each recipe the name (up to 64), the shaped
        // flag, the count and exactly nine cell strings (up to 200 each). read must take them in
        // the same order.
        buf.method_10804(defs.size());
        for (Def d : defs) {
            buf.method_10788(d.name(), 64);
            buf.writeBoolean(d.shaped());
            buf.method_10804(d.count());
            // Null cells go out as empty strings so the reader always finds nine.
            for (int i = 0; i < 9; i++) buf.method_10788(d.cells()[i] == null ? "" : d.cells()[i], 200);
        }
    }

    public static List<Def> read(class_2540 buf) {
        // At most 64 recipes are read, and any further entries stay unread in the buffer.
        int n = Math.min(64, buf.method_10816());
        List<Def> defs = new ArrayList<>();
        for (int k = 0; k < n; k++) {
            String name = buf.method_10800(64);
            boolean shaped = buf.readBoolean();
            // The count is taken as sent, and save clamps it later.
            int count = buf.method_10816();
            String[] cells = new String[9];
            for (int i = 0; i < 9; i++) cells[i] = buf.method_10800(200);
            defs.add(new Def(name, shaped, count, cells));
        }
        return defs;
    }
}
