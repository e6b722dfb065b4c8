package dev.prince.grimwake.client;

import dev.prince.grimwake.Grimwake;

import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_742;

/**
 * Tints the local player's skin while a Hollow Harvest character is awake and not transformed.
 * Every skin texture request receives a delegating vertex consumer that scales the original
 * colors and alpha. {@link #active} decides whether the tint applies; {@link HollowHarvestNightRenderer}
 * separately decides whether the player is transformed.
 */
public final class HollowHarvestHumanAppearance {
    public static final float RED = 0.86F;
    public static final float GREEN = 0.78F;
    public static final float BLUE = 0.72F;
    public static final float ALPHA = 0.88F;
    public static final int EDGE = 0x00e9a545;

    /**
     * Counters and last alpha byte for the arm and body paths. Every tinted color call writes
     * them, and only the test accessors read them. A value of -1 means no tinted vertex has been
     * seen yet.
     */
    private static long bodyColors;
    private static long armColors;
    private static int bodyAlpha = -1;
    private static int armAlpha = -1;

    /** True while the local player should be drawn with the tinted human skin; a paused character bypasses it. */
    public static boolean active(class_1297 entity) {
        class_310 client = class_310.method_1551();
        HollowHarvestClient.State state = HollowHarvestClient.state();
        // Only the local player can be tinted. They must be in the current world, alive, visible,
        // not spectating, not borrowing, selected, awakened and not transformed. Any failed check
        // leaves the skin untouched.
        if (entity == null || entity != client.field_1724
                || client.field_1687 == null || entity.method_37908() != client.field_1687
                || !entity.method_5805() || entity.method_5767() || client.field_1724.method_7325()
                || HollowHarvestClient.borrowing()
                || state == null || !state.selected() || !state.awakened()
                || HollowHarvestNightRenderer.transformed(client.field_1724)) return false;
        // When no snapshot exists, the tint still applies. When one exists, the origin must be
        // hollow harvest and the character must not be paused.
        Grimwake.Snapshot snapshot = GrimwakeClient.snapshot;
        return snapshot == null || ("hollow_harvest:hollow_harvest".equals(snapshot.character().origin)
                && !snapshot.character().paused);
    }

    /** Wraps the provider so the player's skin layers receive the tint; other entities pass through. */
    public static class_4597 skinVertices(class_1297 entity, class_4597 original, boolean arm) {
        // A provider that is already wrapped is returned as is, so the tint is applied once and
        // does not compound. Applying 0.86 twice would give about 0.74.
        if (!active(entity) || !(entity instanceof class_742 player)
                || original instanceof SkinProvider) return original;
        return new SkinProvider(original, player.method_3117(), arm);
    }

    /** Test observations without exposing mutable appearance state to gameplay code. */
    public static long coloredVerticesForTests(boolean arm) { return arm ? armColors : bodyColors; }
    public static int alphaByteForTests(boolean arm) { return arm ? armAlpha : bodyAlpha; }

    private record SkinProvider(class_4597 original, class_2960 texture, boolean arm)
            implements class_4597 {
        @Override public class_4588 getBuffer(class_1921 layer) {
            // All layers drawn with the same skin texture are tinted alike.
            if (layer == class_1921.method_23572(texture)
                    || layer == class_1921.method_23576(texture)
                    || layer == class_1921.method_23578(texture)
                    || layer == class_1921.method_23580(texture)
                    || layer == class_1921.method_23689(texture)) {
                // Redirect them to one shared layer so the reduced alpha is drawn consistently.
                return new SkinConsumer(original.getBuffer(class_1921.method_23580(texture)), arm);
            }
            return original.getBuffer(layer);
        }
    }

    private record SkinConsumer(class_4588 original, boolean arm) implements class_4588 {
        /**
         * Scales a channel and clamps it to 0..255. For example, 200 red becomes round(172.0) =
         * 172 and 255 alpha becomes round(224.4) = 224.
         */
        private int channel(int value, float factor) {
            return Math.max(0, Math.min(255, Math.round(value * factor)));
        }

        /**
         * The forwarders return this, not the wrapped result, so chained calls keep passing
         * through the tint.
         */
        @Override public class_4588 method_22912(double x, double y, double z) { original.method_22912(x, y, z); return this; }
        @Override public class_4588 method_1336(int r, int g, int b, int a) {
            int alpha = channel(a, ALPHA);
            if (arm) { armColors++; armAlpha = alpha; }
            else { bodyColors++; bodyAlpha = alpha; }
            original.method_1336(channel(r, RED), channel(g, GREEN), channel(b, BLUE), alpha);
            return this;
        }

        @Override public class_4588 method_22913(float u, float v) { original.method_22913(u, v); return this; }
        @Override public class_4588 method_22917(int u, int v) { original.method_22917(u, v); return this; }
        @Override public class_4588 method_22921(int u, int v) { original.method_22921(u, v); return this; }
        @Override public class_4588 method_22914(float x, float y, float z) { original.method_22914(x, y, z); return this; }
        @Override public void method_1344() { original.method_1344(); }
        /**
         * This path is tinted with the same factors so both ways of emitting a color agree. It
         * does not update the test counters.
         */
        @Override public void method_22901(int r, int g, int b, int a) {
            original.method_22901(channel(r, RED), channel(g, GREEN), channel(b, BLUE), channel(a, ALPHA));
        }
        @Override public void method_35666() { original.method_35666(); }
    }

    private HollowHarvestHumanAppearance() {}
}
