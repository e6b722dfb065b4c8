package dev.prince.grimwake.cthulhu.eldritchtweaks.client;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_243;
import net.minecraft.class_310;

// Registry of extra light form sources, each judged by the owner's light mode like the built-in ones.
public final class LightForms {
    private LightForms() {}

    // a form backed either by an entity id or by a bare point (entityId -1)
    public record Form(int entityId, class_243 at, UUID owner, double w, double h, String kind, boolean big) {
        /**
         * Entity forms carry no point, have zero size and are never big.
         */
        public static Form entity(int id, UUID owner, String kind) { return new Form(id, null, owner, 0, 0, kind, false); }
        public static Form point(class_243 at, UUID owner, double w, double h, String kind, boolean big) {
            return new Form(-1, at, owner, w, h, kind, big);
        }
    }

    // A form source: produces zero or more Forms for one pass by calling out.accept(...) for each.
    // The keyed map keeps registration order.
    @FunctionalInterface public interface Source { void collect(class_310 c, Consumer<Form> out); }
    static final Map<String, Source> SOURCES = new LinkedHashMap<>();

    /**
     * A null id or source is ignored; re-registering an existing id replaces the source but keeps
     * its original position.
     */
    public static void register(String id, Source s) { if (id != null && s != null) SOURCES.put(id, s); }
    public static void unregister(String id) { SOURCES.remove(id); }

    public static int sources() { return SOURCES.size(); }

    public static int modeOf(UUID owner) { return EldritchLightClient.modeOf(owner); }
    /**
     * Owners that are null, unknown or seen while disabled read as mode 0 and so cast light.
     */
    public static boolean castsLight(UUID owner) { return EldritchLightClient.modeOf(owner) == 0; }
    public static boolean black(UUID owner) { return EldritchLightClient.modeOf(owner) == 2; }
}
