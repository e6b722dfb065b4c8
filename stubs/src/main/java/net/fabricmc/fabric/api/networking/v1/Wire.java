// Stand-in for building and running the mod here: a plain replacement of the loader API library, not its code.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;

/**
 * The connection between the stand-in's server and client sides: each side's registered receivers,
 * and a log of what was sent to players. Not part of the loader API library's surface.
 */
public final class Wire {
    private Wire() {}

    public static final Map<class_2960, ServerPlayNetworking.PlayChannelHandler> SERVER = new ConcurrentHashMap<>();
    public static final Map<class_2960, ClientPlayNetworking.PlayChannelHandler> CLIENT = new ConcurrentHashMap<>();
    /** Every packet sent to a player: channel and bytes, in order. */
    public static final List<Sent> SENT = new CopyOnWriteArrayList<>();
    /** Set when the joined player's client is not simulated: it then accepts every channel. */
    public static volatile boolean acceptAll = true;
    /** Called for each packet sent to a player (the console prints it). */
    public static volatile Consumer<Sent> listener = s -> {};

    public record Sent(class_3222 player, class_2960 channel, byte[] bytes) {}

    public static boolean clientAccepts(class_2960 channel) { return acceptAll || CLIENT.containsKey(channel); }

    public static void toClient(class_3222 player, class_2960 channel, class_2540 buf) {
        byte[] bytes = new byte[buf.readableBytes()];
        buf.getBytes(buf.readerIndex(), bytes);
        Sent sent = new Sent(player, channel, bytes);
        SENT.add(sent);
        listener.accept(sent);
        ClientPlayNetworking.PlayChannelHandler handler = CLIENT.get(channel);
        class_310 client = class_310.method_1551();
        if (handler != null && client != null)
            handler.receive(client, client.method_1562(), new class_2540(Unpooled.wrappedBuffer(bytes)), (c, b) -> toServer(player, c, b));
    }

    public static void toServer(class_3222 player, class_2960 channel, class_2540 buf) {
        ServerPlayNetworking.PlayChannelHandler handler = SERVER.get(channel);
        if (handler == null || player == null) return;
        byte[] bytes = new byte[buf.readableBytes()];
        buf.getBytes(buf.readerIndex(), bytes);
        handler.receive(player.field_13995, player, player.field_13987, new class_2540(Unpooled.wrappedBuffer(bytes)), (c, b) -> toClient(player, c, b));
    }

    public static void clear() { SERVER.clear(); CLIENT.clear(); SENT.clear(); acceptAll = true; }
}
