package dev.prince.grimwake.geo;

/**
 * Plays a model where there is no entity to parent it to.
 *
 * Sent by position to every player in the world within {@link #RANGE} blocks, not through
 * Minecraft's own entity tracking.
 */
public final class GeoFx {
    private GeoFx() {}

    /** Radius in blocks. */
    public static final int RANGE = 64;

    /**
     * Sends the effect and returns how many players got it. Invalid arguments send nothing and
     * return zero.
     */
    public static int play(net.minecraft.class_3218 world, net.minecraft.class_2960 asset,
                           net.minecraft.class_243 at, float yaw, float pitch, float scale,
                           String animation, int ticks, net.minecraft.class_1297 follow) {
        // Ticks must be 1 to 1200 and scale 0.05 to 16. Anything else sends nothing and is not
        // counted in played.
        if (world == null || asset == null || at == null || !GeoNet.validAnimation(animation)
                || ticks < 1 || ticks > 1200 || scale < 0.05f || scale > 16f)
            return 0;
        // With no entity to follow, -1 is sent.
        GeoNet.ModelFx fx = new GeoNet.ModelFx(asset, at.field_1352, at.field_1351,
                at.field_1350, yaw, pitch, scale, animation, ticks,
                follow == null ? -1 : follow.method_5628(), world.method_8409().method_43054());
        net.minecraft.class_2540 payload = GeoNet.write(fx);
        int sent = 0;
        try {
            // A range of 64 blocks is compared as 4096 squared blocks.
            for (net.minecraft.class_3222 player : world.method_18456()) {
                // Squared distance against the squared range.
                if (player.method_5707(at) <= (double) RANGE * RANGE
                        && net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking
                                .canSend(player, GeoNet.MODEL_FX)) {
                    net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking
                            .send(player, GeoNet.MODEL_FX,
                                    net.fabricmc.fabric.api.networking.v1.PacketByteBufs.copy(payload));
                    sent++;
                }
            }
        } finally {
            // Released once after the loop. Each player was sent a copy.
            payload.release();
        }
        // Counts every valid call, even when no player was in range.
        played++;
        last = GeoNet.describe(fx) + " -> " + sent + " players";
        return sent;
    }

    private static int played;
    private static String last = "none";

    public static int playedForTests() { return played; }
    public static String lastForTests() { return last; }
}
