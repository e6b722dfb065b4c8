/*
 * Scales or replaces a player's block breaking speed through RaceTraits.mining, after the normal
 * calculation has finished.
 */
package dev.prince.grimwake.racebalance.mixin;

import dev.prince.grimwake.racebalance.RaceTraits;

import net.minecraft.class_1657;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Race traits adjust the final block breaking speed.
 */
@Mixin(class_1657.class)
public abstract class RaceMiningMixin {

	/**
	 * Injected at RETURN, so the speed handed to RaceTraits.mining already includes every factor
	 * the method computed.
	 */
	@Inject(method = "getBlockBreakingSpeed", at = @At("RETURN"), cancellable = true, require = 1)
	private void grimwake$racialWork(class_2680 state, CallbackInfoReturnable<Float> returnable) {
		// Whatever RaceTraits.mining returns always becomes the result, including when it is
		// unchanged.
		returnable.setReturnValue(RaceTraits.mining((class_1657) (Object) this, state, returnable.getReturnValueF()));
	}
}
