/*
 * Mobs cannot pick a hidden target. When a class_1308 calls method_18395 on a target that
 * GoblinStealth reports as hidden, the method answers false before its own checks run.
 */
package dev.prince.grimwake.goblin.mixin;

import dev.prince.grimwake.goblin.GoblinStealth;

import net.minecraft.class_1308;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Stealth: a hidden entity is not a valid mob target. */
@Mixin(class_1309.class)
public abstract class GoblinLivingTargetMixin {
	@Inject(method = "method_18395(Lnet/minecraft/class_1309;)Z", at = @At("HEAD"), cancellable = true, remap = false)
	private void grimwake$cannotTarget(class_1309 target, CallbackInfoReturnable<Boolean> returnable) {
		// For any caller that is not a class_1308, or for a target that is not hidden, nothing is
		// set and the original method decides.
		if ((Object) this instanceof class_1308 && GoblinStealth.hidden(target))
			returnable.setReturnValue(false);
	}
}
