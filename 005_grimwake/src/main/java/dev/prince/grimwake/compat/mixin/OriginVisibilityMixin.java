/*
 * Overrides two OriginFxGate lookups for level 3 only: level returns 2 and off returns false.
 * Every other level runs the original methods unchanged.
 */
package dev.prince.grimwake.compat.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "dev.prince.grimwake.client.OriginFxGate", remap = false)
public abstract class OriginVisibilityMixin {
    @Inject(method = "level(I)I", at = @At("HEAD"), cancellable = true, remap = false)
    private static void grimwake$eldritchVisible(
            int level,
            CallbackInfoReturnable<Integer> returnable
    ) {
        if (level == 3) {
            // Setting a return value at HEAD cancels the call, so the original body never runs for
            // level 3.
            returnable.setReturnValue(2);
        }
    }

    @Inject(method = "off(I)Z", at = @At("HEAD"), cancellable = true, remap = false)
    private static void grimwake$eldritchForms(
            int level,
            CallbackInfoReturnable<Boolean> returnable
    ) {
        if (level == 3) {
            returnable.setReturnValue(false);
        }
    }
}
