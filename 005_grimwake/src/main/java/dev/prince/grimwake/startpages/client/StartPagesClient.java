package dev.prince.grimwake.startpages.client;

import dev.prince.grimwake.startpages.StartPages;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_3264;
import net.minecraft.class_3300;

public final class StartPagesClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // With no item there is nothing to render, so none of the client hooks are registered.
        if (StartPages.ITEM == null) return;

        BuiltinItemRendererRegistry.INSTANCE.register(StartPages.ITEM, StartPageRenderer::render);

        // Free textures on disconnect; the clear runs on the client thread via execute.
        ClientPlayConnectionEvents.DISCONNECT.register(
                (handler, client) -> client.execute(StartPageRenderer::clear));

        // Free textures on any resource reload too, so no stale cached texture is drawn
        // after a pack change.
        ResourceManagerHelper.get(class_3264.field_14188)
                .registerReloadListener(new SimpleSynchronousResourceReloadListener() {
                    @Override
                    public class_2960 getFabricId() {
                        // This id names the reload listener, so it must stay distinct from other
                        // registered listeners.
                        return new class_2960("grimwake_reborn", "start_pages");
                    }

                    @Override
                    public void method_14491(class_3300 manager) {
                        // Clearing on every reload means textures are rebuilt from the new
                        // resources the next time they are needed.
                        StartPageRenderer.clear();
                    }
                });
    }
}
