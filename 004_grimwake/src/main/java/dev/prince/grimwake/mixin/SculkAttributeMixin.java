package dev.prince.grimwake.mixin;

import dev.prince.grimwake.PowerSuspension;
import dev.prince.grimwake.SculkGate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Stops attribute powers from being added while SculkGate or PowerSuspension blocks them. Targeted by name so
 *  Apoli stays optional. */
@Pseudo
@Mixin(targets = "io.github.apace100.apoli.power.AttributePower", remap = false)
public abstract class SculkAttributeMixin {
    /**
     * remap is false because the target and its method are named as Apoli has them, not through
     * Minecraft's mappings.
     */
    @Inject(method = "onAdded", at = @At("HEAD"), cancellable = true, remap = false)
    private void grimwake$sculkAttribute(CallbackInfo ci) {
        // Either gate is enough. Cancelling at HEAD skips onAdded entirely for that call.
        if (SculkGate.blockedPower(this) || PowerSuspension.blockedPower(this)) {
            ci.cancel();
        }
    }
}
