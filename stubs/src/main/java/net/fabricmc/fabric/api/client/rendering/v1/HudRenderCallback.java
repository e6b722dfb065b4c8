// Stand-in for building and running the mod here: a plain replacement of the loader API library, not its code.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_332;

@FunctionalInterface
public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT = EventFactory.createArrayBacked(HudRenderCallback.class,
        ls -> (drawContext, tickDelta) -> { for (HudRenderCallback l : ls) l.onHudRender(drawContext, tickDelta); });

    void onHudRender(class_332 drawContext, float tickDelta);
}
