/*
 * Detects a quick double tap of one of four movement keys for an enderman player and sends a
 * one-byte blink direction to the server. Direction index 0–3 follows the order of the keys array.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.EnderBlink;
import dev.prince.grimwake.RaceCombat;

import java.util.Arrays;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;
import net.minecraft.class_304;
import net.minecraft.class_310;

public final class EnderBlinkInput {
    /**
     * down holds each key's state from the previous tick, so only fresh presses count; a lastTap
     * of -100 means no tap is pending, and the first press can never pair with it.
     */
    private static final boolean[] down = new boolean[4]; private static final int[] lastTap = {-100,-100,-100,-100}; private static int ticks;
    public static void init() { ClientTickEvents.END_CLIENT_TICK.register(EnderBlinkInput::tick); }
    // Tapping the same movement key twice within 7 ticks sends a blink in that direction.
    private static void tick(class_310 c) { ticks++; if (c.field_1724 == null || c.field_1755 != null || !RaceCombat.enderman(c.field_1724)) { Arrays.fill(down,false); return; }
        // Example: a press at tick 50 and another at tick 55 give 5 ≤ 7, so the blink is sent;
        // lastTap is then reset so that a third tap starts a new pair.
        class_304[] keys = {c.field_1690.field_1894,c.field_1690.field_1913,c.field_1690.field_1881,c.field_1690.field_1849}; for (int i=0;i<4;i++) { boolean p=keys[i].method_1434(); if (p&&!down[i]) { if (ticks-lastTap[i]<=7) { lastTap[i]=-100; send(i); } else lastTap[i]=ticks; } down[i]=p; }
    }
    /**
     * Nothing is sent unless the server registered the blink channel.
     */
    private static void send(int dir) { if (!ClientPlayNetworking.canSend(EnderBlink.BLINK)) return; class_2540 buf = PacketByteBufs.create(); buf.writeByte(dir); ClientPlayNetworking.send(EnderBlink.BLINK, buf); }
}
