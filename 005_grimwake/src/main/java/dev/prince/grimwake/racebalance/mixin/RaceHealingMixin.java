/*
 * Passes every heal amount through RaceTraits.heal before healing applies it.
 */
package dev.prince.grimwake.racebalance.mixin;

import dev.prince.grimwake.racebalance.RaceTraits;

import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Race traits adjust the amount healed.
 */
@Mixin(class_1309.class)
public abstract class RaceHealingMixin {

	/**
	 * Injected at HEAD with argsOnly, so all of heal works with the returned amount instead of the
	 * caller's.
	 */
	@ModifyVariable(method = "heal", at = @At("HEAD"), argsOnly = true, require = 1)
	private float grimwake$racialHealing(float amount) {
		return RaceTraits.heal((class_1309) (Object) this, amount);
	}
}
