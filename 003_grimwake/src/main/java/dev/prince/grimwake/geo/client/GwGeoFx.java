package dev.prince.grimwake.geo.client;

import dev.prince.grimwake.geo.GeoModels;

import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

import software.bernie.geckolib.core.animation.Animation;

/**
 * Caller-facing facade for geo FX; it forwards to {@link GeoDraw}, {@link GeoLod} and the
 * client FX hooks.
 */
public final class GwGeoFx {
    private GwGeoFx() {}

    /**
     * These are packed color ints. -1 is also the untinted value used by the other draw paths.
     */
    public static final int WHITE = -1;
    public static final int LICH = -9510471;
    public static final int SINNER = -8851386;
    public static final int FROSTFIRE = -6903612;
    public static final int PLAGUE = -3284676;
    public static final int BLOODFIRE = -1358281;
    public static final int VOID = -6926101;

    /** Untinted, opaque draw on the shared key. */
    public static boolean draw(class_2960 model, String anim, double animTime,
            class_4587 matrices, class_4597 consumers, int packedLight, class_1799 carrier) {
        return draw(model, anim, animTime, matrices, consumers, packedLight, carrier, -1);
    }

    /** Tinted, opaque draw on the shared key. */
    public static boolean draw(class_2960 model, String anim, double animTime,
            class_4587 matrices, class_4597 consumers, int packedLight,
            class_1799 carrier, int rgb) {
        // Instance 0L is shared by every caller of these overloads, so they share one cached
        // state.
        return GeoDraw.drawAt(model, 0L, anim, animTime, matrices, consumers,
                packedLight, carrier, rgb, 1F);
    }

    /** Tinted, alpha-faded draw for a caller-owned instance key. */
    public static boolean draw(class_2960 model, String anim, double animTime,
            class_4587 matrices, class_4597 consumers, int packedLight,
            class_1799 carrier, int rgb, float alpha, long instance) {
        return GeoDraw.drawAt(model, instance, anim, animTime, matrices, consumers,
                packedLight, carrier, rgb, alpha);
    }

    /** Keyed draw through GeoDraw's continuous path. */
    public static boolean drawContinuous(class_2960 model, String anim, double animTime,
            class_4587 matrices, class_4597 consumers, int packedLight,
            class_1799 carrier, int rgb, float alpha, long instance) {
        return GeoDraw.drawAtContinuous(model, instance, anim, animTime, matrices, consumers,
                packedLight, carrier, rgb, alpha);
    }

    /** Queue a rotation for the named bone, in degrees. */
    public static void bone(String name, float xDegrees, float yDegrees, float zDegrees) {
        // Rotations are queued by bone name alone, with no model or instance, so the same name
        // queued again replaces the earlier rotation.
        GeoDraw.PENDING.put(name, new float[] { xDegrees, yDegrees, zDegrees });
    }

    /** Register bones to track for a model. */
    public static void track(class_2960 model, String... bones) {
        GeoDraw.track(model, bones);
    }

    /** Position of a tracked bone for an instance. */
    public static class_243 bonePos(class_2960 model, long instance, String boneName) {
        return GeoDraw.bonePos(model, instance, boneName);
    }

    /** Per-model range; see {@link GeoLod#range}. */
    public static void setRange(class_2960 model, double blocks) {
        GeoLod.setRange(model, blocks);
    }

    /** Animation length in seconds, or -1 when the animation is missing. */
    public static double length(class_2960 model, String anim) {
        Animation a = GeoDraw.kit(model).animation(anim);
        // The length is in ticks, so 40 ticks gives 2.0 seconds.
        return a == null ? -1 : a.length() / 20.0;
    }

    /** {@code true} when the animation exists and loops. */
    public static boolean loops(class_2960 model, String anim) {
        Animation a = GeoDraw.kit(model).animation(anim);
        // Only LOOP counts. Play-once and hold-on-last-frame give false.
        return a != null && a.loopType() == Animation.LoopType.LOOP;
    }

    /** Whether the model is ready to draw. */
    public static boolean ready(class_2960 model) {
        return GeoDraw.ready(model);
    }

    /** Drop the cached state of an instance. */
    public static void forget(class_2960 model, long instance) {
        GeoDraw.forget(model, instance);
    }

    /** Asset id for a model path. */
    public static class_2960 id(String path) {
        return GeoModels.id(path);
    }

    /** Reload the config and reset all geo client state. */
    public static void rearm(boolean newWorld) {
        // The config is reloaded first, then the draw, budget, FX and accessory state are cleared
        // in turn.
        GeoDraw.loadConfig();
        GeoDraw.reset();
        // This also clears the FxBudget lookup, so the next frame's cap looks the bridge up again.
        GeoLod.rearm();
        GeoFxClient.rearm();
        AccessoryLayer.rearm(newWorld);
    }

    /** Test hook: GeoDraw's playing state for an instance. */
    public static String playingForTests(class_2960 model, long instance) {
        return GeoDraw.playing(model, instance, "seek");
    }
}
