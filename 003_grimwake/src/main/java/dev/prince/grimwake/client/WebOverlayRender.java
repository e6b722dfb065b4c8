package dev.prince.grimwake.client;

import dev.prince.grimwake.BeelzebubHoney;
import dev.prince.grimwake.BeelzebubWebbing;

import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_765;
import net.minecraft.class_922;

import org.joml.Matrix4f;
import org.slf4j.LoggerFactory;

/**
 * Cobweb overlay: re-renders a webbed mob's model through a
 * {@link WebOverlayConsumer} with the spider web texture. Honeyed mobs get an
 * amber tint and a raised block-light floor.
 *
 * Errors are caught; after three failures the overlay switches itself off.
 */
public final class WebOverlayRender {
    private WebOverlayRender() {}

    public static final class_2960 SPARSE = new class_2960("grimwake_reborn", "textures/entity/effect/spider_web_sparse.png");
    public static final class_2960 MEDIUM = new class_2960("grimwake_reborn", "textures/entity/effect/spider_web.png");
    public static final class_2960 DENSE = new class_2960("grimwake_reborn", "textures/entity/effect/spider_web_dense.png");

    /**
     * Passed to the consumer as the web texture's size.
     */
    static final int TEXTURE_SIZE = 64;

    static final float OFFSET = 1.101f;
    /**
     * 1024 is 32 blocks, squared.
     */
    private static final float MAX_DIST_SQ = 1024f;

    // Ids of the entities whose web was drawn this frame; reset whenever
    // Performance.frame advances.
    private static final int[] ids = new int[24];
    private static int count;
    /**
     * Starts at a value no frame matches, so drawn returns false until the first admit.
     */
    private static long frame = Long.MIN_VALUE;
    private static int failures;

    /**
     * Set on every call, even when nothing is drawn.
     */
    private static boolean armed;

    /** True once {@link #render} has been called. */
    public static boolean armed() { return armed; }

    /** True after three failures; the overlay stays off until {@link #rearm}. */
    public static boolean broken() { return failures >= 3; }
    /**
     * Allows render to try again after broken() became true.
     */
    public static void rearm() { failures = 0; }

    /** Whether this entity's web was drawn in the current frame. */
    public static boolean drawn(int id) {
        if (frame != Performance.frame) return false; // list belongs to an older frame
        for (int i = 0; i < count; i++) if (ids[i] == id) return true;
        return false;
    }

    /** Records the id for this frame. Already-listed ids are always admitted,
     *  new ones only while the list is below the cap. */
    private static boolean admit(int id, int cap) {
        long f = Performance.frame;
        if (f != frame) { frame = f; count = 0; }
        for (int i = 0; i < count; i++) if (ids[i] == id) return true;
        // A full list rejects only new ids. Both the cap and the array length bound it.
        if (count >= cap || count >= ids.length) return false;
        ids[count++] = id;
        return true;
    }

    /** Dense at amplifier ≥ 4, medium at ≥ 2, sparse below. Pure. */
    public static class_2960 textureFor(int amplifier) {
        return amplifier >= 4 ? DENSE : (amplifier >= 2 ? MEDIUM : SPARSE);
    }

    public static void render(class_922<?, ?> renderer, class_1309 entity, class_4587 matrices,
                class_4597 consumers, int light) {
        // Set before any early return, so armed() only shows that the hook runs.
        armed = true;
        if (failures >= 3) return;
        class_1291 web = BeelzebubWebbing.COBWEBBED;
        if (web == null) return; // effect not registered
        class_1293 effect = entity.method_6112(web);
        if (effect == null || entity.method_7325()) return;
        try {
            class_310 client = class_310.method_1551();
            int fx = OriginFxGate.level(10);
            if (fx == 0 || client.field_1773 == null) return;

            // Skip entities more than 32 blocks from the camera.
            class_243 cam = client.field_1773.method_19418().method_19326();
            // Squared distance against MAX_DIST_SQ.
            if (cam.method_1028(entity.method_23317(), entity.method_23318(), entity.method_23321()) > MAX_DIST_SQ) return;

            // No web on the camera entity in first person.
            if (entity == client.method_1560()
                    && client.field_1690.method_31044().method_31034()) return;

            // Per-frame cap on webbed entities: 24 at full effects, 12 otherwise.
            if (!admit(entity.method_5628(), fx >= 2 ? 24 : 12)) return;

            boolean honey = BeelzebubHoney.has(entity);
            class_2960 texture = textureFor(effect.method_5578());
            class_1921 layer = honey
                    ? class_1921.method_23580(texture) : class_1921.method_23578(texture);

            // Scale of the current pose: length of the matrix's first basis vector.
            Matrix4f pose = matrices.method_23760().method_23761();
            // A pose uniformly scaled by 0.5 gives 0.5 here. Non-uniform scales are measured on
            // the first axis only.
            float scale = (float) Math.sqrt(
                    pose.m00() * pose.m00() + pose.m01() * pose.m01() + pose.m02() * pose.m02());

            class_4588 buffer = consumers.getBuffer(layer);

            WebOverlayConsumer consumer = WebOverlayConsumer.of(buffer)
                    .textureSize(TEXTURE_SIZE).offset(OFFSET).skipPlanes().scale(scale);
            int lit = light;
            if (honey) {
                // Amber tint, with block light raised to at least 9.
                consumer.tint(1.0f, 0.82f, 0.38f, 0.88f);
                // Block light becomes at least 9 and sky light is kept, e.g. block 3, sky 15
                // becomes block 9, sky 15.
                lit = class_765.method_23687(Math.max(class_765.method_24186(light), 9),
                        class_765.method_24187(light));
            }
            renderer.method_4038().method_2828(matrices, consumer, lit, class_4608.field_21444, 1f, 1f, 1f, 1f);
        } catch (Throwable t) {
            // Logs only on the third failure. After that, the check at the top returns before the
            // try.
            if (++failures == 3)
                LoggerFactory.getLogger("Grimwake").warn("Web overlay switched off after errors (flat webbing takes over)", t);
        }
    }

}
