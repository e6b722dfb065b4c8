package dev.prince.grimwake.mixin;

import dev.prince.grimwake.PowerSuspension;
import dev.prince.grimwake.SculkGate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes any Apoli power inactive and stops it ticking while SculkGate or PowerSuspension blocks it. Targeted by
 * name so Apoli stays optional.
 */
@Pseudo
@Mixin(targets = "io.github.apace100.apoli.power.Power", remap = false)
public abstract class SculkPowerMixin {
    /**
     * Either gate forces isActive to false before Apoli's own check runs.
     */
    @Inject(method = "isActive", at = @At("HEAD"), cancellable = true, remap = false)
    private void grimwake$sculkActive(CallbackInfoReturnable<Boolean> cir) {
        if (SculkGate.blockedPower(this) || PowerSuspension.blockedPower(this)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * getClass() gives the runtime class, so subclasses inherit this hook.
     */
    @Inject(method = "shouldTick", at = @At("HEAD"), cancellable = true, remap = false)
    private void grimwake$sculkTick(CallbackInfoReturnable<Boolean> cir) {
        // ConditionedAttributePower keeps ticking even while blocked.
        if (!getClass().getName().equals("io.github.apace100.apoli.power.ConditionedAttributePower")
                && (SculkGate.blockedPower(this) || PowerSuspension.blockedPower(this))) {
            cir.setReturnValue(false);
        }
    }
}
