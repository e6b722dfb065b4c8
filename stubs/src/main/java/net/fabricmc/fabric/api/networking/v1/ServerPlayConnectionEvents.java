// Stand-in for building and running the mod here: a plain replacement of the loader API library, not its code.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;
import net.minecraft.class_3244;

/**
 * Unlike the library, this stub defines no INIT event; only JOIN and DISCONNECT exist.
 */
public final class ServerPlayConnectionEvents {
    private ServerPlayConnectionEvents() {}

    public static final Event<Join> JOIN = EventFactory.createArrayBacked(Join.class,
        ls -> (handler, sender, server) -> { for (Join l : ls) l.onPlayReady(handler, sender, server); });
    public static final Event<Disconnect> DISCONNECT = EventFactory.createArrayBacked(Disconnect.class,
        ls -> (handler, server) -> { for (Disconnect l : ls) l.onPlayDisconnect(handler, server); });

    @FunctionalInterface
    public interface Join { void onPlayReady(class_3244 handler, PacketSender sender, MinecraftServer server); }
    @FunctionalInterface
    public interface Disconnect { void onPlayDisconnect(class_3244 handler, MinecraftServer server); }
}
