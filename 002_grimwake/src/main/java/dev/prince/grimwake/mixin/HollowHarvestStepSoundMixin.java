/*
 * Cancels two sound hooks on the entity class at their start whenever HollowHarvestSteps.hush
 * returns true for the entity, so nothing in either method runs for hushed entities.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.HollowHarvestSteps;

import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Silences step and splash sounds for entities that
 * {@link dev.prince.grimwake.HollowHarvestSteps} hushes.
 */
@Mixin(class_1297.class)
public abstract class HollowHarvestStepSoundMixin {

	/**
	 * Cancelling at HEAD skips the whole method. require = 0 lets loading continue if the target
	 * is absent.
	 */
	@Inject(method = "method_51297(Lnet/minecraft/class_2338;Lnet/minecraft/class_2680;)V",
			at = @At("HEAD"), cancellable = true, require = 0)
	private void hollowHarvest$hushSteps(class_2338 pos, class_2680 state, CallbackInfo ci) {
		if (HollowHarvestSteps.hush((class_1297) (Object) this)) ci.cancel();
	}

	/**
	 * The same check, asked afresh on each call, guards the argument-less variant.
	 */
	@Inject(method = "method_51295()V",
			at = @At("HEAD"), cancellable = true, require = 0)
	private void hollowHarvest$hushSplash(CallbackInfo ci) {
		if (HollowHarvestSteps.hush((class_1297) (Object) this)) ci.cancel();
	}
}
