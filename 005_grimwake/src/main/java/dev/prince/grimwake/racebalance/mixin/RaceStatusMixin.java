/*
 * Makes canHaveStatusEffect answer false for any effect RaceTraits.immune reports the entity's
 * race as immune to.
 */
package dev.prince.grimwake.racebalance.mixin;

import dev.prince.grimwake.racebalance.RaceTraits;

import net.minecraft.class_1293;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Blocks status effects the entity's race is immune to.
 */
@Mixin(class_1309.class)
public abstract class RaceStatusMixin {

	/**
	 * Injected at HEAD: when RaceTraits.immune is true the method returns false at once, and
	 * otherwise it runs unchanged.
	 */
	@Inject(method = "canHaveStatusEffect", at = @At("HEAD"), cancellable = true, require = 1)
	private void grimwake$racialImmunity(class_1293 effect, CallbackInfoReturnable<Boolean> returnable) {
		if (RaceTraits.immune((class_1309) (Object) this, effect))
			returnable.setReturnValue(false);
	}
}
