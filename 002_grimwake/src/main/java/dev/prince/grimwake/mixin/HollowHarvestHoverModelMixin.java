package dev.prince.grimwake.mixin;

import dev.prince.grimwake.client.HollowHarvestHover;

import net.minecraft.class_1309;
import net.minecraft.class_591;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adjusts the player model's arms and cloak for hovering players
 * (see {@link dev.prince.grimwake.client.HollowHarvestHover}).
 */
@Mixin(value = class_591.class, priority = 1500)
public abstract class HollowHarvestHoverModelMixin {

	@Shadow @Final
	private class_630 field_3485;

	/**
	 * Records that the cloak angle was set, so after hovering stops it is reset to zero once
	 * rather than every frame.
	 */
	@Unique private boolean hollowHarvest$cloakMoved;
	/**
	 * Guards the nested pose call below. Without it the injection would recurse without end.
	 */
	@Unique private boolean hollowHarvest$again;

	@Inject(method = "method_17087(Lnet/minecraft/class_1309;FFFFF)V", at = @At("TAIL"), require = 0)
	private void hollowHarvest$hover(class_1309 entity, float limbAngle, float limbDistance,
			float age, float headYaw, float headPitch, CallbackInfo ci) {
		if (hollowHarvest$again) {
			return; // our own re-entrant call from below
		}

		class_591<class_1309> model = (class_591<class_1309>) (Object) this;
		// Null means no arm blend this frame. The values must be read before the second pose call
		// overwrites them.
		float[] vanilla = HollowHarvestHover.armsBefore(model, entity, limbDistance);
		if (vanilla != null) {
			// Re-run the pose setup without limb swing, then let the hover
			// code blend the arms against the values saved beforehand.
			hollowHarvest$again = true;
			try {
				model.method_17087(entity, 0.0f, 0.0f, age, headYaw, headPitch);
			} finally {
				// Cleared in finally so an exception cannot make later frames skip the hover
				// logic.
				hollowHarvest$again = false;
			}
			HollowHarvestHover.armsAfter(model, vanilla);
		}

		float cape = HollowHarvestHover.pose(model, entity);
		// NaN means there is no cloak pose for this entity.
		if (!Float.isNaN(cape)) {
			this.field_3485.field_3654 = cape;
			hollowHarvest$cloakMoved = true;
		} else if (hollowHarvest$cloakMoved) {
			this.field_3485.field_3654 = 0.0f;
			hollowHarvest$cloakMoved = false;
		}
	}
}
