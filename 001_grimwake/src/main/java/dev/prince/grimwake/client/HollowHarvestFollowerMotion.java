/*
 * Computes where the follower floats beside its owner and eases it there. It uses an offset to the
 * side and rear that is rotated by yaw, a sine bob, and chasing of position and yaw at a fixed
 * rate.
 */
package dev.prince.grimwake.client;

import net.minecraft.class_243;
import net.minecraft.class_3532;

public final class HollowHarvestFollowerMotion {
    public static final double SIDE = 0.65;
    public static final double REAR = 1.1;
    public static final double CHASE = 0.20;
    public static final double BOB = 0.075;
    public static final double RESET_DISTANCE_SQUARED = 36.0;

    private HollowHarvestFollowerMotion() { }

    public static class_243 anchor(class_243 position, float yaw, double height, double age) {
        double rad = Math.toRadians(yaw);
        // At yaw 0 the offset is x=0.65, z=-1.1. The bob repeats every 40 age units with amplitude
        // 0.075, added to 76% of height.
        double x = Math.cos(rad) * SIDE + Math.sin(rad) * REAR;
        double z = Math.sin(rad) * SIDE - Math.cos(rad) * REAR;
        double bob = Math.sin(age * Math.PI / 20.0) * BOB;
        return position.method_1031(x, height * 0.76 + bob, z);
    }

    public static class_243 chase(class_243 current, class_243 target) {
        // Each call closes 20% of the remaining gap; a null current jumps straight to target.
        return current == null ? target : current.method_35590(target, CHASE);
    }

    public static float chaseYaw(float current, float target) {
        return class_3532.method_17821((float) CHASE, current, target);
    }
}
