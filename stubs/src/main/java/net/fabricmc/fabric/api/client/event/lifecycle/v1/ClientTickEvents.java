// Stand-in for building and running the mod here: a plain replacement of the loader API library, not its code.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_310;
import net.minecraft.class_638;

public final class ClientTickEvents {
    private ClientTickEvents() {}

    public static final Event<StartTick> START_CLIENT_TICK = EventFactory.createArrayBacked(StartTick.class,
        ls -> (client) -> { for (StartTick l : ls) l.onStartTick(client); });
    public static final Event<EndTick> END_CLIENT_TICK = EventFactory.createArrayBacked(EndTick.class,
        ls -> (client) -> { for (EndTick l : ls) l.onEndTick(client); });
    public static final Event<StartWorldTick> START_WORLD_TICK = EventFactory.createArrayBacked(StartWorldTick.class,
        ls -> (world) -> { for (StartWorldTick l : ls) l.onStartTick(world); });
    public static final Event<EndWorldTick> END_WORLD_TICK = EventFactory.createArrayBacked(EndWorldTick.class,
        ls -> (world) -> { for (EndWorldTick l : ls) l.onEndTick(world); });

    @FunctionalInterface
    public interface StartTick { void onStartTick(class_310 client); }
    @FunctionalInterface
    public interface EndTick { void onEndTick(class_310 client); }
    @FunctionalInterface
    public interface StartWorldTick { void onStartTick(class_638 world); }
    @FunctionalInterface
    public interface EndWorldTick { void onEndTick(class_638 world); }
}
