package dev.prince.grimwake.client;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_4184;
import net.minecraft.class_4604;

/**
 * Conservative frustum culling for particle bursts.
 *
 * Only culls when a burst is confidently fully behind the camera or confidently
 * outside the view frustum; if the frustum is unavailable or anything throws,
 * the burst is rendered.
 *
 * Capture = AFTER_SETUP; START and END clear {@link #ready} so the frustum is
 * never used stale across frames.
 */
public final class FxCull {
    /**
     * Static-only holder; no instances.
     */
    private FxCull() {}

    private static class_4604 frustum;
    private static double cx, cy, cz; // camera position
    private static double fx, fy, fz; // camera unit forward
    private static boolean ready;
    private static boolean initialized;

    // Per-frame counters; the previous frame's values are published at START.
    private static int checked, culled;
    private static int lastChecked, lastCulled;

    /** Lifetime counters of checked and culled bursts. */
    public static long totalCulled;
    public static long totalChecked;

    public static void init() {
        // Keeps a second init() from registering the three listeners again.
        if (initialized) return;
        initialized = true;
        WorldRenderEvents.START.register(ctx -> {
            // Publish last frame's counts, then reset for the new frame.
            lastChecked = checked;
            lastCulled = culled;
            culled = 0;
            checked = 0;
            ready = false;
        });
        WorldRenderEvents.AFTER_SETUP.register(FxCull::capture);
        WorldRenderEvents.END.register(ctx -> ready = false);
    }

    /** Full reset of frustum state and counters. */
    public static void reset() {
        frustum = null;
        ready = false;
        lastCulled = lastChecked = 0;
        culled = checked = 0;
    }

    private static void capture(WorldRenderContext ctx) {
        try {
            frustum = ctx.frustum();
            class_4184 cam = ctx.camera();
            if (frustum == null || cam == null) { ready = false; return; }
            class_243 p = cam.method_19326();
            cx = p.field_1352; cy = p.field_1351; cz = p.field_1350;
            double yaw = Math.toRadians(cam.method_19330());
            double pitch = Math.toRadians(cam.method_19329());
            double cp = Math.cos(pitch);
            // MC forward convention: dir = (-sin(yaw)cos(pitch), -sin(pitch), cos(yaw)cos(pitch)).
            fx = -Math.sin(yaw) * cp; fy = -Math.sin(pitch); fz = Math.cos(yaw) * cp;
            // A NaN or infinite yaw or pitch turns sin/cos into NaN, so culling stays off for this
            // frame.
            ready = !Double.isNaN(fx + fy + fz);
        } catch (RuntimeException | LinkageError e) {
            ready = false; // fail safe: never cull without a good frustum
        }
    }

    /** Test seam: inject a frustum, camera position and forward direction directly. */
    public static void setForTests(class_4604 f,
                                   double camX, double camY, double camZ,
                                   double forX, double forY, double forZ) {
        frustum = f;
        cx = camX; cy = camY; cz = camZ;
        // A zero forward vector gives len 0 and a NaN forward; the behind test then never culls,
        // and only the frustum test can.
        double len = Math.sqrt(forX * forX + forY * forY + forZ * forZ);
        fx = forX / len; fy = forY / len; fz = forZ / len;
        ready = true;
    }

    /**
     * Per-burst gate. When {@link OriginFxGate#cthFree()} holds, only the hidden
     * state decides; otherwise the normal visibility test applies.
     */
    public static boolean always(class_243 worldPos, double radius) {
        // Skips throttling, the frustum and all counters: only the hidden state decides.
        if (OriginFxGate.cthFree()) return !Performance.hidden();
        return visible(worldPos, radius);
    }

    public static boolean always(double x, double y, double z, double radius) {
        if (OriginFxGate.cthFree()) return !Performance.hidden();
        return visible(x, y, z, radius);
    }

    public static boolean visible(class_243 worldPos, double radius) {
        return visible(worldPos.field_1352, worldPos.field_1351, worldPos.field_1350, radius);
    }

    /**
     * Conservative visibility. Returns false ONLY when the bounding sphere is
     * confidently fully behind the camera or confidently off-frustum.
     */
    public static boolean visible(double x, double y, double z, double radius) {
        // Not throttling: be fully inert and keep the counters quiet.
        if (!Performance.throttling()) return true;
        // Hidden: everything is culled and counted as such.
        if (Performance.hidden()) {
            checked++; culled++;
            totalChecked++; totalCulled++;
            return false;
        }
        // Before AFTER_SETUP or after END nothing is culled or counted.
        if (!ready) return true;
        checked++;
        totalChecked++;
        double dx = x - cx, dy = y - cy, dz = z - cz;
        // Anything this close is trivially on screen (and catches camera jitter).
        double r = radius + 4.0;
        if (dx * dx + dy * dy + dz * dz <= r * r) return true;
        // Box half-width; radius 2 gives pad 2.8. Being larger than radius, it keeps the behind
        // test below from culling a sphere that still crosses the camera plane.
        double pad = radius * 1.15 + 0.5;
        // Cheap reject first: cull when fully behind the camera.
        if (dx * fx + dy * fy + dz * fz < -pad) { culled++; totalCulled++; return false; }
        // Frustum test on a padded box; any failure renders.
        try {
            // A padded box that reaches the frustum renders.
            if (frustum.method_23093(new class_238(
                    x - pad, y - pad, z - pad, x + pad, y + pad, z + pad))) {
                return true;
            }
        } catch (RuntimeException ignored) {
            // Only RuntimeException is caught here; a LinkageError still propagates.
            return true;
        }
        culled++; totalCulled++;
        return false;
    }

    /**
     * Previous frame's totals, so both stay stable while the current frame is still counting.
     */
    public static int checked() { return lastChecked; }
    public static int culled() { return lastCulled; }
}
