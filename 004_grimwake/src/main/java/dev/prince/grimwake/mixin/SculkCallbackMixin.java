package dev.prince.grimwake.mixin;

import dev.prince.grimwake.PowerSuspension;
import dev.prince.grimwake.SculkGate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Stops callback powers from running their actions while SculkGate or PowerSuspension blocks them. Targeted by
 *  name so Apoli stays optional. */
@Pseudo
@Mixin(targets = "io.github.apace100.apoli.power.ActionOnCallbackPower", remap = false)
public abstract class SculkCallbackMixin {
    /**
     * All five hooks are cancelled, so removal and loss actions are skipped while blocked, as well
     * as add, gain and respawn actions.
     */
    @Inject(method = {"onAdded", "onGained", "onRespawn", "onRemoved", "onLost"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void grimwake$sculkCallback(CallbackInfo ci) {
        // Either gate is enough to cancel the hook.
        if (SculkGate.blockedPower(this) || PowerSuspension.blockedPower(this)) {
            ci.cancel();
        }
    }
}
