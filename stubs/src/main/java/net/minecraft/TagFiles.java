// Stand-in for building and running the mod here: the game's tags as plain sets of ids read from the data packs, not its code. // hand
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The tags of every data pack: each data/&lt;namespace&gt;/tags/&lt;registry folder&gt;/&lt;path&gt;.json of
 * {@link net.minecraft.server.DataPacks#roots}, read by {@link #load} at start and again on /reload.
 * A later pack's file adds its values to the tag, unless it says "replace"; a value is an id, a
 * "#" reference to another tag of the same registry, or {"id": .., "required": ..}. A member is
 * held by id, whether or not anything is registered under it.
 */
public final class TagFiles {
    /** The entries of each tag file, by "&lt;registry folder&gt; &lt;tag id&gt;". */
    private static Map<String, List<String>> entries = Map.of();
    /** The member ids of each tag asked so far. */
    private static final Map<String, Set<class_2960>> members = new HashMap<>();

    private TagFiles() {}

    /** Reads the tags anew from the data packs' folders (DataPacks.roots), in load order. */
    public static void load(List<Path> roots) throws IOException {
        Map<String, List<String>> read = new HashMap<>();
        for (Path data : roots) try (var namespaces = Files.list(data)) {
            for (Path ns : namespaces.sorted().toList()) {
                Path dir = ns.resolve("tags");
                if (!Files.isDirectory(dir)) continue;
                try (var files = Files.walk(dir)) {
                    for (Path file : files.filter(p -> p.toString().endsWith(".json")).sorted().toList()) {
                        String path = dir.relativize(file).toString().replace('\\', '/');
                        path = path.substring(0, path.length() - ".json".length());
                        String name = ns.getFileName().toString().replace("/", "") + ":" + path;
                        JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                        List<String> values = read.computeIfAbsent(name, k -> new ArrayList<>());
                        if (json.has("replace") && json.get("replace").getAsBoolean()) values.clear();
                        for (JsonElement e : json.getAsJsonArray("values"))
                            values.add(e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString());
                    }
                }
            }
        }
        synchronized (members) {
            entries = read;
            members.clear();
        }
    }

    /** Is the entry under the key in the tag: the key is of the tag's registry and its id a member. */
    static boolean contains(class_6862<?> tag, class_5321<?> key) {
        if (tag == null || key == null || tag.registry() == null || class_5321.method_29179(tag.registry(), key.method_29177()) != key) return false;
        synchronized (members) {
            return members(folder(tag.registry().method_29177()), tag.comp_327(), new HashSet<>()).contains(key.method_29177());
        }
    }

    /** The members of the tag, its "#" references followed (once each). */
    private static Set<class_2960> members(String folder, class_2960 tag, Set<class_2960> seen) {
        String name = tag.method_12836() + ":" + folder + "/" + tag.method_12832();
        Set<class_2960> known = members.get(name);
        if (known != null) return known;
        Set<class_2960> ids = new HashSet<>();
        if (!seen.add(tag)) return ids;
        for (String value : entries.getOrDefault(name, List.of())) {
            if (value.startsWith("#")) ids.addAll(members(folder, new class_2960(value.substring(1)), seen));
            else ids.add(new class_2960(value));
        }
        members.put(name, ids);
        return ids;
    }

    /** The folder of a registry's tags, as the game names it: blocks, items, fluids, entity_types; others by the registry's path. */
    private static String folder(class_2960 registry) {
        return switch (registry.method_12832()) {
            case "block" -> "blocks";
            case "item" -> "items";
            case "fluid" -> "fluids";
            case "entity_type" -> "entity_types";
            case "game_event" -> "game_events";
            default -> registry.method_12832();
        };
    }
}
