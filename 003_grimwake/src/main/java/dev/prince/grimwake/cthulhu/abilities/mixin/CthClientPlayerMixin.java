package dev.prince.grimwake.cthulhu.abilities.mixin;

import dev.prince.grimwake.cthulhu.abilities.CthView;

import net.minecraft.class_1297;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Client player side of "you are in the water".
 */
@Mixin(class_746.class)
public abstract class CthClientPlayerMixin {
    /**
     * Reports the client player as submerged while {@link CthView#airClient} holds.
     */
    @Inject(method = "method_5869()Z", at = @At("HEAD"), cancellable = true, require = 0)
    private void cth2$airIsSubmerged(CallbackInfoReturnable<Boolean> cir) {
        // This only ever forces true; otherwise the original method runs. The double cast is
        // needed because this mixin type is not a class_1297 at compile time.
        if (CthView.airClient((class_1297) (Object) this)) cir.setReturnValue(true);
    }
}
