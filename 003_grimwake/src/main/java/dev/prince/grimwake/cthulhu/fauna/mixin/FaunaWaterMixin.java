/*
 * Two head hooks on the entity class answer the in-water check and the submerged check with true
 * for any entity that FaunaView.is marks, and vanilla's own check is skipped. For every other
 * entity, both calls fall through unchanged.
 */
package dev.prince.grimwake.cthulhu.fauna.mixin;

import dev.prince.grimwake.cthulhu.fauna.FaunaView;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Marked fauna always report being in water and submerged in water.
 */
@Mixin(net.minecraft.class_1297.class)
public abstract class FaunaWaterMixin {

    @Inject(method = "method_5799()Z", at = @At("HEAD"), cancellable = true, require = 0)
    private void cth3$water(CallbackInfoReturnable<Boolean> cir) {
        // Setting a return value at HEAD cancels the method, so the real fluid state is never
        // worked out for marked fauna.
        if (FaunaView.is((net.minecraft.class_1297) (Object) this)) cir.setReturnValue(true);
    }

    @Inject(method = "method_5869()Z", at = @At("HEAD"), cancellable = true, require = 0)
    private void cth3$submerged(CallbackInfoReturnable<Boolean> cir) {
        if (FaunaView.is((net.minecraft.class_1297) (Object) this)) cir.setReturnValue(true);
    }
}
