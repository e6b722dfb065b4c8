/*
 * Two head hooks on the living entity let CthulhuCold override vanilla. One forces the can-freeze
 * check to false for immune bodies. The other makes effect application return false without adding
 * the effect whenever CthulhuCold.refuses that effect.
 */
package dev.prince.grimwake.cthulhu.mixin;

import dev.prince.grimwake.cthulhu.CthulhuCold;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Cold immunity: immune bodies cannot freeze, and effects that
 * {@link CthulhuCold} refuses are not applied.
 */
@Mixin(net.minecraft.class_1309.class)
public abstract class ColdMixin {

    @Inject(method = "method_32316()Z", at = @At("HEAD"), cancellable = true, require = 0)
    private void grimwake$noFreeze(CallbackInfoReturnable<Boolean> cir) {
        if (CthulhuCold.immune((net.minecraft.class_1309) (Object) this)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "method_6049(Lnet/minecraft/class_1293;)Z", at = @At("HEAD"), cancellable = true, require = 0)
    private void grimwake$noFreezeEffect(net.minecraft.class_1293 effect, CallbackInfoReturnable<Boolean> cir) {
        // This runs for every effect, not only cold ones. CthulhuCold.refuses decides which
        // effects to block, and any it lets pass go through vanilla untouched.
        if (CthulhuCold.refuses((net.minecraft.class_1309) (Object) this, effect)) {
            cir.setReturnValue(false);
        }
    }
}
