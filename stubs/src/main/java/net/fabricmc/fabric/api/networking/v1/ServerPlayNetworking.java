// Stand-in for building and running the mod here: a plain replacement of the loader API library, not its code.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

/** Packets sent to a player reach the receiver the client side registered, through {@link Wire}. */
public final class ServerPlayNetworking {
    private ServerPlayNetworking() {}

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(MinecraftServer server, class_3222 player, class_3244 handler, class_2540 buf, PacketSender responseSender);
    }

    public static boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
        return Wire.SERVER.putIfAbsent(channel, handler) == null;
    }

    public static boolean canSend(class_3222 player, class_2960 channel) { return Wire.clientAccepts(channel); }

    public static boolean canSend(class_3244 handler, class_2960 channel) { return Wire.clientAccepts(channel); }

    public static void send(class_3222 player, class_2960 channel, class_2540 buf) { Wire.toClient(player, channel, buf); }
}
