/*
 * Draws the scroll item as a gently bowed, two-sided sheet made of horizontal strips, and
 * registers that drawing as the item's builtin renderer. initialize() sets up the material layer
 * first, so its shader callback exists before any draw, and then hooks render() in. render() asks
 * the layer class for a buffer on every call and counts finished draws for tests.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.HollowHarvestGift;

import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_811;

public final class HollowHarvestFateScrollClient {
    public static final class_2960 TEXTURE = new class_2960("grimwake_reborn", "textures/gui/locked_emblem.png");
    private static final int STRIPS = 12;
    /**
     * Guards initialize() so a second call does not register the renderer or the layer's shader
     * callback again.
     */
    private static boolean initialized;
    private static long draws;

    private HollowHarvestFateScrollClient() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        HollowHarvestFateScrollLayer.initialize();
        BuiltinItemRendererRegistry.INSTANCE.register(HollowHarvestGift.scrollItem(),
                HollowHarvestFateScrollClient::render);
    }

    public static long drawCountForTests() {
        return draws;
    }

    public static int verticesPerDrawForTests() {
        // Two faces times 12 strips times 4 corners gives 96, the number of vertices render()
        // emits per call.
        return STRIPS * 2 * 4;
    }

    private static void render(class_1799 stack, class_811 mode, class_4587 matrices, class_4597 consumers,
                               int light, int overlay) {
        if (!stack.method_31574(HollowHarvestGift.scrollItem())) {
            return;
        }
        // The layer is fetched on each call, so a shader that loads after startup is picked up
        // without registering anything again.
        class_4588 vertices = consumers.getBuffer(HollowHarvestFateScrollLayer.layer());
        class_4587.class_4665 entry = matrices.method_23760();
        for (int face = 0; face < 2; face++) {
            for (int strip = 0; strip < STRIPS; strip++) {
                float y0 = (float) strip / STRIPS;
                float y1 = (float) (strip + 1) / STRIPS;
                // Each strip edge is pushed forward by a cosine bulge: at y=0 z is 0.5-0.025=0.475
                // and at y=0.5 it is 0.525. The ±0.006 offset keeps the two faces 0.012 apart so
                // they don't share a depth.
                float z0 = 0.5f + 0.025f * (float) Math.cos((y0 - 0.5f) * Math.PI * 2.0)
                        + (face == 0 ? -0.006f : 0.006f);
                float z1 = 0.5f + 0.025f * (float) Math.cos((y1 - 0.5f) * Math.PI * 2.0)
                        + (face == 0 ? -0.006f : 0.006f);
                // The front face uses normal -z. The back face reverses the corner order, uses +z
                // and mirrors u, so the image reads the right way round from behind. v is 1-y, so
                // the image's top row lands at the top of the sheet.
                if (face == 0) {
                    vertex(vertices, entry, 0f, y1, z1, 0f, 1f - y1, overlay, -1);
                    vertex(vertices, entry, 1f, y1, z1, 1f, 1f - y1, overlay, -1);
                    vertex(vertices, entry, 1f, y0, z0, 1f, 1f - y0, overlay, -1);
                    vertex(vertices, entry, 0f, y0, z0, 0f, 1f - y0, overlay, -1);
                } else {
                    vertex(vertices, entry, 1f, y1, z1, 0f, 1f - y1, overlay, 1);
                    vertex(vertices, entry, 0f, y1, z1, 1f, 1f - y1, overlay, 1);
                    vertex(vertices, entry, 0f, y0, z0, 1f, 1f - y0, overlay, 1);
                    vertex(vertices, entry, 1f, y0, z0, 0f, 1f - y0, overlay, 1);
                }
            }
        }
        draws++;
    }

    private static void vertex(class_4588 out, class_4587.class_4665 matrix, float x, float y, float z,
                               float u, float v, int overlay, int normal) {
        out.method_22918(matrix.method_23761(), x, y, z)
                .method_1336(255, 255, 255, 255)
                .method_22913(u, v)
                .method_22922(overlay)
                .method_22916(15728880)
                .method_23763(matrix.method_23762(), 0f, 0f, normal)
                .method_1344();
    }
}
