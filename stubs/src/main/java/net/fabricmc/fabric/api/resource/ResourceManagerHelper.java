// Stand-in for building and running the mod here: a plain replacement of the loader API library, not its code.
package net.fabricmc.fabric.api.resource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_2960;
import net.minecraft.class_3264;

/** Keeps the reload listeners of each side; built-in packs exist when the mod holds their folder. */
public final class ResourceManagerHelper {
    private static final Map<class_3264, ResourceManagerHelper> SIDES = new EnumMap<>(class_3264.class);
    public final List<IdentifiableResourceReloadListener> listeners = new ArrayList<>();

    public static ResourceManagerHelper get(class_3264 type) { return SIDES.computeIfAbsent(type, t -> new ResourceManagerHelper()); }

    public void registerReloadListener(IdentifiableResourceReloadListener listener) { listeners.add(listener); }

    public static boolean registerBuiltinResourcePack(class_2960 id, ModContainer container, ResourcePackActivationType activationType) {
        return container.findPath("resourcepacks/" + id.method_12832()).isPresent();
    }
}
