package dev.prince.grimwake.cthulhu.charm.client;

import dev.prince.grimwake.client.PackSafe;

import java.lang.reflect.Method;

import net.minecraft.class_1921;
import net.minecraft.class_238;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4604;

/**
 * Shader-pack compatibility helpers: Iris detection, the body render type,
 * and a frustum check for world-position draws.
 */
public final class RenderSafe {

    private RenderSafe() {
    }

    /** Test override: pretend a shader pack is active. Also mirrored into
     *  {@link PackSafe}. */
    public static boolean forceShaderPack;

    public static void forceForTests(boolean on) {
        forceShaderPack = on;
        // Keeps PackSafe in step, so both report the same forced state.
        PackSafe.forceForTests(on);
    }

    /**
     * MIN_VALUE means never checked; the first call always queries.
     */
    private static long checkedAt = Long.MIN_VALUE;
    private static boolean cached;
    private static boolean absent;
    private static Method instance;
    private static Method inUse;

    /** True while an Iris shader pack is loaded. {@code IrisApi} is re-queried
     *  at most once per 20 game ticks; with no Iris installed the lookup fails
     *  on the first call and latches off. */
    public static boolean shaderPack() {
        if (forceShaderPack) return true;
        if (absent) return false;
        class_310 c = class_310.method_1551();
        // With no world loaded, time reads as 0.
        long now = c.field_1687 == null ? 0L : c.field_1687.method_8510();
        // Cached for under 20 ticks: checked at 100, now 115 returns the cache, now 120
        // re-queries; time going backwards also re-queries.
        if (checkedAt != Long.MIN_VALUE && now - checkedAt < 20 && now >= checkedAt) {
            return cached;
        }
        checkedAt = now;
        try {
            // Reflection lookups happen once and are reused afterwards.
            if (inUse == null) {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                instance = api.getMethod("getInstance");
                inUse = api.getMethod("isShaderPackInUse");
            }
            // A null or non-Boolean result counts as no shader pack.
            cached = Boolean.TRUE.equals(inUse.invoke(instance.invoke(null)));
        } catch (ClassNotFoundException e) {
            // Latched: every later call returns false without probing.
            absent = true;   // Iris not installed
            cached = false;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Not latched, so the probe is retried after the next 20-tick window.
            cached = false;  // Iris present but the probe failed: settle for vanilla
        }
        return cached;
    }

    /** Render type used for a mesh body with {@code texture}. */
    public static class_1921 body(class_2960 texture) {
        return class_1921.method_42600(texture);
    }

    /** Whether to draw the custom glow: only without a shader pack. */
    public static boolean customGlow() {
        return !RenderSafe.shaderPack();
    }

    /** Frustum for world-position draws. While it is null, or if the check
     *  throws, everything counts as in view. */
    static class_4604 frustum;

    public static boolean inView(double x, double y, double z, double r) {
        class_4604 f = frustum;
        if (f == null) return true;
        try {
            // Tests a cube of half-size r around the point.
            return f.method_23093(new class_238(x - r, y - r, z - r, x + r, y + r, z + r));
        } catch (RuntimeException e) {
            return true;
        }
    }

}
