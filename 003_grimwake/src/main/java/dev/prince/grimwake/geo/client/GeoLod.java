package dev.prince.grimwake.geo.client;

import dev.prince.grimwake.client.OriginFxGate;
import dev.prince.grimwake.client.Performance;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_4587;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Per-frame GeckoLib world-render budget: distance bands for detail and animation,
 * per-model ranges, and a per-frame instance cap tied to the effects tier.
 */
public final class GeoLod {
    private GeoLod() {}

    /** Default per-model range. */
    public static final double CULL = 48;
    /** Detail band: beyond this, {@link #details} is false. */
    public static final double DETAIL = 24;
    /** Animation band: beyond this, {@link #moving} is false. */
    public static final double STILL = 16;
    /** Per-frame instance cap at the highest effects tier. */
    public static final int CAP = 64;
    /** Per-frame cap for eldritch draws when they have their own budget. */
    public static final int CTH_CAP = 256;

    static boolean worldPass;

    private static boolean initialized;

    /** Inverse view matrix of the current world pass. */
    static Matrix4f viewInverse = new Matrix4f();

    static class_243 cameraPos = class_243.field_1353;

    private static final Map<class_2960, Double> RANGE = new HashMap<>();

    /** Set a per-model range, at least one block. */
    public static void setRange(class_2960 model, double blocks) {
        // Zero or negative ranges become 1 block.
        RANGE.put(model, Math.max(1.0, blocks));
    }

    /** The range for an asset; unknown ids get {@link #CULL}. */
    public static double range(class_2960 model) {
        return RANGE.getOrDefault(model, CULL);
    }

    static void init() {
        if (initialized) return;
        initialized = true;
        // The per-frame counters reset at the start of each world render, so the caps apply per
        // frame.
        WorldRenderEvents.START.register(ctx -> {
            worldPass = true;
            frameDraws = 0;
            cthDraws = 0;
            cameraPos = ctx.camera().method_19326();
            // Cached once per frame to map camera-space points into world space.
            if (ctx.matrixStack() != null) {
                viewInverse = new Matrix4f(ctx.matrixStack().method_23760().method_23761())
                        .invert();
            }
        });
        // Once the world pass ends, take() no longer limits draws and world() returns null.
        WorldRenderEvents.END.register(ctx -> worldPass = false);
    }

    /** Reset all per-world counters and frame state. */
    static void rearm() {
        // Clearing fxChecked makes the next cap() repeat the reflective FxBudget lookup.
        worldPass = false;
        frameDraws = 0;
        cthDraws = 0;
        stills = 0;
        capped = 0;
        culled = 0;
        viewInverse = new Matrix4f();
        cameraPos = class_243.field_1353;
        fxChecked = false;
        fxModels = null;
    }

    /** World position of a point under a captured model-view matrix; null outside a world pass. */
    static class_243 world(Matrix4f m, float x, float y, float z) {
        if (!worldPass) return null;
        Vector3f v = m.transformPosition(new Vector3f(x, y, z));
        // The inverse view turns the camera-space point into an offset from the camera, which is
        // then added to cameraPos.
        viewInverse.transformPosition(v);
        return cameraPos.method_1031(v.x, v.y, v.z);
    }

    /** World-space Y of the normalized direction (x, y, z) under the pose; NaN for a null
     *  pose or a degenerate direction. */
    public static float worldUpY(class_4587 m, float x, float y, float z) {
        if (m == null) return Float.NaN;
        Vector3f up = m.method_23760().method_23761().transformDirection(new Vector3f(x, y, z));
        if (worldPass) viewInverse.transformDirection(up);
        // A squared length of 1e-8 or less, meaning a length under 1e-4, has no usable direction
        // and gives NaN.
        return up.lengthSquared() > 1.0E-8F ? up.normalize().y : Float.NaN;
    }

    /** Camera distance of the pose origin; 0 outside a world pass or without a pose. */
    public static double distance(class_4587 m) {
        // The translation column of the model-view matrix is the origin in camera space, so its
        // length is the camera distance. A result of 0 falls inside every band.
        if (!worldPass || m == null) return 0;
        return m.method_23760().method_23761()
                .transformPosition(new Vector3f())
                .length();
    }

    /** Detail band, also gated by the effects tier (lowest = no details). */
    public static boolean details(double distance) {
        return distance <= DETAIL && Performance.effects() > 0;
    }

    /** Animation band. */
    public static boolean moving(double distance) {
        return distance <= STILL;
    }

    /** This frame's world-GeckoLib instance cap, tied to the effects tier. */
    public static int cap() {
        // Tier 0 gives 16, tier 1 gives 32, and any other tier value gives the full 64. budget()
        // can only lower these.
        int base = switch (Performance.effects()) {
            case 0 -> CAP / 4;
            case 1 -> CAP / 2;
            default -> CAP;
        };
        return budget(base);
    }

    private static int frameDraws;

    private static int cthDraws;

    /** Budget gate for eldritch draws: the shared budget unless they are free of it,
     *  then a separate per-frame cap. */
    public static boolean takeEldritch() {
        // When eldritch draws are not free, they spend the same slots as every other draw.
        if (!OriginFxGate.cthFree()) return take();
        // Outside a world pass, eldritch draws are neither counted nor limited.
        if (!worldPass) return true;
        if (cthDraws >= CTH_CAP) {
            capped++;
            return false;
        }
        cthDraws++;
        return true;
    }

    /** Consume one budget slot; false = skip the draw. Outside a world pass always true. */
    public static boolean take() {
        if (!worldPass) return true;
        // The cap is recomputed on each take, so a tier change applies within the frame.
        if (frameDraws >= cap()) {
            capped++;
            return false;
        }
        frameDraws++;
        return true;
    }

    // ---- optional bridge to the FX tier's model cap; when absent the tier cap stands ----

    private static Method fxModels;
    private static boolean fxChecked;

    private static int budget(int wanted) {
        if (!fxChecked) {
            // The flag is set before the lookup, so a failed lookup is not retried until rearm().
            fxChecked = true;
            try {
                fxModels = Class.forName("dev.prince.grimwake.client.FxBudget")
                        .getMethod("models", int.class);
            } catch (ReflectiveOperationException | LinkageError ignored) {
                fxModels = null;
            }
        }
        if (fxModels == null) return wanted;
        try {
            Object r = fxModels.invoke(null, wanted);
            // The reply is kept within 0..wanted. With wanted 32, a reply of 50 gives 32, a reply
            // of -3 gives 0, and a non-Integer gives 32.
            return r instanceof Integer i ? Math.max(0, Math.min(wanted, i)) : wanted;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return wanted;
        }
    }

    // ---- diagnostics ------------------------------------------------------------------

    static long stills, capped;
    static long culled;

    public static String statsForTests() {
        return "culled " + culled + ", capped " + capped + ", still " + stills
                + ", this frame " + frameDraws + "/" + cap();
    }
}
