/*
 * Registers a builtin item renderer for the carved head item that draws it as the night renderer's
 * menu head, using the carving read from the stack. The initialized flag means repeated calls
 * register only once. The display mode and overlay arguments are ignored.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.HollowHarvestPumpkinControls;

import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_811;

/** Carved head items are drawn with the Hollow Harvest menu head renderer. */
public final class HollowHarvestPumpkinHeadsClient {
    private static boolean initialized;
    private static long draws;

    public static void initialize() {
        if (initialized) return;
        initialized = true;
        BuiltinItemRendererRegistry.INSTANCE.register(HollowHarvestPumpkinControls.headItem(),
                HollowHarvestPumpkinHeadsClient::render);
    }

    public static long drawCountForTests() { return draws; }

    private static void render(class_1799 stack, class_811 mode, class_4587 matrices,
                               class_4597 consumers, int light, int overlay) {
        HollowHarvestNightRenderer.renderMenuHead(HollowHarvestPumpkinControls.carving(stack),
                matrices, consumers, light);
        // The count rises only after the head draw returns, so a throwing draw is not counted.
        draws++;
    }

    private HollowHarvestPumpkinHeadsClient() {}
}
