/*
 * After translucent world rendering, draws flat picture cards at nearby marker entities: a cropped
 * scarecrow card behind, with the full art sheet in front, each turned by the marker's yaw. init()
 * registers both shaders and the world-render hook once. The hook collects markers within 48
 * blocks and orders them far to near. It then saves GL and RenderSystem state, batches every
 * marker's card into one quad buffer per texture, and restores the saved state in finally. x() and
 * y() turn art pixel positions into block offsets.
 */
package dev.prince.grimwake.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Comparator;

import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5944;
import net.minecraft.class_8113;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

public final class HollowHarvestGlassRenderer {
    public static final String MARKER_PREFIX = "grimwake_hh_art:v1";
    public static final int ART_WIDTH = 1536;
    public static final int ART_HEIGHT = 1024;
    /**
     * At 0.0032 blocks per pixel, the 1536×1024 sheet covers about 4.92 by 3.28 blocks; ORIGIN_X/Y
     * is the art pixel placed at the marker.
     */
    public static final float PIXEL_SCALE = 0.0032f;
    public static final float ORIGIN_X = 714f;
    public static final float ORIGIN_Y = 560f;
    public static final int[] CARD_X = {330, 715, 1095};
    public static final int TITLE_Y = 385;
    public static final int ITEM_Y = 580;
    public static final int DESCRIPTION_Y = 740;
    public static final class_2960 ART = new class_2960("grimwake_reborn", "textures/gui/hollow_harvest_soul_reference.png");
    private static final class_2960 SCARECROW = new class_2960("grimwake_reborn", "textures/gui/hollow_harvest_scarecrow_original.png");
    private static class_5944 shader;
    private static class_5944 scarecrowShader;
    private static boolean initialized;
    /**
     * Raised only after both batches have been submitted without throwing.
     */
    private static volatile long successfulDraws;

    public static boolean readyForTests() {
        return shader != null && scarecrowShader != null;
    }

    public static long drawCountForTests() {
        return successfulDraws;
    }

    /* Art pixel coordinates to block offsets from the marker. */
    public static double x(double px) { return (px - ORIGIN_X) * PIXEL_SCALE; }
    /**
     * y grows upward while pixel rows grow downward: py 0 maps to +1.792 and py 1024 to -1.4848. x
     * maps px 0 to -2.2848 and px 1536 to +2.6304.
     */
    public static double y(double py) { return (ORIGIN_Y - py) * PIXEL_SCALE; }

    public static void init() {
        if (initialized) return;
        initialized = true;
        // Both shaders are registered with the vertex format that the batches below begin with, so
        // the position, UV and colour writes must stay in step with it.
        CoreShaderRegistrationCallback.EVENT.register(context -> context.register(new class_2960("grimwake_reborn",
                "hollow_harvest_glass"), class_290.field_1575, loaded -> shader = loaded));
        CoreShaderRegistrationCallback.EVENT.register(context -> context.register(new class_2960("grimwake_reborn",
                "hollow_harvest_scarecrow"), class_290.field_1575, loaded -> scarecrowShader = loaded));
        WorldRenderEvents.AFTER_TRANSLUCENT.register(context -> {
            class_310 client = class_310.method_1551();
            // Nothing is drawn or counted until both shaders have loaded and a world and a matrix
            // stack exist.
            if (shader == null || scarecrowShader == null || client.field_1687 == null || context.matrixStack() == null) return;
            class_243 camera = context.camera().method_19326();
            ArrayList<class_1297> markers = new ArrayList<>();
            for (class_1297 entity : client.field_1687.method_18112()) {
                // A marker is a live entity of this display type whose custom name equals
                // MARKER_PREFIX exactly and that lies within a squared distance of 2304 of the
                // camera.
                if (entity instanceof class_8113.class_8123 && !entity.method_31481()
                        && entity.method_5797() != null && entity.method_5797().getString().equals(MARKER_PREFIX)
                        && entity.method_5707(camera) <= 48.0 * 48.0) markers.add(entity);
            }
            if (markers.isEmpty()) return;
            // Far-to-near order matters because depth writes are off below, so nearer translucent
            // cards must blend over farther ones.
            markers.sort(Comparator.comparingDouble((class_1297 entity) -> entity.method_5707(camera)).reversed());
            // Only the nearest 32 markers are kept, still ordered far to near.
            if (markers.size() > 32) markers.subList(0, markers.size() - 32).clear();

            // Blend, cull, depth and blend-function settings are captured here so the finally
            // block can put back exactly what the rest of the frame had.
            boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
            boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
            boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
            boolean write = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
            int sourceRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
            int destinationRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
            int sourceAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
            int destinationAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
            class_5944 previousShader = RenderSystem.getShader();
            int previousTexture = RenderSystem.getShaderTexture(0);
            float[] previousColor = RenderSystem.getShaderColor().clone();
            try {
                // Depth test on with writes off means cards are hidden by nearer world geometry
                // but don't hide each other. Culling is off so cards show from both sides.
                RenderSystem.enableDepthTest();
                RenderSystem.depthMask(false);
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                RenderSystem.disableCull();
                RenderSystem.setShader(() -> shader);
                RenderSystem.setShaderTexture(0, ART);
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

                /* The scarecrow card is drawn first, behind the main art. */
                RenderSystem.setShader(() -> scarecrowShader);
                RenderSystem.setShaderTexture(0, SCARECROW);
                class_287 back = class_289.method_1348().method_1349();
                back.method_1328(class_293.class_5596.field_27382, class_290.field_1575);
                Matrix4f backPose = context.matrixStack().method_23760().method_23761();
                int backBudget = 32;
                for (class_1297 entity : markers) {
                    if (backBudget-- <= 0) break;
                    // Each corner is offset from the camera by the marker's partial-tick position
                    // and spread along the horizontal side axis (-cos yaw, -sin yaw).
                    class_243 base = entity.method_30950(context.tickDelta()).method_1020(camera);
                    double radians = Math.toRadians(entity.method_36454());
                    double sideX = -Math.cos(radians);
                    double sideZ = -Math.sin(radians);
                    // The card spans pixels 571.5 to 876.5 across and -144 to about 304.9 down
                    // (390×305/265). That is local x from -0.456 to 0.52 and from 0.816 to 2.253
                    // blocks above the marker, with v running only to 0.636 of its texture.
                    float left = 571.5f, top = -144f;
                    float width = 305f;
                    float height = 390f * (width / 265f);
                    for (float[] q : new float[][]{{left, top + height, 0f, 0.6362153f}, {left + width, top + height, 1f, 0.6362153f}, {left + width, top, 1f, 0f}, {left, top, 0f, 0f}}) {
                        double localX = x(q[0]);
                        back.method_22918(backPose, (float) (base.field_1352 + sideX * localX),
                                (float) (base.field_1351 + y(q[1])),
                                (float) (base.field_1350 + sideZ * localX)).method_22913(q[2], q[3]).method_1336(255, 255, 255, 255).method_1344();
                    }
                }
                // Submitted before the shader and texture are switched for the main art.
                class_286.method_43433(back.method_1326());

                RenderSystem.setShader(() -> shader);
                RenderSystem.setShaderTexture(0, ART);
                class_287 buffer = class_289.method_1348().method_1349();
                buffer.method_1328(class_293.class_5596.field_27382, class_290.field_1575);
                Matrix4f pose = context.matrixStack().method_23760().method_23761();
                /* Farther markers are drawn first; at most 32 markers per pass. */
                int budget = 32;
                for (class_1297 entity : markers) {
                    if (budget-- <= 0) break;
                    class_243 base = entity.method_30950(context.tickDelta()).method_1020(camera);
                    double radians = Math.toRadians(entity.method_36454());
                    double sideX = -Math.cos(radians);
                    double sideZ = -Math.sin(radians);
                    // UVs come straight from pixel corners: (0,1024) gives uv (0,1) at the
                    // bottom-left, and (1536,0) gives (1,0) at the top-right.
                    for (float[] corner : new float[][]{{0f, ART_HEIGHT}, {ART_WIDTH, ART_HEIGHT}, {ART_WIDTH, 0f}, {0f, 0f}}) {
                        double localX = x(corner[0]);
                        buffer.method_22918(pose, (float) (base.field_1352 + sideX * localX),
                                (float) (base.field_1351 + y(corner[1])),
                                (float) (base.field_1350 + sideZ * localX)).method_22913(corner[0] / ART_WIDTH, corner[1] / ART_HEIGHT).method_1336(255, 255, 255, 255).method_1344();
                    }
                }
                class_286.method_43433(buffer.method_1326());
                successfulDraws++;
            } finally {
                // Runs whether or not drawing threw, so the saved state always goes back.
                RenderSystem.setShader(() -> previousShader);
                RenderSystem.setShaderTexture(0, previousTexture);
                RenderSystem.setShaderColor(previousColor[0], previousColor[1], previousColor[2], previousColor[3]);
                RenderSystem.depthMask(write);
                if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
                if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
                RenderSystem.blendFuncSeparate(sourceRgb, destinationRgb, sourceAlpha, destinationAlpha);
                if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
            }
        });
    }

    private HollowHarvestGlassRenderer() { }
}
