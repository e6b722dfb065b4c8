/*
 * When OriginsCompat reports enabled, registers the mod's built-in "legacy" pack and, unless
 * grimwake_alpha is loaded, a "legacy_globals" pack, both always enabled. A failed registration
 * stops startup with an exception instead of running without the content.
 */
package dev.prince.grimwake;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.ResourcePackActivationType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_2960;

/** Registers the bundled legacy resource packs when Origins support is enabled. */
public final class LegacyContent {
    /**
     * Stays false when init returns early. Otherwise it ends true, since a false result throws.
     */
    public static boolean active;

    public static void init() {
        if (!OriginsCompat.enabled()) return;
        FabricLoader loader = FabricLoader.getInstance();
        ModContainer mod = loader
                .getModContainer("grimwake_reborn")
                .orElseThrow();
        active = ResourceManagerHelper.registerBuiltinResourcePack(
                new class_2960("grimwake_reborn", "legacy"),
                mod, ResourcePackActivationType.ALWAYS_ENABLED);
        if (!active)
            throw new IllegalStateException("Bundled Grimwake abilities/resources are missing");
        // Because the && short-circuits, legacy_globals is neither registered nor checked when
        // grimwake_alpha is loaded.
        if (!loader.isModLoaded("grimwake_alpha")
                && !ResourceManagerHelper.registerBuiltinResourcePack(
                new class_2960("grimwake_reborn", "legacy_globals"),
                mod, ResourcePackActivationType.ALWAYS_ENABLED))
            throw new IllegalStateException("Bundled Grimwake global resources are missing");
    }
}
