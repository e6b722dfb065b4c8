/*
 * Rebuilds the origin catalog on each server data reload: it starts from the bundled defaults,
 * applies every grimwake/origins JSON file as an overlay in sorted resource-id order, validates
 * the result and publishes it. Bodies come only from the bundled catalog, so data can change
 * origins alone. When a data pack reload ends, every online player is re-applied and resynced, and
 * on server stop both catalog fields are reset to the bundled defaults.
 */
package dev.prince.grimwake;

import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3264;
import net.minecraft.class_3300;

import org.slf4j.LoggerFactory;

public final class CatalogReload implements SimpleSynchronousResourceReloadListener {
    @Override
    public class_2960 getFabricId() {
        return new class_2960("grimwake_reborn", "catalog");
    }

    public static void init() {
        // Data packs may add, replace or remove origins under grimwake/origins;
        // the bundled defaults are always the base.
        ResourceManagerHelper.get(class_3264.field_14190)
                .registerReloadListener(new CatalogReload());
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // Resetting both fields stops one world's overlays from carrying into the next server
            // started in the same process.
            Catalog.definitions = Catalog.localDefinitions = Catalog.defaults();
        });
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resources, success) -> {
            // Runs after failed reloads too; only the label differs.
            OriginsCompat.refreshSafely(success ? "reload" : "failed reload");
            for (class_3222 p : server.method_3760().method_14571()) {
                Grimwake.safely("reload sync", () -> {
                    CharacterStore.Character c = CharacterStore.get(server).player(p.method_5667());
                    // A saved origin that no longer resolves cancels the player's combat arts with
                    // a message but leaves the saved choice in place.
                    if (Catalog.origin(c.origin) == null) {
                        CombatArts.cancel(p, "Your origin definition is unavailable; your saved choice is preserved.");
                    }
                    Grimwake.apply(p);
                    Grimwake.send(p, false, "");
                    CombatArts.status(p, true);
                });
            }
            Grimwake.safely("reload sync", () -> Grimwake.refreshViewers(server));
        });
    }

    @Override
    public void method_14491(class_3300 manager) {
        // Re-parses the bundled resource instead of reusing localDefinitions, so overlays from an
        // earlier reload cannot accumulate.
        Catalog.Definitions base = Catalog.defaults();
        LinkedHashMap<String, Catalog.Origin> origins = new LinkedHashMap<>();
        base.origins().forEach(o -> origins.put(o.id(), o));
        try {
            // Sorting by resource id gives a fixed order in which the overlays apply.
            var resources = manager.method_14488("grimwake/origins",
                    id -> id.method_12832().endsWith(".json")).entrySet().stream()
                    .sorted(Map.Entry.comparingByKey()).toList();
            for (var entry : resources) {
                String path = entry.getKey().method_12832();
                // The id is the namespace plus the path with the folder prefix and the 5-character
                // ".json" removed: pack:grimwake/origins/fire/imp.json becomes pack:fire/imp.
                String id = entry.getKey().method_12836() + ":"
                        + path.substring("grimwake/origins/".length(), path.length() - 5);
                try (var reader = entry.getValue().method_43039()) {
                    var patch = JsonParser.parseReader(reader).getAsJsonObject();
                    // An unreadable or non-object file throws to the outer catch, so one bad file
                    // rejects the whole reload.
                    Catalog.overlay(origins, id, patch);
                }
            }
            Catalog.Definitions localUpdate = new Catalog.Definitions(
                    java.util.List.copyOf(origins.values()), base.bodies());
            // Validated before either static field is assigned.
            Catalog.validate(localUpdate);
            Catalog.localDefinitions = localUpdate;
            // With OriginsCompat enabled, the local update is merged into the current definitions
            // rather than replacing them, and the compat layer is marked dirty.
            if (OriginsCompat.enabled()) {
                Catalog.definitions = OriginsCompat.overlayLocal(Catalog.definitions,
                        localUpdate);
                OriginsCompat.markDirty();
            } else {
                Catalog.definitions = localUpdate;
            }
        } catch (Exception e) {
            LoggerFactory.getLogger("Grimwake")
                    .error("Rejected invalid origin catalog; keeping last valid definitions", e);
        }
    }
}
