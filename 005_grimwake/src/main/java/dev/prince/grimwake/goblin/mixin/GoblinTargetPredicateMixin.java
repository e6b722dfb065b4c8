package dev.prince.grimwake.goblin.mixin;

import dev.prince.grimwake.goblin.GoblinStealth;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_4051;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Stealth in the target predicate: hidden entities fail the test for mobs and sourceless checks. */
@Mixin(class_4051.class)
public abstract class GoblinTargetPredicateMixin {

	/**
	 * Returning false at HEAD skips all of the predicate's own tests; other sources fall through
	 * unchanged.
	 */
	@Inject(method = "method_18419(Lnet/minecraft/class_1309;Lnet/minecraft/class_1309;)Z",
			at = @At("HEAD"), cancellable = true, remap = false)
	private void grimwake$undetectable(class_1309 source, class_1309 target,
			CallbackInfoReturnable<Boolean> returnable) {
		// only checks without a source or from a mob are affected
		if ((source == null || source instanceof class_1308) && GoblinStealth.hidden(target))
			returnable.setReturnValue(false);
	}
}
