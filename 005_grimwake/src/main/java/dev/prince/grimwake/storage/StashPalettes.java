/*
 * Keeps one palette index per player UUID in persistent state on the overworld, so each call on a
 * server shares one map. theme reads an index with 0 as default, and cycle advances it and marks
 * the state for saving. read and method_75 turn the map into a "players" compound and back,
 * wrapping values into the name range.
 */
package dev.prince.grimwake.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_3222;

/** Per-player stash colour themes, stored with the overworld. */
public final class StashPalettes extends class_18 {
    public static final String[] NAMES = {"Cyan", "Ruby", "Amethyst", "Emerald", "Gold", "Frost"};
    private final Map<UUID, Integer> colors = new HashMap<>();

    private static StashPalettes get(class_3222 player) {
        return player.method_5682().method_30002().method_17983().method_17924(
                StashPalettes::read, StashPalettes::new, "grimwake_stash_palettes");
    }
    public static int theme(class_3222 player) {
        return get(player).colors.getOrDefault(player.method_5667(), 0);
    }
    /**
     * New players are refused once 8,192 entries exist, but existing players can still cycle. The
     * index wraps after the sixth name.
     */
    public static String cycle(class_3222 player) {
        var state = get(player); var id = player.method_5667();
        if (!state.colors.containsKey(id) && state.colors.size() >= 8_192)
            return "Palette storage is full.";
        int value = (state.colors.getOrDefault(id, 0) + 1) % NAMES.length;
        state.colors.put(id, value); state.method_80();
        return "Theme: " + NAMES[value];
    }
    public static StashPalettes read(class_2487 root) {
        var result = new StashPalettes(); var compound = root.method_10562("players");
        for (var key : compound.method_10541()) {
            if (result.colors.size() >= 8_192) break;
            // Keys that are not UUIDs are skipped. Stored values wrap into 0 to 5, so -1 becomes
            // 5.
            try { result.colors.put(UUID.fromString(key),
                    Math.floorMod(compound.method_10550(key), NAMES.length)); }
            catch (IllegalArgumentException ignored) {}
        }
        return result;
    }
    @Override public class_2487 method_75(class_2487 root) {
        var compound = new class_2487();
        colors.forEach((id, value) -> compound.method_10569(id.toString(),
                Math.floorMod(value, NAMES.length)));
        root.method_10566("players", compound); return root;
    }
    /** Offsets a base model id by five per palette. */
    public static int model(int material, int palette) {
        // Palettes wrap at 16, so model(453, 2) is 463 and palette 17 gives the same result as
        // palette 1.
        return material + Math.floorMod(palette, 16) * 5;
    }
}
