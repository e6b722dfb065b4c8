// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The recipes of the data packs, by type: the minecraft:crafting_shaped and crafting_shapeless
 * recipes (their ingredients items or an item tag) of every data/&lt;namespace&gt;/recipes/ on the class path and in the world's
 * datapacks/&lt;pack&gt;/data/, read by {@link #load} as the game's data load does at start and on /reload.
 */
public class class_1863 {
    private final Map<class_3956<?>, Map<class_2960, class_1860<?>>> recipes = new LinkedHashMap<>();

    public class_2371 method_8128(class_3956 a0, class_1263 a1, class_1937 a2) { return null; }
    /** The recipe with the id. */
    public java.util.Optional<? extends class_1860<?>> method_8130(class_2960 a0) {
        return recipes.values().stream().filter(m -> m.containsKey(a0)).map(m -> m.get(a0)).findFirst();
    }
    /** The first recipe of the type that matches the inventory. */
    public <C extends class_1263, T extends class_1860<C>> java.util.Optional<T> method_8132(class_3956<T> a0, C a1, class_1937 a2) {
        return this.<C, T>method_30027(a0).stream().filter(r -> r.method_8115(a1, a2)).findFirst();
    }
    /** Every recipe of the type, in load order. */
    @SuppressWarnings("unchecked")
    public <C extends class_1263, T extends class_1860<C>> java.util.List<T> method_30027(class_3956<T> a0) {
        return new ArrayList<>((java.util.Collection<T>) recipes.getOrDefault(a0, Map.of()).values());
    }
    public class_1863() {}

    /**
     * Reads the recipes anew from the data packs' folders (DataPacks.roots: the class path's first, then the world's folder packs
     * in name order), a later recipe replacing one of the same id. A recipe that
     * does not parse is left out with an error line, as the game leaves it out.
     */
    public void load(List<Path> roots) throws java.io.IOException {
        Map<class_2960, class_1860<?>> crafting = new LinkedHashMap<>();
        for (Path data : roots) try (var namespaces = Files.list(data)) {
            for (Path ns : namespaces.sorted().toList()) {
                Path dir = ns.resolve("recipes");
                if (!Files.isDirectory(dir)) continue;
                try (var files = Files.walk(dir)) {
                    for (Path file : files.filter(p -> p.toString().endsWith(".json")).sorted().toList()) {
                        String path = dir.relativize(file).toString().replace('\\', '/');
                        class_2960 id = new class_2960(ns.getFileName().toString().replace("/", ""), path.substring(0, path.length() - 5));
                        try {
                            class_1860<?> recipe = parse(id, JsonParser.parseString(Files.readString(file)).getAsJsonObject());
                            if (recipe != null) crafting.put(id, recipe);
                        } catch (RuntimeException e) {
                            System.err.println("Parsing error loading recipe " + id + ": " + e);
                        }
                    }
                }
            }
        }
        recipes.clear();
        recipes.put(class_3956.field_17545, crafting);
    }

    /** A shaped recipe's pattern loses its blank outer rows and columns; other types are not crafting here. */
    private static class_1860<?> parse(class_2960 id, JsonObject json) {
        String type = json.get("type").getAsString();
        JsonObject result = json.getAsJsonObject("result");
        class_1799 output = new class_1799(item(result.get("item").getAsString()), result.has("count") ? result.get("count").getAsInt() : 1);
        if (type.equals("minecraft:crafting_shapeless")) {
            List<class_1856> input = new ArrayList<>();
            for (JsonElement e : json.getAsJsonArray("ingredients")) input.add(ingredient(e));
            if (input.isEmpty() || input.size() > 9) throw new IllegalStateException("a shapeless recipe takes 1 to 9 ingredients");
            class_2371<class_1856> list = class_2371.method_10213(input.size(), class_1856.field_9017);
            for (int i = 0; i < input.size(); i++) list.set(i, input.get(i));
            return new class_1867(id, output, list);
        }
        if (!type.equals("minecraft:crafting_shaped")) return null;
        List<String> rows = new ArrayList<>();
        for (JsonElement e : json.getAsJsonArray("pattern")) rows.add(e.getAsString());
        int top = rows.size(), bottom = -1, left = Integer.MAX_VALUE, right = -1;
        for (int y = 0; y < rows.size(); y++) for (int x = 0; x < rows.get(y).length(); x++) if (rows.get(y).charAt(x) != ' ') {
            top = Math.min(top, y); bottom = y; left = Math.min(left, x); right = Math.max(right, x);
        }
        if (bottom < 0) throw new IllegalStateException("an empty pattern");
        int width = right - left + 1, height = bottom - top + 1;
        JsonObject key = json.getAsJsonObject("key");
        class_2371<class_1856> input = class_2371.method_10213(width * height, class_1856.field_9017);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            String row = rows.get(top + y);
            char c = left + x < row.length() ? row.charAt(left + x) : ' ';
            if (c == ' ') continue;
            if (!key.has(String.valueOf(c))) throw new IllegalStateException("pattern references symbol '" + c + "' but it's not defined in the key");
            input.set(x + y * width, ingredient(key.get(String.valueOf(c))));
        }
        return new class_1869(id, width, height, input, output);
    }

    /** A tag, taking its items; an item, or a list of items, each taking that item. */
    private static class_1856 ingredient(JsonElement e) {
        if (e.isJsonObject() && e.getAsJsonObject().has("tag"))
            return class_1856.ofTag(class_6862.method_40092(class_7924.field_41197, new class_2960(e.getAsJsonObject().get("tag").getAsString())));
        List<class_1935> items = new ArrayList<>();
        for (JsonElement one : e.isJsonArray() ? e.getAsJsonArray() : List.of(e)) items.add(item(one.getAsJsonObject().get("item").getAsString()));
        return class_1856.method_8091(items.toArray(class_1935[]::new));
    }

    private static class_1792 item(String id) {
        return class_7923.field_41178.method_17966(class_2960.method_12829(id)).orElseThrow(() -> new IllegalStateException("Unknown item '" + id + "'"));
    }
}
