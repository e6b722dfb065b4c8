package dev.prince.grimwake.client;

import dev.prince.grimwake.VampireMenuPanels;

import java.util.Optional;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1109;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3966;
import net.minecraft.class_7923;
import net.minecraft.class_8150;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Tracks which menu-panel button the crosshair is aimed at and plays a tick
 * sound whenever the hovered button changes.
 */
public final class VampireHover {
    private VampireHover() {}

    /**
     * Sound from Simply Swords; {@link #tick} only uses it when the registry
     * has it.
     */
    private static final class_2960 TICK = new class_2960("simplyswords", "magic_sword_whoosh_06");

    /**
     * Scratch vectors shared by every aim call, so calls must not overlap.
     */
    private static final Matrix4f INVERSE = new Matrix4f();
    private static final Vector3f CENTER = new Vector3f();
    private static final Vector3f EYE = new Vector3f();
    private static final Vector3f LOOK = new Vector3f();

    /** Identity of the hovered stack, or 0; reset at the end of any tick in which nothing was hovered. */
    static int current;

    /**
     * Set by any hit during the current tick. A tick that ends without one drops current to 0, so
     * coming back to the same button ticks again.
     */
    private static boolean seen;
    private static boolean initialized;
    private static long sounds;

    static void init() {
        // Guard so the tick listener is registered only once.
        if (initialized) {
            return;
        }
        initialized = true;
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (!seen) {
                current = 0;
            }
            seen = false;
        });
    }

    /**
     * Intersects the view ray with the z=0 plane of the pose {@code m}, in that
     * plane's own units. Null when the pose is too near or too far, the ray is
     * parallel to the plane, or the plane is behind the eye.
     */
    static float[] aim(Matrix4f m) {
        m.transformPosition(0.0F, 0.0F, 0.0F, CENTER);
        // Distance from the eye to the pose origin; a panel outside 0.3 to 12 units is ignored.
        float near = CENTER.length();
        if (near < 0.3F || near > 12.0F) {
            return null;
        }
        INVERSE.set(m).invert();
        INVERSE.transformPosition(0.0F, 0.0F, 0.0F, EYE);
        // The view direction, -Z at the eye, expressed in the pose's local frame.
        INVERSE.transformDirection(0.0F, 0.0F, -1.0F, LOOK);
        if (Math.abs(LOOK.z) < 1.0e-6F) {
            return null;
        }
        // Ray parameter where local z reaches 0; zero or less means the plane is behind the eye.
        float t = -EYE.z / LOOK.z;
        if (t <= 0.0F) {
            return null;
        }
        return new float[]{EYE.x + LOOK.x * t, EYE.y + LOOK.y * t};
    }

    /** Whether the aim falls inside this panel's button; plays the tick when the hovered stack changes. */
    static boolean test(class_1799 stack, class_2487 nbt, Matrix4f m) {
        class_310 mc = class_310.method_1551();
        if (!nbt.method_10577("btn") || mc.field_1687 == null || mc.field_1755 != null || !mc.field_1690.method_31044().method_31034()) {
            return false;
        }
        // only while the crosshair rests on a display entity
        if (!(mc.field_1765 instanceof class_3966 hit) || !(hit.method_17782() instanceof class_8150)) {
            return false;
        }
        float[] p = aim(m);
        if (p == null || !VampireMenuPanels.inside(nbt, p[0], p[1])) {
            return false;
        }
        seen = true;
        int id = System.identityHashCode(stack);
        // 0 is reserved for nothing hovered, so a zero hash maps to 1.
        if (id == 0) {
            id = 1;
        }
        // Plays only when the hovered stack changes, so two stacks with equal identity hashes
        // would not tick.
        if (id != current) {
            current = id;
            tick(mc);
        }
        return true;
    }

    private static void tick(class_310 mc) {
        // falls back to a vanilla sound when the Simply Swords one is not registered
        Optional<class_3414> modded = class_7923.field_41172.method_17966(TICK);
        // Counts every sound, whichever one plays.
        sounds++;
        if (modded.isPresent()) {
            mc.method_1483().method_4873(class_1109.method_4757(modded.get(), 1.8F, 0.08F));
        } else {
            mc.method_1483().method_4873(class_1109.method_4757(class_3417.field_26982, 1.7F, 0.25F));
        }
    }

    /** Test hook: identity of the hovered stack. */
    public static int hoverIdForTests() {
        return current;
    }

    /** Test hook: number of hover sounds played. */
    public static long soundsForTests() {
        return sounds;
    }
}
