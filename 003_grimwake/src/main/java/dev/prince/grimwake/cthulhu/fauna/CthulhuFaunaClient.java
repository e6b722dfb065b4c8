/*
 * Registers, once, the client side of the fauna sets: a receiver for FaunaNet.FAUNA, a look update
 * at the end of each client tick, and a reset on disconnect. A packet is decoded on the receiving
 * thread and dropped silently if malformed. The decoded message is queued through mc.execute and
 * applied only while method_1562 still returns the same handler. Errors thrown by the tick update
 * are swallowed.
 */
package dev.prince.grimwake.cthulhu.fauna;

import dev.prince.grimwake.cthulhu.fauna.client.FaunaLook;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * Client half of the domain fauna: receives the fauna sets, ticks their look and clears it on
 * disconnect.
 */
public final class CthulhuFaunaClient {
    public static long packets;
    private static boolean done;

    private CthulhuFaunaClient() {
    }

    public static void init() {
        // Without this guard, a second call would register the tick and disconnect listeners
        // again.
        if (done) return;
        done = true;
        ClientPlayNetworking.registerGlobalReceiver(FaunaNet.FAUNA, (mc, handler, buf, send) -> {
            FaunaNet.Msg msg;
            try {
                // Decoding happens here rather than inside mc.execute, so the queued task holds
                // only the immutable Msg and never the buffer.
                msg = FaunaNet.read(buf);
            } catch (RuntimeException e) {
                return;
            }
            mc.execute(() -> {
                // ignore sets that arrive after the connection changed
                if (mc.method_1562() == handler) {
                    // Counts only the sets that were actually applied, not the ones rejected or
                    // dropped.
                    packets++;
                    FaunaLook.apply(mc, msg);
                }
            });
        });
        ClientTickEvents.END_CLIENT_TICK.register(c -> {
            try {
                FaunaLook.tick(c);
            } catch (RuntimeException | LinkageError ignored) {
            }
        });
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> FaunaLook.clear());
    }
}
