// Stand-in for building and running the mod here: a plain replacement of the loader API library, not its code.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_310;

public final class ClientLifecycleEvents {
    private ClientLifecycleEvents() {}

    public static final Event<ClientStarted> CLIENT_STARTED = EventFactory.createArrayBacked(ClientStarted.class,
        ls -> (client) -> { for (ClientStarted l : ls) l.onClientStarted(client); });
    public static final Event<ClientStopping> CLIENT_STOPPING = EventFactory.createArrayBacked(ClientStopping.class,
        ls -> (client) -> { for (ClientStopping l : ls) l.onClientStopping(client); });

    @FunctionalInterface
    public interface ClientStarted { void onClientStarted(class_310 client); }
    @FunctionalInterface
    public interface ClientStopping { void onClientStopping(class_310 client); }
}
