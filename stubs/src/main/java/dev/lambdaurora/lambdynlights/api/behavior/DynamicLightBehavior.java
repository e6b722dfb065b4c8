// Stand-in for building and running the mod here: a plain replacement of LambDynamicLights, not its code.
package dev.lambdaurora.lambdynlights.api.behavior;

import net.minecraft.class_2338;

/** A custom light source. */
public interface DynamicLightBehavior {
    /** The light level the source gives at a block. */
    double lightAtPos(class_2338 pos, double falloffRatio);

    /** The blocks the source spans. */
    BoundingBox getBoundingBox();

    boolean hasChanged();

    boolean isRemoved();

    record BoundingBox(int startX, int startY, int startZ, int endX, int endY, int endZ) {
    }
}
