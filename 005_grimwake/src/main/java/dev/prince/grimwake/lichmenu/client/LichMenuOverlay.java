package dev.prince.grimwake.lichmenu.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.prince.grimwake.client.PackSafe;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_276;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_6367;
import net.minecraft.class_757;
import net.minecraft.class_811;
import net.minecraft.class_8251;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Draws the queued held items into an offscreen target, depth-tested against the world's depth,
 * and composites that target over the main target with premultiplied alpha.
 */
public final class LichMenuOverlay {
    private LichMenuOverlay() {
    }

    /** Number of frames the overlay composited. */
    public static long frames;

    /** One held item queued this frame, with the matrices it was queued under. */
    private record Draw(class_1799 item,
                        class_811 context,
                        Matrix4f pose, Matrix3f normal,
                        Matrix4f projection, Matrix4f modelView,
                        int light, int overlay) {
    }

    /**
     * Filled by queue, emptied by beginFrame and after every composite, success or failure.
     */
    private static final List<Draw> QUEUE = new ArrayList<>();

    /** The offscreen target the items are drawn into. Lazily created and resized. */
    private static class_6367 target;

    /**
     * One shared buffer; each item is flushed before the next so it never holds more than one
     * item's geometry.
     */
    private static final class_287 BUFFER = new class_287(262144);
    private static final class_4597.class_4598 PROVIDERS = class_4597.method_22991(BUFFER);
    private static final class_287 QUAD = new class_287(256);
    private static final Logger LOG = LoggerFactory.getLogger("LichMenuOverlay");

    public static void beginFrame() {
        QUEUE.clear();
        // Depth captured in an earlier frame must not count for this frame.
        worldDepth = false;
    }

    private static void ensureTarget() {
        class_276 main = class_310.method_1551().method_1522();
        // Rebuilt whenever the main target's size changes; the old target is freed first.
        if (target == null || target.field_1482 != main.field_1482 || target.field_1481 != main.field_1481) {
            if (target != null) target.method_1238();
            target = new class_6367(
                main.field_1482, main.field_1481, true, class_310.field_1703);
            // Transparent black clear, so pixels no item covers add nothing under the
            // premultiplied blend.
            target.method_1236(0f, 0f, 0f, 0f);
        }
    }

    private static boolean worldDepth;

    /**
     * Copy the main target's depth into the offscreen target, so the queued items are hidden
     * where the world covers them.
     */
    static void captureWorldDepth() {
        // Nothing to composite this frame.
        if (QUEUE.isEmpty()) return;
        // Nothing is captured during a shadow pass.
        if (PackSafe.shadowPass()) return;
        // The copy changes the framebuffer bindings; restore whatever was bound before.
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        try {
            ensureTarget();
            // The target is cleared, then the main target's depth is copied into it.
            target.method_1230(class_310.field_1703);
            target.method_29329(class_310.method_1551().method_1522());
            worldDepth = true;
        } finally {
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
        }
    }

    /**
     * Queue an item to be drawn by {@link #composite()}, keeping the current matrices.
     */
    static void queue(class_1799 item,
                      class_811 context,
                      class_4587 matrices, int light, int overlay) {
        // At most 16 draws per frame.
        if (QUEUE.size() >= 16) return;
        // Copies, so later changes to the caller's stack or the global matrices don't affect the
        // queued draw.
        QUEUE.add(new Draw(item, context,
            new Matrix4f(matrices.method_23760().method_23761()),
            new Matrix3f(matrices.method_23760().method_23762()),
            new Matrix4f(RenderSystem.getProjectionMatrix()),
            new Matrix4f(RenderSystem.getModelViewMatrix()),
            light, overlay));
    }

    /** Paint the queued items into their own target, then composite that target over the main
     *  one. The render state changed here is restored afterwards. */
    public static void composite() {
        if (QUEUE.isEmpty()) return;
        class_310 client = class_310.method_1551();
        class_276 main = client.method_1522();
        com.mojang.blaze3d.systems.RenderSystem.class.getClass();
        class_4587 modelView = RenderSystem.getModelViewStack();
        // Shader colour to restore afterwards.
        float[] color = RenderSystem.getShaderColor().clone();
        RenderSystem.backupProjectionMatrix();
        // Pushed here and popped in finally, so the global model-view comes back unchanged.
        modelView.method_22903();
        try {
            ensureTarget();
            // Without a captured world depth, take the main target's depth now.
            if (!worldDepth) {
                target.method_1230(class_310.field_1703);
                target.method_29329(main);
            }
            // Items paint into the offscreen target, not the main one.
            target.method_1235(true);
            for (Draw d : QUEUE) {
                // Each item is drawn under the projection and model-view it was queued with.
                RenderSystem.setProjectionMatrix(d.projection, class_8251.field_43360);
                modelView.method_23760().method_23761().set(d.modelView);
                RenderSystem.applyModelViewMatrix();
                class_4587 matrices = new class_4587();
                matrices.method_23760().method_23761().set(d.pose);
                matrices.method_23760().method_23762().set(d.normal);
                RenderSystem.enableDepthTest();
                RenderSystem.depthMask(true);
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                LichMenuClient.renderClear(d.item, d.context, matrices, PROVIDERS, d.light, d.overlay);
                // Flushed per item so each item's geometry is drawn under its own matrices before
                // the next item sets them.
                PROVIDERS.method_22993();
            }
            // The composite quad draws into the main target.
            main.method_1235(true);
            // Screen-space projection for the full-target quad.
            modelView.method_23760().method_23761().identity();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(
                new Matrix4f().setOrtho(0f, main.field_1482, main.field_1481, 0f, -1000f, 1000f),
                class_8251.field_43361);
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            // Premultiplied alpha: ONE, ONE_MINUS_SRC_ALPHA for colour and alpha.
            RenderSystem.blendFuncSeparate(1, 771, 1, 771);
            RenderSystem.setShader(class_757::method_34543);
            RenderSystem.setShaderTexture(0, target.method_30277());
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            QUAD.method_1328(class_293.class_5596.field_27382,
                class_290.field_1575);
            // Full-target UVs, V running up from the bottom of the screen like the framebuffer.
            QUAD.method_22912(0, main.field_1481, 0).method_22913(0f, 0f).method_1336(255, 255, 255, 255).method_1344();
            QUAD.method_22912(main.field_1482, main.field_1481, 0).method_22913(1f, 0f).method_1336(255, 255, 255, 255).method_1344();
            QUAD.method_22912(main.field_1482, 0, 0).method_22913(1f, 1f).method_1336(255, 255, 255, 255).method_1344();
            QUAD.method_22912(0, 0, 0).method_22913(0f, 1f).method_1336(255, 255, 255, 255).method_1344();
            class_286.method_43433(QUAD.method_1326());
            frames++;
        } catch (RuntimeException e) {
            // Logged only on the first failure, not every frame.
            if (!warned) {
                LOG.error("Lich menu composite failed; world post effects remain enabled", e);
                warned = true;
            }
        } finally {
            // Cleared even on failure so a bad item isn't retried next frame.
            QUEUE.clear();
            main.method_1235(true);
            modelView.method_22909();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
        }
    }

    private static boolean warned;
}
