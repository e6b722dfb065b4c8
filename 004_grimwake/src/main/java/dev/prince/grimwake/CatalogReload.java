/*
 * Rebuilds the origin list on every resource reload. It starts from the bundled defaults and
 * applies each grimwake/origins JSON file as an overlay, then re-applies state to players once a
 * data-pack reload succeeds. Catalog.definitions is swapped only after the merged result passes
 * Catalog.validate, and the END_DATA_PACK_RELOAD hook then refreshes compatibility and per-player
 * state against the new catalogue. Stopping the server resets both definitions fields to the
 * bundled defaults.
 */
package dev.prince.grimwake;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3264;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

import org.slf4j.LoggerFactory;

/** Data-pack origin overlays: remove shipped IDs or add and replace entries. */
public final class CatalogReload implements SimpleSynchronousResourceReloadListener {
    public class_2960 getFabricId() { return new class_2960("grimwake_reborn", "catalog"); }
    public static void init() {
        ResourceManagerHelper.get(class_3264.field_14190).registerReloadListener(new CatalogReload());
        // Resetting on stop means overlays applied for one server do not remain in the static
        // fields for a later server started in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> Catalog.definitions = Catalog.localDefinitions = Catalog.defaults());
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, manager, success) -> {
            // After a failed reload, player state is left untouched.
            if (!success) return;
            OriginsCompat.refresh();
            for (class_3222 player : server.method_3760().method_14571()) {
                CharacterStore.Character character = CharacterStore.get(server).player(player.method_5667());
                // Only an origin that is missing from the catalogue triggers the cancel; the
                // stored character itself is not changed.
                if (Catalog.origin(character.origin) == null) CombatArts.cancel(player, "Your origin definition is unavailable; your saved choice is preserved.");
                Grimwake.apply(player); Grimwake.send(player, false, ""); CombatArts.status(player, true);
            }
            Grimwake.refreshViewers(server);
        });
    }
    public void method_14491(class_3300 manager) {
        // Each reload starts from freshly parsed defaults, so removals and replacements from an
        // earlier reload do not accumulate. The LinkedHashMap keeps the bundled order: a replaced
        // id keeps its position and new ids are appended.
        Catalog.Definitions defaults = Catalog.defaults(); LinkedHashMap<String, Catalog.Origin> origins = new LinkedHashMap<>(); defaults.origins().forEach(origin -> origins.put(origin.id(), origin));
        // Any failure, such as an unreadable file, malformed JSON, an id mismatch or a validation
        // error, abandons the whole merge. The previous definitions stay active because assignment
        // is the last step in the try.
        try {
            Map<class_2960, class_3298> resources = manager.method_14488("grimwake/origins", id -> id.method_12832().endsWith(".json"));
            // Sorting by resource id fixes the overlay order, and so decides which file wins when
            // several touch the same id.
            for (Map.Entry<class_2960, class_3298> entry : resources.entrySet().stream().sorted(Map.Entry.comparingByKey()).toList()) {
                // For example, mypack:grimwake/origins/sub/foo.json yields the id mypack:sub/foo.
                String path = entry.getKey().method_12832(); String id = entry.getKey().method_12836() + ":" + path.substring("grimwake/origins/".length(), path.length() - ".json".length());
                try (BufferedReader reader = entry.getValue().method_43039()) { JsonObject json = JsonParser.parseReader(reader).getAsJsonObject(); Catalog.overlay(origins, id, json); }
            }
            // Bodies always come from the bundled defaults; overlays affect only origins.
            Catalog.Definitions merged = new Catalog.Definitions(List.copyOf(origins.values()), defaults.bodies()); Catalog.validate(merged); Catalog.localDefinitions = Catalog.definitions = merged;
        } catch (Exception exception) { LoggerFactory.getLogger("Grimwake").error("Rejected invalid origin catalog; keeping last valid definitions", exception); }
    }
}
