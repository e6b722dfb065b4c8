package dev.prince.grimwake.cthulhu.reliquary.ship;

import dev.prince.grimwake.cthulhu.reliquary.LeviathanShip;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.ColorProviderRegistry;
import net.minecraft.class_1792;
import net.minecraft.class_2487;

/**
 * Client setup for the Leviathan item: tint, built-in renderer and disconnect reset.
 */
public final class LeviathanClient implements ClientModInitializer {

    static final int DEFAULT_RIM = 0x5CE8F5;

    @Override
    public void onInitializeClient() {
        LeviathanShip.initialize();
        class_1792 item = LeviathanShip.item();
        // With no item registered there is nothing to tint or draw, so setup stops here.
        if (item == null) {
            return;
        }
        // Tint layer 0 takes the stack's "rgb" tag, falling back to the default rim.
        ColorProviderRegistry.ITEM.register((stack, tintIndex) -> {
            // Only layer 0 is tinted. Other layers get opaque white, which leaves their texture
            // colors as they are.
            if (tintIndex != 0) {
                return 0xFFFFFFFF;
            }
            class_2487 tag = stack.method_7969();
            // The mask drops any alpha bits stored in the tag. For example, 0x12345678 becomes
            // 0x345678 and is returned as 0xFF345678.
            int rgb = tag != null && tag.method_10545("rgb")
                    ? tag.method_10550("rgb") & 0xFFFFFF : DEFAULT_RIM;
            return 0xFF000000 | rgb;
        }, item);
        BuiltinItemRendererRegistry.INSTANCE.register(item, LeviathanGeo::render);
        // Clear per-world render state when leaving a world.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> LeviathanGeo.reset());
    }
}
