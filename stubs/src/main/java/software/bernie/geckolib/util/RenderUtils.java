// Stand-in for building and running the mod here: a plain replacement of GeckoLib, not its code.
package software.bernie.geckolib.util;

import net.minecraft.class_4587;

import software.bernie.geckolib.cache.object.GeoBone;

public final class RenderUtils {
    private static final long START = System.nanoTime();

    private RenderUtils() {
    }

    /** Ticks (20 a second) since the clock started. */
    public static double getCurrentTick() {
        return (System.nanoTime() - START) / 50_000_000.0;
    }

    /** Moves the pose to the bone's place; bones carry no pivot here, so the pose is kept. */
    public static void prepMatrixForBone(class_4587 poseStack, GeoBone bone) {
    }

    /** Moves the pose to the bone's pivot; bones carry no pivot here, so the pose is kept. */
    public static void translateToPivotPoint(class_4587 poseStack, GeoBone bone) {
    }
}
