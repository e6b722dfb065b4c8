/*
 * Client side of the tester flag. A SYNC packet from the server carries one boolean, which
 * BetaTester.clientFlag stores together with the local player's UUID, and disconnecting from a
 * server resets the flag to false with no UUID. On each HUD frame the code checks
 * BetaTester.clientOn and, while it is set, draws a small "BETA" label near the top-left corner
 * and counts that frame in framesDrawn.
 */
package dev.prince.grimwake.betatester.client;

import dev.prince.grimwake.betatester.BetaTester;

import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_310;
import net.minecraft.class_4587;

/**
 * Client half of the override: the server flags who is tagged, the client paints the label.
 */
public final class BetaTesterClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        ClientPlayNetworking.registerGlobalReceiver(BetaTester.SYNC, (client, handler, buf, sender) -> {
            boolean on = buf.readBoolean();
            UUID self = handler.method_2879().getId();
            // The packet callback does not run on the client's main thread, so the flag is set
            // through client.execute to keep it on the thread that renders the HUD.
            client.execute(() -> BetaTester.clientFlag(on, self));
        });
        // Clear the flag when leaving a server.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> BetaTester.clientFlag(false, null));

        HudRenderCallback.EVENT.register((context, tickDelta) -> {
            if (!BetaTester.clientOn()) {
                return;
            }
            class_310 client = class_310.method_1551();
            // Any one of these three checks is enough to skip the frame.
            if (client.field_1724 == null || client.field_1690.field_1866 || client.field_1690.field_1842) {
                return;
            }
            class_4587 m = context.method_51448();
            // The pose is pushed so that the translate and scale below affect only the label, and
            // the pop after the draw restores it for the rest of the HUD.
            m.method_22903();
            m.method_46416(3.0F, 3.0F, 0.0F);
            // Text drawn at (0,0) therefore lands 3 pixels in from the top-left corner, at three
            // quarters of its normal size.
            m.method_22905(0.75f, 0.75f, 1f);
            context.method_25303(client.field_1772, "BETA", 0, 0, 0xD8E0A24A);
            m.method_22909();
            // The early returns skip this line, so the counter grows only on frames where the
            // label was drawn.
            framesDrawn++;
        });
    }

    /** Number of HUD frames the label was actually drawn on. */
    static int framesDrawn;

    public static int framesDrawnForTests() {
        return framesDrawn;
    }
}
