/*
 * At the end of each world render, while the active post effect's name starts with the Grave Mist
 * path, copies the main framebuffer's depth into that effect's grave_depth target. init registers
 * the hook only once. A RuntimeException during the copy stops all later copies until rearm is
 * called. copies counts the copies that succeeded.
 */
package dev.prince.grimwake.client;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_276;
import net.minecraft.class_279;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Copies the main depth buffer into the Grave Mist post effect's depth target each frame. */
public final class LichGraveMistDepth {
    public static final String TARGET = "grave_depth";
    private static final String EFFECT = "lich:shaders/post/grave_mist";
    private static final Logger LOG = LoggerFactory.getLogger("grimwake/grave_mist");

    private static boolean started;
    private static boolean failed;
    /**
     * Volatile so reads from other threads see the latest count.
     */
    public static volatile long copies;

    public static void init() {
        if (started) {
            return;
        }
        started = true;
        WorldRenderEvents.END.register(context -> copy());
    }

    /** Re-enables copying after an earlier failure. */
    public static void rearm() {
        failed = false;
    }

    static void copy() {
        if (failed) {
            return;
        }
        class_310 client = class_310.method_1551();
        class_279 post = client.field_1773 == null ? null
                : client.field_1773.method_3183();
        // Prefix match, so any effect name that begins with the effect path counts.
        if (post == null || !post.method_1260().startsWith(EFFECT)) {
            return;
        }
        class_276 depth = post.method_1264(TARGET);
        if (depth == null) {
            return; // The active effect has no depth target.
        }
        class_276 main = client.method_1522();
        try {
            depth.method_29329(main);
            copies++;
        } catch (RuntimeException e) {
            failed = true;
            LOG.warn("Grave Mist depth copy failed; the mist falls back to the effect's own depth", e);
        } finally {
            // Rebind the main framebuffer for further drawing.
            main.method_1235(false);
        }
    }

    private LichGraveMistDepth() {
    }
}
