/*
 * Cancels method_6043 on class_1309 at HEAD whenever CthView.air reports the entity, so none of
 * the original body runs in that state; require = 0 lets a missing target go unapplied.
 */
package dev.prince.grimwake.cthulhu.abilities.mixin;

import dev.prince.grimwake.cthulhu.abilities.CthView;

import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1309.class)
public abstract class CthLivingMixin {
    /**
     * No jumping while swimming through air.
     */
    @Inject(method = "method_6043()V", at = @At("HEAD"), cancellable = true, require = 0)
    private void cth2$noHop(CallbackInfo ci) {
        // Only the air case cancels; otherwise the original method runs unchanged.
        if (CthView.air((class_1309) (Object) this)) ci.cancel();
    }
}
