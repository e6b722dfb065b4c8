/*
 * Drives client-side ceiling walking. The registered key sends a request with leap false; while
 * CeilingWalking is active, no screen is open and the field_1903 key passes method_1434, each tick
 * sends a leap request and also detaches the player locally. angle() eases each entity's roll
 * toward 180 or 0 degrees and keeps per-entity progress in a weak map, which is emptied whenever
 * there is no local player.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.CeilingWalking;

import java.util.WeakHashMap;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1297;
import net.minecraft.class_2540;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

public final class CeilingClient implements ClientModInitializer {
    private class_304 toggle;

    /**
     * Roll angle and the nanoTime of its last update for one entity.
     */
    private static final class Turn {
        float angle;
        long last = System.nanoTime();
    }

    /**
     * Weak keys let an entry go once nothing else references its entity.
     */
    private static final WeakHashMap<class_1297, CeilingClient.Turn> TURNS = new WeakHashMap<>();

    @Override
    public void onInitializeClient() {
        this.toggle = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.grimwake.ceiling",
                class_3675.class_307.field_1668,
                -1,
                "category.grimwake_reborn"));
        ClientTickEvents.START_CLIENT_TICK.register((class_310 client) -> {
            if (client.field_1724 == null) {
                TURNS.clear();
                return;
            }
            // Loops until method_1436 returns false; iterations while field_1755 is set send
            // nothing.
            while (this.toggle.method_1436()) {
                if (client.field_1755 == null) {
                    request(false);
                }
            }
            if (client.field_1755 == null
                && CeilingWalking.active(client.field_1724)
                && client.field_1690.field_1903.method_1434()) {
                request(true);
                CeilingWalking.detach(client.field_1724, true);
            }
        });
    }

    public static void request(boolean leap) {
        // Nothing is sent when canSend is false for the channel.
        if (!ClientPlayNetworking.canSend(CeilingWalking.REQUEST)) {
            return;
        }
        class_2540 buf = PacketByteBufs.create();
        buf.writeBoolean(leap);
        ClientPlayNetworking.send(CeilingWalking.REQUEST, buf);
    }

    public static boolean controlsInverted(class_1297 entity) {
        // Counts as inverted from halfway through the roll, at 90 degrees or more.
        return angle(entity) >= 90.0F;
    }

    /**
     * Each call advances the roll by real time since the previous call, capped at 0.05 s so a long
     * gap cannot jump it, and snaps to 180 when active or 0 when not once within 0.1 degrees. An
     * inactive entity without an entry returns 0 without creating one, and an entry is dropped
     * when it settles at 0.
     */
    public static float angle(class_1297 entity) {
        if (entity == null) {
            return 0.0F;
        }
        boolean active = CeilingWalking.active(entity);
        CeilingClient.Turn turn = TURNS.get(entity);
        if (turn == null) {
            if (!active) {
                return 0.0F;
            }
            turn = new CeilingClient.Turn();
            TURNS.put(entity, turn);
        }

        long now = System.nanoTime();
        float seconds = Math.min(0.05F, (float) (now - turn.last) / 1.0E9F);
        turn.last = now;
        turn.angle = CeilingWalking.nextRoll(turn.angle, active, seconds);
        float target = active ? 180.0F : 0.0F;
        if (Math.abs(turn.angle - target) < 0.1F) {
            turn.angle = target;
        }
        if (!active && turn.angle == 0.0F) {
            TURNS.remove(entity);
        }
        return turn.angle;
    }
}
