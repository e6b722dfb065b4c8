/*
 * Holds the latest lich appearance snapshot from the server and uses it to tint player skins. The
 * receiver parses each packet immediately. On the client thread it ignores snapshots from another
 * connection or dimension, then replaces PLAYERS and sets an expiry 40 ticks ahead. Every client
 * tick advances clock and clears all state once the world changes or the expiry passes, so tinting
 * only lasts while snapshots keep arriving. theme is the shared gate: skinVertices wraps a render
 * provider in SkinProvider, which wraps only skin-texture buffers in SkinConsumer to tint colour
 * channels. featureVertices unwraps, and the counters feed the test accessors.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.Grimwake;
import dev.prince.grimwake.LichAppearance;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_746;

/**
 * Client-side skin tint for the players listed in the latest lich appearance
 * snapshot received from the server.
 */
public final class LichAppearanceClient implements ClientModInitializer {
    // Keyed by entity id; replaced wholesale by each snapshot.
    private static final Map<Integer, LichAppearance.Visible> PLAYERS = new HashMap<>();
    /**
     * The world that the current snapshot belongs to, compared by identity against the client
     * world.
     */
    private static Object world;
    private static String realm;
    /**
     * Client tick counter; clear never resets it, so expiry is measured against a steadily rising
     * value.
     */
    private static long clock;
    /**
     * Tick at which the snapshot lapses; 0 after clear, so clock >= expires holds until the next
     * snapshot.
     */
    private static long expires;
    /**
     * Count of vertices tinted for the body and for the arm, read only by the test accessors.
     */
    private static long bodyVertices;
    private static long armVertices;
    /**
     * -1 until the first tinted vertex of that kind is written.
     */
    private static int lastBodyAlpha = -1;
    private static int lastArmAlpha = -1;
    private static boolean initialized;

    @Override
    public void onInitializeClient() {
        initialize();
    }

    public static void initialize() {
        // Both onInitializeClient and direct callers can reach this, and the guard keeps handlers
        // from being registered twice.
        if (initialized) {
            return;
        }
        initialized = true;
        ClientPlayNetworking.registerGlobalReceiver(LichAppearance.STATE, (client, handler, buffer, sender) -> {
            LichAppearance.Snapshot state;
            // A snapshot that fails to parse is dropped without touching the current state.
            try {
                state = LichAppearance.read(buffer);
            } catch (RuntimeException ignored) {
                return;
            }
            client.execute(() -> {
                // A snapshot applies only if it arrived on the current connection and names the
                // dimension the client is in now.
                if (client.method_1562() != handler || client.field_1687 == null
                        || !client.field_1687.method_27983().method_29177().toString().equals(state.dimension())) {
                    return;
                }
                // Clearing first means players missing from the new snapshot lose their tint
                // instead of keeping the old entry.
                clear();
                world = client.field_1687;
                realm = state.dimension();
                // For example, a snapshot applied at clock 100 expires at 140 unless another one
                // arrives first.
                expires = clock + 40L;
                for (LichAppearance.Visible visible : state.players()) {
                    PLAYERS.put(visible.entityId(), visible);
                }
            });
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            clock++;
            // Leaving or switching worlds drops the snapshot at once instead of waiting for it to
            // expire.
            if (client.field_1687 != world || clock >= expires) {
                clear();
            }
        });
    }

    private static void clear() {
        PLAYERS.clear();
        world = null;
        realm = null;
        expires = 0L;
    }

    /** Returns the tint theme for the entity, or -1 when it renders untinted. */
    public static int theme(class_1297 entity) {
        class_310 client = class_310.method_1551();
        // Only players in the snapshot's world and dimension, before expiry, that are alive and
        // pass the removal, invisibility and spectator checks are tinted.
        if (!(entity instanceof class_742 player)
                || client.field_1687 == null || client.field_1687 != world || entity.method_37908() != world
                || !client.field_1687.method_27983().method_29177().toString().equals(realm)
                || clock >= expires || !player.method_5805() || player.method_31481()
                || player.method_5767() || player.method_7325()) {
            return -1;
        }
        LichAppearance.Visible visible = PLAYERS.get(player.method_5628());
        // The UUID must match and the world must still map the id to this object, so an entity id
        // reused by another player does not get a stale tint.
        if (visible == null || !visible.uuid().equals(player.method_5667())
                || client.field_1687.method_8469(player.method_5628()) != player) {
            return -1;
        }
        // The local player also needs a confirmed, unpaused lich character; a null character
        // snapshot still allows the tint here, unlike in selectedThemeForTooltip.
        if (player == client.field_1724) {
            Grimwake.Snapshot snapshot = GrimwakeClient.snapshot;
            if (snapshot != null && (!"lich:lich".equals(snapshot.character().origin)
                    || !snapshot.character().confirmed || snapshot.character().paused)) {
                return -1;
            }
        }
        return visible.theme();
    }

    public static boolean active(class_1297 entity) {
        return theme(entity) >= 0;
    }

    /**
     * Theme for the local player's tooltip, or -1 unless the local character
     * is a confirmed, unpaused lich present in the current snapshot.
     */
    public static int selectedThemeForTooltip() {
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        if (player == null || client.field_1687 == null || client.field_1687 != world
                || player.method_37908() != world
                || clock >= expires
                || !client.field_1687.method_27983().method_29177().toString().equals(realm)) {
            return -1;
        }
        LichAppearance.Visible visible = PLAYERS.get(player.method_5628());
        if (visible == null || !visible.uuid().equals(player.method_5667())
                || client.field_1687.method_8469(player.method_5628()) != player) {
            return -1;
        }
        Grimwake.Snapshot snapshot = GrimwakeClient.snapshot;
        if (snapshot == null || !"lich:lich".equals(snapshot.character().origin)
                || !snapshot.character().confirmed || snapshot.character().paused) {
            return -1;
        }
        return visible.theme();
    }

    /** Tints only the buffers of render layers drawn with the player's skin texture. */
    private record SkinProvider(class_4597 original, class_2960 skin, int color,
                                boolean arm) implements class_4597 {
        @Override
        public class_4588 getBuffer(class_1921 layer) {
            class_4588 vertices = original.getBuffer(layer);
            // Layers are compared by reference against five layer factories for this skin. Any
            // other layer, such as armour or items, gets the untouched buffer.
            if (layer != class_1921.method_23572(skin)
                    && layer != class_1921.method_23576(skin)
                    && layer != class_1921.method_23578(skin)
                    && layer != class_1921.method_23580(skin)
                    && layer != class_1921.method_23689(skin)) {
                return vertices;
            }
            return new SkinConsumer(vertices, color, arm);
        }
    }

    /**
     * Returns white when untinted, otherwise the theme's colour.
     */
    public static int edge(class_1297 entity) {
        int theme = theme(entity);
        return theme < 0 ? 0xFFFFFF : LichAppearance.color(theme);
    }

    /** Wraps the provider once; an already wrapped provider is returned as is. */
    public static class_4597 skinVertices(class_1297 entity, class_4597 original,
                                          boolean arm) {
        int theme = theme(entity);
        // Skips wrapping when the provider is already a SkinProvider, so the tint is never applied
        // twice.
        if (theme >= 0 && entity instanceof class_742 player
                && !(original instanceof SkinProvider)) {
            return new SkinProvider(original, player.method_3117(), LichAppearance.color(theme), arm);
        }
        return original;
    }

    private record SkinConsumer(class_4588 original, int color, boolean arm)
            implements class_4588 {
        // Only the color channels are tinted; alpha passes through unchanged.
        private int red(int value) {
            return LichAppearance.tintChannel(value, (color >> 16) & 255);
        }

        private int green(int value) {
            return LichAppearance.tintChannel(value, (color >> 8) & 255);
        }

        private int blue(int value) {
            return LichAppearance.tintChannel(value, color & 255);
        }

        @Override
        public class_4588 method_22912(double x, double y, double z) {
            original.method_22912(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_1336(int r, int g, int b, int a) {
            // Counts one vertex per colour call and records its alpha before forwarding the tinted
            // channels.
            if (arm) {
                armVertices++;
                lastArmAlpha = a;
            } else {
                bodyVertices++;
                lastBodyAlpha = a;
            }
            original.method_1336(red(r), green(g), blue(b), a);
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            original.method_22913(u, v);
            return this;
        }

        @Override
        public class_4588 method_22917(int u, int v) {
            original.method_22917(u, v);
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            original.method_22921(u, v);
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            original.method_22914(x, y, z);
            return this;
        }

        @Override
        public void method_1344() {
            original.method_1344();
        }

        @Override
        public void method_22901(int r, int g, int b, int a) {
            // The fixed-colour path is tinted the same way but is not counted.
            original.method_22901(red(r), green(g), blue(b), a);
        }

        @Override
        public void method_35666() {
            original.method_35666();
        }
    }

    /** Unwraps a tinting provider back to the original one. */
    public static class_4597 featureVertices(class_4597 provider) {
        // Returns the inner provider of a SkinProvider and leaves any other provider as it is.
        return provider instanceof SkinProvider skin ? skin.original() : provider;
    }

    public static long coloredVerticesForTests(boolean arm) {
        return arm ? armVertices : bodyVertices;
    }

    public static int alphaByteForTests(boolean arm) {
        return arm ? lastArmAlpha : lastBodyAlpha;
    }

    public static int stateCountForTests() {
        return PLAYERS.size();
    }

    public static void clearForTests() {
        clear();
    }
}
