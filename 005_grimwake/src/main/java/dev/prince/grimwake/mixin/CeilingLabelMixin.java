/*
 * Replaces the value returned by method_51152 with -0.4 for any entity that CeilingWalking reports
 * as active. Other entities keep the vanilla value.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.CeilingWalking;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Uses a fixed name tag offset while clinging to the ceiling.
 */
@Mixin(class_1297.class)
public abstract class CeilingLabelMixin {

    /**
     * With require = 0 the game still loads if this target method is not found, and the hook then
     * does nothing.
     */
    @Inject(method = "method_51152()F", at = @At("RETURN"), cancellable = true, require = 0)
    private void grimwake$ceilingLabel(CallbackInfoReturnable<Float> cir) {
        if (CeilingWalking.active((class_1297) (Object) this)) {
            cir.setReturnValue(-0.4f);
        }
    }
}
