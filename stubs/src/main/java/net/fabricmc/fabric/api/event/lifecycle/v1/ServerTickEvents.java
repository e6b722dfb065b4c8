// Stand-in for building and running the mod here: a plain replacement of the loader API library, not its code.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;
import net.minecraft.class_3218;

public final class ServerTickEvents {
    private ServerTickEvents() {}

    /**
     * Unlike the library's, which profile each listener when event profiling is on, these tick
     * invokers just call the listeners in turn.
     */
    public static final Event<StartTick> START_SERVER_TICK = EventFactory.createArrayBacked(StartTick.class,
        ls -> (server) -> { for (StartTick l : ls) l.onStartTick(server); });
    public static final Event<EndTick> END_SERVER_TICK = EventFactory.createArrayBacked(EndTick.class,
        ls -> (server) -> { for (EndTick l : ls) l.onEndTick(server); });
    public static final Event<StartWorldTick> START_WORLD_TICK = EventFactory.createArrayBacked(StartWorldTick.class,
        ls -> (world) -> { for (StartWorldTick l : ls) l.onStartTick(world); });
    public static final Event<EndWorldTick> END_WORLD_TICK = EventFactory.createArrayBacked(EndWorldTick.class,
        ls -> (world) -> { for (EndWorldTick l : ls) l.onEndTick(world); });

    @FunctionalInterface
    public interface StartTick { void onStartTick(MinecraftServer server); }
    @FunctionalInterface
    public interface EndTick { void onEndTick(MinecraftServer server); }
    @FunctionalInterface
    public interface StartWorldTick { void onStartTick(class_3218 world); }
    @FunctionalInterface
    public interface EndWorldTick { void onEndTick(class_3218 world); }
}
