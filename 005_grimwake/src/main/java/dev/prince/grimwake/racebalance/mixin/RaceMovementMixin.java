/*
 * Lets RaceTraits rewrite the velocity multiplier an entity gets from the block underfoot, once
 * the normal value is known.
 */
package dev.prince.grimwake.racebalance.mixin;

import dev.prince.grimwake.racebalance.RaceTraits;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Race traits adjust the velocity multiplier of the block underfoot.
 */
@Mixin(class_1297.class)
public abstract class RaceMovementMixin {

	/**
	 * Injected at RETURN, so RaceTraits.floorVelocity receives the finished multiplier for the
	 * entity and the block.
	 */
	@Inject(method = "getVelocityMultiplier", at = @At("RETURN"), cancellable = true, require = 1)
	private void grimwake$soulFooting(CallbackInfoReturnable<Float> returnable) {
		// Its result always replaces the return value.
		returnable.setReturnValue(RaceTraits.floorVelocity((class_1297) (Object) this, returnable.getReturnValueF()));
	}
}
