/*
 * Two hooks on the entity class work as a pair, and both ask HollowHarvestHostGlow.shows about the
 * same entity. One turns the outline result on, and the other hands back a constant colour for it.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.client.HollowHarvestHostGlow;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Forces an outline, in a fixed colour, on entities that
 * {@link dev.prince.grimwake.client.HollowHarvestHostGlow} marks.
 */
@Mixin(class_1297.class)
public abstract class HollowHarvestHostOutlineMixin {

	@Inject(method = "method_5851()Z", at = @At("RETURN"), cancellable = true, require = 0)
	private void hollowHarvest$hostEdge(CallbackInfoReturnable<Boolean> cir) {
		// Only a false result is overridden, so entities already outlined for other reasons keep
		// their result untouched.
		if (!cir.getReturnValueZ() && HollowHarvestHostGlow.shows((class_1297) (Object) this)) {
			cir.setReturnValue(true);
		}
	}

	@Inject(method = "method_22861()I", at = @At("HEAD"), cancellable = true, require = 0)
	private void hollowHarvest$hostEdgeColor(CallbackInfoReturnable<Integer> cir) {
		// Setting the value at HEAD cancels the method, so for marked entities the usual colour
		// code never runs.
		if (HollowHarvestHostGlow.shows((class_1297) (Object) this)) {
			cir.setReturnValue(0xE9A545);
		}
	}
}
