/*
 * Gives RaceTraits a call each time a living entity's jump finishes.
 */
package dev.prince.grimwake.racebalance.mixin;

import dev.prince.grimwake.racebalance.RaceTraits;

import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Race jump trait, applied after the jump. */
@Mixin(class_1309.class)
public abstract class RaceJumpMixin {

	/**
	 * Injected at RETURN, so changes made by RaceTraits.jump come after the method's own work and
	 * are not overwritten by it.
	 */
	@Inject(method = "jump", at = @At("RETURN"), require = 1)
	private void grimwake$ridgeJump(CallbackInfo call) {
		RaceTraits.jump((class_1309) (Object) this);
	}
}
