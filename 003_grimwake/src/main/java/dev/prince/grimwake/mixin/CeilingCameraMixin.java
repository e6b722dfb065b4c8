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
 * Rolls the camera of ceiling walkers. Minecraft builds the camera
 * transform from only yaw and pitch, so the ceiling roll is added to the
 * rotation afterwards and the camera vectors are derived from it again.
 */
@Mixin(class_4184.class)
public abstract class CeilingCameraMixin
{
	/** Matches Fabric Loader's intermediary name for the focused entity. */
	@Shadow private class_1297 field_18711;

	/** Matches Fabric Loader's intermediary name for the rotation quaternion. */
	@Shadow @Final private Quaternionf field_21518;

	/** Matches Fabric Loader's intermediary name for the forward vector. */
	@Shadow @Final private Vector3f field_18714;

	/** Matches Fabric Loader's intermediary name for the upward vector. */
	@Shadow @Final private Vector3f field_18715;

	/** Matches Fabric Loader's intermediary name for the rightward vector. */
	@Shadow @Final private Vector3f field_18716;

	/** Runs after vanilla sets yaw and pitch, adds the roll and recomputes the direction vectors. */
	@Inject(method = "setRotation", at = @At("TAIL"))
	private void grimwake$ceilingRoll(float yaw, float pitch, CallbackInfo ci)
	{
		// A zero angle means no roll, so the vectors vanilla already set are left untouched.
		float angle = CeilingClient.angle(field_18711);
		if (angle == 0.0F) return;

		// rotateZ multiplies on the right, so the roll turns about the camera's own forward axis
		// after yaw and pitch.
		field_21518.rotateZ((float) Math.toRadians(angle));
		// Vanilla derived these vectors before the roll. Each one is rebuilt from its unit axis,
		// or it would still describe the unrolled camera.
		field_18714.set(0.0F, 0.0F, 1.0F).rotate(field_21518);
		field_18715.set(0.0F, 1.0F, 0.0F).rotate(field_21518);
		field_18716.set(1.0F, 0.0F, 0.0F).rotate(field_21518);
	}
}
