/*
 * Adds a roll to the camera after its rotation method has run. When the camera is not detached and
 * CeilingClient.viewRoll gives a nonzero angle for field_18711, the quaternion field_21518 is
 * rolled about its Z axis. The three direction vectors are then rebuilt from that quaternion,
 * because they are derived from it and would otherwise keep the unrolled orientation.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.client.CeilingClient;

import net.minecraft.class_1297;
import net.minecraft.class_4184;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Rolls the camera rotation and its direction vectors by the ceiling view roll.
 */
@Mixin(class_4184.class)
public abstract class CeilingCameraMixin {

    @Shadow private class_1297 field_18711;
    @Shadow private boolean field_18719;
    @Shadow @Final private Quaternionf field_21518;
    @Shadow @Final private Vector3f field_18714;
    @Shadow @Final private Vector3f field_18715;
    @Shadow @Final private Vector3f field_18716;

    @Inject(method = "method_19325(FF)V", at = @At("TAIL"))
    private void grimwake$ceilingRoll(float yaw, float pitch, CallbackInfo ci) {
        if (this.field_18719) {
            return; // a detached camera keeps the normal orientation
        }
        // A result of exactly 0 means no roll, and the method leaves the rotation as vanilla set
        // it.
        float angle = CeilingClient.viewRoll(this.field_18711);
        if (angle == 0.0f) {
            return;
        }

        // The angle arrives in degrees and is converted to radians. rotateZ applies the turn about
        // the quaternion's own Z axis, so an angle of 180 turns the view upside down.
        this.field_21518.rotateZ((float) Math.toRadians(angle));
        // Each vector is reset to its unit axis before it is rotated, so the result depends only
        // on the current quaternion and repeated calls do not compound.
        this.field_18714.set(0.0f, 0.0f, 1.0f).rotate(this.field_21518);
        this.field_18715.set(0.0f, 1.0f, 0.0f).rotate(this.field_21518);
        this.field_18716.set(1.0f, 0.0f, 0.0f).rotate(this.field_21518);
    }
}
