// Stand-in for building and running the mod here: a plain replacement of the loader API library, not its code.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_634;
import net.minecraft.class_310;
import net.fabricmc.fabric.api.networking.v1.PacketSender;

/**
 * Holds only JOIN and DISCONNECT, unlike Fabric's class, which also has an INIT event that fires
 * before the handler is ready.
 */
public final class ClientPlayConnectionEvents {
    private ClientPlayConnectionEvents() {}

    public static final Event<Join> JOIN = EventFactory.createArrayBacked(Join.class,
        ls -> (handler, sender, client) -> { for (Join l : ls) l.onPlayReady(handler, sender, client); });
    public static final Event<Disconnect> DISCONNECT = EventFactory.createArrayBacked(Disconnect.class,
        ls -> (handler, client) -> { for (Disconnect l : ls) l.onPlayDisconnect(handler, client); });

    @FunctionalInterface
    public interface Join { void onPlayReady(class_634 handler, PacketSender sender, class_310 client); }
    @FunctionalInterface
    public interface Disconnect { void onPlayDisconnect(class_634 handler, class_310 client); }
}
