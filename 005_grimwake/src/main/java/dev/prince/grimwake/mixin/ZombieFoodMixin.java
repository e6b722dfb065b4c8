package dev.prince.grimwake.mixin;

import dev.prince.grimwake.racefood.GoldenAppleTraits;
import dev.prince.grimwake.racefood.UndeadFood;

import net.minecraft.class_1293;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Food effects for undead races: apples hurt qualifying players, and only
 * effects allowed by UndeadFood are applied.
 */
@Mixin(class_1309.class)
public abstract class ZombieFoodMixin {

	/**
	 * A qualifying player takes the apple's damage instead of its effects.
	 */
	@Inject(method = "method_18865(Lnet/minecraft/class_1799;Lnet/minecraft/class_1937;Lnet/minecraft/class_1309;)V",
			at = @At("HEAD"), cancellable = true, require = 1)
	private void grimwake$holyApple(class_1799 stack, class_1937 world, class_1309 entity, CallbackInfo call) {
		// Non-players skip this and get the normal food effects.
		if (!(entity instanceof class_1657 p)) return;
		if (!GoldenAppleTraits.qualifies(p)) return;
		int flesh = UndeadFood.appleDamage(stack);
		if (flesh <= 0) return;               // no apple damage: the effects apply as usual
		// Cancelling at HEAD skips the whole method, so none of the apple's effects apply. The
		// redirect below also never runs for this call.
		UndeadFood.hurtApple(p, flesh);
		call.cancel();
	}

	/**
	 * UndeadFood.foodEffect decides whether each food effect is applied.
	 */
	@Redirect(method = "method_18865(Lnet/minecraft/class_1799;Lnet/minecraft/class_1937;Lnet/minecraft/class_1309;)V",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1309;method_6092(Lnet/minecraft/class_1293;)Z"),
			require = 1)
	private boolean grimwake$onlyFoodDebuffs(class_1309 target, class_1293 effect) {
		// This runs for every method_6092 call inside method_18865. Its result stands in for that
		// call's return value. With require = 1, loading fails if no such call is found.
		return UndeadFood.foodEffect(target, effect);
	}
}
