package dev.prince.grimwake.cthulhu.reliquary;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.ColorProviderRegistry;
import net.minecraft.class_1792;
import net.minecraft.class_2487;

/** The reliquary's client init: registers the tint provider for the reliquary item. */
public final class ReliquaryClient implements ClientModInitializer {

    /** Tint used when a stack carries no "rgb". */
    static final int DEFAULT_RIM = 0x5CE8F5;

    @Override
    public void onInitializeClient() {
        ReliquaryStash.initialize();
        class_1792 item = ReliquaryStash.item();
        // Without a registered item there is nothing to tint, so no color provider is registered.
        if (item == null) {
            return;
        }
        // Tint layer 0 takes its color from the stack's "rgb"; every other layer stays white.
        ColorProviderRegistry.ITEM.register((stack, tint) -> {
            if (tint != 0) {
                return 0xFFFFFFFF;
            }
            class_2487 tag = stack.method_7969();
            // Any alpha bits stored in "rgb" are masked off, and line 30 forces full opacity. The
            // default 0x5CE8F5 becomes 0xFF5CE8F5.
            int rgb = (tag != null && tag.method_10545("rgb")) ? (tag.method_10550("rgb") & 0x00FFFFFF)
                    : (DEFAULT_RIM & 0x00FFFFFF);
            return 0xFF000000 | rgb;
        }, item);
    }
}
