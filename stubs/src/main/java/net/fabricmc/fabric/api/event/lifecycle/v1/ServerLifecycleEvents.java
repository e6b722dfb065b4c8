// Stand-in for building and running the mod here: a plain replacement of the loader API library, not its code.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;
import net.minecraft.class_3300;

public final class ServerLifecycleEvents {
    private ServerLifecycleEvents() {}

    public static final Event<ServerStarting> SERVER_STARTING = EventFactory.createArrayBacked(ServerStarting.class,
        ls -> (server) -> { for (ServerStarting l : ls) l.onServerStarting(server); });
    public static final Event<ServerStarted> SERVER_STARTED = EventFactory.createArrayBacked(ServerStarted.class,
        ls -> (server) -> { for (ServerStarted l : ls) l.onServerStarted(server); });
    public static final Event<ServerStopping> SERVER_STOPPING = EventFactory.createArrayBacked(ServerStopping.class,
        ls -> (server) -> { for (ServerStopping l : ls) l.onServerStopping(server); });
    public static final Event<ServerStopped> SERVER_STOPPED = EventFactory.createArrayBacked(ServerStopped.class,
        ls -> (server) -> { for (ServerStopped l : ls) l.onServerStopped(server); });
    public static final Event<StartDataPackReload> START_DATA_PACK_RELOAD = EventFactory.createArrayBacked(StartDataPackReload.class,
        ls -> (server, resourceManager) -> { for (StartDataPackReload l : ls) l.startDataPackReload(server, resourceManager); });
    public static final Event<EndDataPackReload> END_DATA_PACK_RELOAD = EventFactory.createArrayBacked(EndDataPackReload.class,
        ls -> (server, resourceManager, success) -> { for (EndDataPackReload l : ls) l.endDataPackReload(server, resourceManager, success); });

    @FunctionalInterface
    public interface ServerStarting { void onServerStarting(MinecraftServer server); }
    @FunctionalInterface
    public interface ServerStarted { void onServerStarted(MinecraftServer server); }
    @FunctionalInterface
    public interface ServerStopping { void onServerStopping(MinecraftServer server); }
    @FunctionalInterface
    public interface ServerStopped { void onServerStopped(MinecraftServer server); }
    @FunctionalInterface
    public interface StartDataPackReload { void startDataPackReload(MinecraftServer server, class_3300 resourceManager); }
    @FunctionalInterface
    public interface EndDataPackReload { void endDataPackReload(MinecraftServer server, class_3300 resourceManager, boolean success); }
}
