/*
 * Keeps LichTrialState in step with the server: it is cleared on joining and on leaving a server,
 * and each STATE_PACKET overwrites its fields. The receiver reads the whole buffer into locals
 * first, then hands the assignments to client.execute so the shared fields are written on the
 * client thread.
 */
package dev.prince.grimwake.lichphyltrial.client;

import dev.prince.grimwake.lichphyltrial.LichPhylTrial;
import dev.prince.grimwake.lichphyltrial.LichTrialState;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public final class LichTrialClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> LichTrialState.reset());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> LichTrialState.reset());
        ClientPlayNetworking.registerGlobalReceiver(
                LichPhylTrial.STATE_PACKET,
                (client, handler, buf, sender) -> {
                    // Reads must stay in the sender's order and widths; moving or resizing one
                    // shifts every later field.
                    int version = buf.readByte();
                    int state = buf.readByte();
                    int left = buf.method_10816();
                    int full = buf.method_10816();
                    int kills = buf.method_10816();
                    int goal = buf.method_10816();
                    int area = buf.method_10816();
                    int great = buf.readByte();
                    int greatHp = buf.method_10816();
                    int rgb = buf.readInt();
                    int theme = buf.readByte();
                    int result = buf.readByte();
                    client.execute(() -> {
                        LichTrialState.left = left;
                        LichTrialState.full = full;
                        LichTrialState.kills = kills;
                        LichTrialState.killGoal = goal;
                        LichTrialState.area = area;
                        LichTrialState.great = great;
                        LichTrialState.greatHp = greatHp;
                        LichTrialState.rgb = rgb;
                        LichTrialState.theme = theme;
                        LichTrialState.result = result;
                        LichTrialState.receivedAt = System.currentTimeMillis();
                        LichTrialState.packets++;
                        // state is written last, after packets, so a thread that reads state and
                        // sees this value also sees the volatile writes above it; a version below
                        // 1 stores NONE whatever the packet said, so version 0 with state 1 stays
                        // NONE.
                        LichTrialState.state = version >= 1 ? state : LichTrialState.NONE;
                    });
                }
        );
    }
}
