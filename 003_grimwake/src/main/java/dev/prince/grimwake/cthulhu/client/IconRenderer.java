/*
 * Registers a built-in renderer for the origin icon item and draws it as an animated model that
 * sways on wall-clock time. render pushes the pose, applies the sway and scale, and asks GwGeoFx
 * to draw. If that draw returns false or throws, the pose is popped and a plain vanilla item is
 * drawn through the item renderer instead. The draws and fallbacks counters record which path each
 * call took.
 */
package dev.prince.grimwake.cthulhu.client;

import dev.prince.grimwake.cthulhu.CthulhuOrigin;
import dev.prince.grimwake.geo.client.GwGeoFx;

import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_811;

/**
 * Built-in item renderer for the origin icon: draws the animated
 * domain_piranha model, and falls back to a plain vanilla item when the
 * model can't be drawn.
 */
public final class IconRenderer {
    private IconRenderer() {}

    public static final class_2960 MODEL = GwGeoFx.id("domain_piranha");
    public static long draws;
    public static long fallbacks;

    public static void init() {
        // An id missing from the defaulted item registry resolves to the empty item, so no
        // renderer is registered and the item keeps its normal rendering.
        class_1792 item = class_7923.field_41178.method_10223(CthulhuOrigin.ICON);
        if (item != class_1802.field_8162)
            BuiltinItemRendererRegistry.INSTANCE.register(item, IconRenderer::render);
    }

    static void render(class_1799 stack, class_811 mode, class_4587 m,
                       class_4597 vcp, int light, int overlay) {
        // Wall-clock seconds at millisecond resolution, independent of game ticks; for example, at
        // 2.5 s the yaw is 90 + 24·sin(1.75) ≈ 113.6 degrees.
        double t = (System.nanoTime() / 1_000_000L) / 1000.0;
        m.method_22903();
        try {
            // Centre the model in the item cube with a slow sway.
            m.method_22904(0.5, 0.128, 0.5);
            m.method_22907(class_7833.field_40716.rotationDegrees(
                    (float) (90 + 24 * Math.sin(t * 0.7))));
            m.method_22907(class_7833.field_40714.rotationDegrees(
                    (float) (8 * Math.sin(t * 0.9 + 1))));
            m.method_22905(0.62f, 0.62f, 0.62f);
            // Passes full-bright light instead of the supplied light. A true result means the
            // model was drawn, so the fallback is skipped.
            if (GwGeoFx.draw(MODEL, "swim", t, m, vcp, 15728880,
                    class_1799.field_8037, -1,
                    0.86f, 1837585L)) {
                draws++;
                return;
            }
        } catch (Throwable ignored) {
        } finally {
            // Runs on every path, including the early return, so the fallback draws with the
            // caller's unmodified pose.
            m.method_22909();
        }
        fallbacks++;
        safeVanilla(stack, mode, m, vcp, light, overlay);
    }

    /** Draws a plain vanilla item in place of the model. */
    private static void safeVanilla(class_1799 stack, class_811 mode,
                                    class_4587 m, class_4597 vcp,
                                    int light, int overlay) {
        // Errors from the vanilla draw are swallowed, so a failed icon draws nothing rather than
        // throwing out of the render.
        try {
            class_310.method_1551().method_1480().method_23178(
                    new class_1799(class_1802.field_8209), mode, light, overlay, m, vcp,
                    class_310.method_1551().field_1687, 0);
        } catch (Throwable ignored) { }
    }
}
