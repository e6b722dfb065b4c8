/*
 * Makes class_4051's method_18419 return false whenever the candidate is a CharmPets pet, whatever
 * the observer is.
 */
package dev.prince.grimwake.cthulhu.charm.mixin;

import dev.prince.grimwake.cthulhu.charm.CharmPets;

import net.minecraft.class_1309;
import net.minecraft.class_4051;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_4051.class)
public abstract class PetTargetPredicateMixin {
    @Inject(method = "method_18419(Lnet/minecraft/class_1309;Lnet/minecraft/class_1309;)Z", at = @At("HEAD"), cancellable = true, require = 0)
    private void cth6$noPet(class_1309 observer, class_1309 candidate, CallbackInfoReturnable<Boolean> cir) {
        // Checked at HEAD, so none of the original tests run for a pet. For any other candidate
        // the original method alone decides.
        if (CharmPets.isPet(candidate)) {
            cir.setReturnValue(false);
        }
    }
}
