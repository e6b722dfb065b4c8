/*
 * Brackets each player attack with calls to RaceTraits, so race code can know when an attack is in
 * progress. The start call must come before the end call for the same player.
 */
package dev.prince.grimwake.racebalance.mixin;

import dev.prince.grimwake.racebalance.RaceTraits;

import net.minecraft.class_1297;
import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks the start and end of a player attack for the race traits.
 */
@Mixin(class_1657.class)
public abstract class RacePlayerAttackMixin {

	/**
	 * Injected at HEAD, so the start mark is in place before any of attack's own code runs.
	 */
	@Inject(method = "attack", at = @At("HEAD"), require = 1)
	private void grimwake$charge(class_1297 target, CallbackInfo call) {
		RaceTraits.attackStart((class_1657) (Object) this);
	}

	/**
	 * Injected at RETURN, so it fires on each normal exit from attack and pairs with attackStart.
	 */
	@Inject(method = "attack", at = @At("RETURN"), require = 1)
	private void grimwake$clearCharge(class_1297 target, CallbackInfo call) {
		RaceTraits.attackEnd((class_1657) (Object) this);
	}
}
