/*
 * Forces class_3244.method_29780 to return false for any entity that CthView.air reports, and
 * leaves every other entity to the original logic.
 */
package dev.prince.grimwake.cthulhu.abilities.mixin;

import dev.prince.grimwake.cthulhu.abilities.CthView;

import net.minecraft.class_1297;
import net.minecraft.class_3244;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * An entity swimming through air is not counted as floating by the server's flight check.
 */
@Mixin(class_3244.class)
public abstract class CthNetworkMixin {
    /**
     * Runs at HEAD and is cancellable, so the replacement result is returned before any original
     * code; require = 0 tolerates a missing target.
     */
    @Inject(method = "method_29780(Lnet/minecraft/class_1297;)Z", at = @At("HEAD"), cancellable = true, require = 0)
    private void cth2$glideIsNotFlying(class_1297 entity, CallbackInfoReturnable<Boolean> cir) {
        // When CthView.air is false the callback is left untouched, so the original method
        // decides.
        if (CthView.air(entity)) cir.setReturnValue(false);
    }
}
