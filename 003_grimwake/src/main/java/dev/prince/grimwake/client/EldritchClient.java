/*
 * Keeps a per-player table of Eldritch state received from the server and turns it into client
 * behaviour. Packets on the STATE channel store or remove a player's entry on the client thread.
 * The static queries (active, phase, airSwim, swim) read that table for any entity, resolving
 * non-player entities through RaceRenderer.owner. Each client tick reads the two ability bindings
 * and the jump key with edge detection, sends one-byte action requests, steers vertical movement
 * while phased and counts down the local player's lash, choir and bloom values. After entities are
 * drawn, each active player within range gets a chain of coloured spheres above the head.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.EldritchOrigin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_742;
import net.minecraft.class_746;

import org.joml.Matrix4f;

/** Client visuals and input for the Eldritch origin. */
public final class EldritchClient implements ClientModInitializer {
    /**
     * Snapshot of one player's server-sent state; lash, choir and bloom are counters that tick
     * lowers by one per client tick for the local player, never below zero.
     */
    public record State(boolean active, boolean phase, boolean swim, boolean airSwim,
            int reserve, int blood, int lash, int choir, int bloom, String message) {}

    /**
     * Keyed by player UUID and written only on the client thread, since the packet handler defers
     * through client.execute; an inactive packet removes the entry instead of storing it, so a
     * present entry normally has active set.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * Previous-tick key states that turn held keys into single presses; reset on disconnect and
     * whenever there is no player or world.
     */
    private static boolean primaryDown;
    private static boolean secondaryDown;
    private static boolean jumpDown;

    public static State state(UUID id) { return STATES.get(id); }
    public static State local() {
        class_746 player = class_310.method_1551().field_1724;
        return player == null ? null : state(player.method_5667());
    }
    /**
     * Players map to their own UUID; any other entity maps to the UUID of the player
     * RaceRenderer.owner returns for it, or null when there is none.
     */
    public static UUID playerId(class_1297 entity) {
        if (entity instanceof class_742 player) return player.method_5667();
        class_742 owner = RaceRenderer.owner(entity);
        return owner == null ? null : owner.method_5667();
    }
    public static boolean active(class_1297 entity) {
        UUID id = playerId(entity);
        State state = id == null ? null : state(id);
        return state != null && state.active;
    }
    public static boolean phase(class_1297 entity) {
        UUID id = playerId(entity);
        State state = id == null ? null : state(id);
        return state != null && state.active && state.phase;
    }
    /**
     * True only while active and air-swimming and not phased, so phase takes priority over
     * air-swimming.
     */
    public static boolean airSwim(class_1297 entity) {
        UUID id = playerId(entity);
        State state = id == null ? null : state(id);
        return state != null && state.active && state.airSwim && !state.phase;
    }
    public static boolean swim(class_1297 entity) { return active(entity) && entity.method_5624(); }

    @Override
    public void onInitializeClient() {
        if (FabricLoader.getInstance().isModLoaded("grimwake_alpha")) EldritchGlassRenderer.init();
        // Fields must be read in exactly the order the server writes them; the unused boolean
        // before the message is still read so that the string which follows lines up.
        ClientPlayNetworking.registerGlobalReceiver(EldritchOrigin.STATE, (client, handler, buffer, sender) -> {
            try {
                UUID id = buffer.method_10790();
                boolean active = buffer.readBoolean();
                boolean phase = buffer.readBoolean();
                boolean swim = buffer.readBoolean();
                boolean airSwim = buffer.readBoolean();
                // reserve is clamped to 0..36000 and blood to 0..100, while lash, choir and bloom
                // are kept as sent.
                int reserve = class_3532.method_15340(buffer.method_10816(), 0, 36000);
                int blood = class_3532.method_15340(buffer.method_10816(), 0, 100);
                int lash = buffer.method_10816();
                int choir = buffer.method_10816();
                int bloom = buffer.method_10816();
                buffer.readBoolean();
                String message = buffer.method_10800(240);
                State state = new State(active, phase, swim, airSwim, reserve, blood, lash, choir, bloom, message);
                // Running the update through client.execute keeps STATES off the network thread;
                // after an inactive packet the queries for that player return false.
                client.execute(() -> { if (active) STATES.put(id, state); else STATES.remove(id); });
            } catch (RuntimeException ignored) {
                // Malformed packets are ignored.
            }
        });
        // Clears every cached state and both ability press flags so nothing carries into the next
        // connection.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            STATES.clear();
            secondaryDown = false;
            primaryDown = false;
        });
        ClientTickEvents.END_CLIENT_TICK.register(EldritchClient::tick);
        WorldRenderEvents.AFTER_ENTITIES.register(EldritchClient::lures);
    }

    /** Sends one action request to the server, if the input channel is available. */
    public static void request(int action) {
        // Returns without sending when the INPUT channel cannot be sent on; the action is written
        // as a single byte, so only its low eight bits reach the server.
        if (!ClientPlayNetworking.canSend(EldritchOrigin.INPUT)) return;
        class_2540 buffer = PacketByteBufs.create();
        buffer.writeByte(action);
        ClientPlayNetworking.send(EldritchOrigin.INPUT, buffer);
    }

    /**
     * Ticks since the last fresh jump press, capped at 99; 99 also means no second press is
     * awaited.
     */
    private static int jumpAge = 99;
    private static void doubleJump(class_310 client, State own) {
        boolean jump = client.field_1690.field_1903.method_1434();
        // Counted before the press check, so a first press leaves 0 and a second press five ticks
        // later sees 5, which is within the 8-tick window and sends request(6); a second press
        // nine ticks later sees 9 and only restarts the window.
        jumpAge = Math.min(99, jumpAge + 1);
        // When the state or player conditions rule the ability out, only the key state is
        // recorded, so a jump held through that period is not taken as a new press afterwards.
        if (own == null || !own.active || own.phase || client.field_1755 != null
                || client.field_1724.method_6128() || client.field_1724.method_5765()
                || client.field_1724.method_31549().field_7479) {
            jumpDown = jump;
            return;
        }
        if (jump && !jumpDown) {
            if (jumpAge <= 8 && (own.airSwim || !client.field_1724.method_24828())) {
                request(6);
                // Setting 99 after sending stops a third quick press from chaining another
                // request.
                jumpAge = 99;
            } else jumpAge = 0;
        }
        jumpDown = jump;
    }

    /** Reads the given binding, or the registered binding with the given id when none is given. */
    private static boolean key(class_310 client, String id, class_304 fallback) {
        // A non-null fallback is used directly; otherwise the registered bindings are scanned for
        // a matching method_1431 id, and no match reads as not pressed.
        if (fallback != null) return fallback.method_1434();
        for (class_304 key : client.field_1690.field_1839) if (id.equals(key.method_1431())) return key.method_1434();
        return false;
    }

    private static void tick(class_310 client) {
        if (client.field_1724 == null || client.field_1687 == null) { secondaryDown = false; primaryDown = false; return; }
        State own = local();
        boolean primary = key(client, "key.origins.primary_active", GrimwakeClient.primary);
        boolean secondary = key(client, "key.origins.secondary_active", GrimwakeClient.secondary);
        // Ability requests fire only on the tick a key goes from up to down, and not while
        // client.field_1755 is set.
        if (own != null && own.active && client.field_1755 == null) {
            if (primary && !primaryDown) request(3);
            if (secondary && !secondaryDown) request(0);
            if (own.phase) {
                client.field_1724.field_5960 = true;
                class_243 velocity = client.field_1724.method_18798();
                // While phased, vertical velocity is replaced every tick: 0.16 with the jump
                // binding held, -0.16 with field_1832 held, otherwise 0, keeping horizontal
                // velocity; field_6017 is zeroed as well.
                double vertical = client.field_1690.field_1903.method_1434() ? 0.16
                        : client.field_1690.field_1832.method_1434() ? -0.16 : 0.0;
                client.field_1724.method_18800(velocity.field_1352, vertical, velocity.field_1350);
                client.field_1724.field_6017 = 0;
            }
        }
        doubleJump(client, own);
        // Stored after doubleJump and the requests so the next tick compares against this tick's
        // keys.
        primaryDown = primary;
        secondaryDown = secondary;
        // Rewrites the local entry with the three counters lowered by one and floored at 0, so
        // they count down between server packets; the next packet overwrites them.
        if (own != null && own.active) STATES.put(client.field_1724.method_5667(), new State(
                true, own.phase, own.swim, own.airSwim, own.reserve, own.blood,
                Math.max(0, own.lash - 1), Math.max(0, own.choir - 1), Math.max(0, own.bloom - 1), own.message));
    }

    /**
     * Draws only for players with an active entry whose method_5707 against the camera position is
     * at most 2304, and skips the local player when the options perspective check returns true.
     */
    private static void lures(WorldRenderContext context) {
        if (context.world() == null || context.consumers() == null) return;
        class_243 camera = context.camera().method_19326();
        class_4587 matrices = context.matrixStack();
        if (matrices == null) return;
        class_310 client = class_310.method_1551();
        class_4588 vertex = context.consumers().getBuffer(class_1921.method_23593());
        for (class_742 player : context.world().method_18456()) {
            State state = STATES.get(player.method_5667());
            if (state == null || !state.active || player.method_5707(camera) > 2304) continue;
            if (player == client.field_1724 && client.field_1690.method_31044().method_31034()) continue;
            // Subtracting the camera position gives the offset used for the translation below; fx
            // and fz form a horizontal unit vector from the interpolated body yaw.
            class_243 position = player.method_30950(context.tickDelta()).method_1020(camera);
            double head = player.method_17682() + 0.1;
            float time = player.field_6012 + context.tickDelta();
            double yaw = Math.toRadians(class_3532.method_16439(context.tickDelta(), player.field_6220, player.field_6283));
            double fx = -Math.sin(yaw), fz = Math.cos(yaw);
            // Pushes and pops are paired at each level (player, chain point, spark); an unpaired
            // call would leave a transform on the shared stack for later rendering.
            matrices.method_22903();
            matrices.method_22904(position.field_1352, position.field_1351 + head, position.field_1350);
            double sway = Math.sin(time * 0.07) * 0.05;
            // Seven points curve forward and up: reach is 0.6·t² + sway·t and height is
            // 0.5·sin(1.4t) + 0.1, so the last point (t = 1) sits about 0.6 plus sway ahead and
            // about 0.59 above the head offset.
            for (int point = 1; point <= 7; point++) {
                double t = point / 7.0;
                double reach = 0.6 * t * t + sway * t;
                matrices.method_22903();
                matrices.method_22904(fx * reach, 0.5 * Math.sin(t * 1.4) + 0.1, fz * reach);
                // Points 1 to 6 are small 0.022 spheres; point 7 is a 0.125 sphere pulsing by up
                // to 0.014 in a lighter colour.
                sphere(vertex, matrices.method_23760().method_23761(),
                        point == 7 ? 0.125F + (float)Math.sin(time * 0.12) * 0.014F : 0.022F,
                        point == 7 ? 150 : 70, point == 7 ? 255 : 150, point == 7 ? 232 : 140);
                // Four sparks a quarter turn apart circle the tip at radius 0.2, varying by 0.05,
                // and bob up to 0.12 vertically.
                if (point == 7) for (int spark = 0; spark < 4; spark++) {
                    double a = time * 0.09 + spark * Math.PI / 2.0;
                    double r = 0.2 + 0.05 * Math.sin(time * 0.2 + spark);
                    matrices.method_22903();
                    matrices.method_22904(Math.cos(a) * r, Math.sin(a * 1.3) * 0.12, Math.sin(a) * r);
                    sphere(vertex, matrices.method_23760().method_23761(), 0.016F, 200, 255, 245);
                    matrices.method_22909();
                }
                matrices.method_22909();
            }
            matrices.method_22909();
        }
    }

    /**
     * Emits 8 rings by 12 segments, which is 96 quads and 384 vertices per sphere, each quad as
     * four corners from polar a to b and azimuth c to d.
     */
    private static void sphere(class_4588 vertex, Matrix4f matrix, float radius, int red, int green, int blue) {
        int rings = 8, segments = 12;
        for (int ring = 0; ring < rings; ring++) for (int segment = 0; segment < segments; segment++) {
            double a = Math.PI * ring / rings, b = Math.PI * (ring + 1) / rings;
            double c = 2.0 * Math.PI * segment / segments, d = 2.0 * Math.PI * (segment + 1) / segments;
            point(vertex, matrix, radius, a, c, red, green, blue);
            point(vertex, matrix, radius, b, c, red, green, blue);
            point(vertex, matrix, radius, b, d, red, green, blue);
            point(vertex, matrix, radius, a, d, red, green, blue);
        }
    }

    /**
     * Converts polar angle a and azimuth b to a point on the sphere with y from cos(a), so a = 0
     * is the top; alpha is fixed at 230.
     */
    private static void point(class_4588 vertex, Matrix4f matrix, float radius, double a, double b, int red, int green, int blue) {
        vertex.method_22918(matrix, (float)(Math.sin(a)*Math.cos(b))*radius, (float)Math.cos(a)*radius,
                (float)(Math.sin(a)*Math.sin(b))*radius).method_1336(red, green, blue, 230).method_1344();
    }
}
