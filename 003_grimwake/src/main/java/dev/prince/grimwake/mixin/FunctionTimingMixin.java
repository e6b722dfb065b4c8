/*
 * Attaches empty handlers to the start and return of the target's tick method; require = 0 lets
 * the mixin apply without error even when neither injection point matches.
 */
package dev.prince.grimwake.mixin;

import net.minecraft.class_2991;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_2991.class)
public abstract class FunctionTimingMixin {
	@Inject(method = "tick", at = @At("HEAD"), require = 0)
	private void grimwake$begin(CallbackInfo ci) {
	}

	@Inject(method = "tick", at = @At("RETURN"), require = 0)
	private void grimwake$end(CallbackInfo ci) {
	}
}
