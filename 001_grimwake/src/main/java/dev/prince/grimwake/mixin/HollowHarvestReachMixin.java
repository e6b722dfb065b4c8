/*
 * Scales the value returned by class_1366's method_6289 when HollowHarvestOrigin.hostOwner finds
 * an owner for the instance's class_1314.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.HollowHarvestOrigin;

import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1366;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1366.class)
public abstract class HollowHarvestReachMixin {
    /**
     * Shadowed class_1314 held by this class_1366 instance; it is the entity checked for an owner.
     */
    @Shadow @Final protected class_1314 field_6503;

    @Inject(method = "method_6289(Lnet/minecraft/class_1309;)D", at = @At("RETURN"), cancellable = true)
    private void hollowHarvest$reach(class_1309 target, CallbackInfoReturnable<Double> cir) {
        if (HollowHarvestOrigin.hostOwner(field_6503) == null) return;
        // 1.5625 equals 1.25 × 1.25, so a returned 4.0 becomes 6.25; mobs without an owner keep
        // the original value.
        cir.setReturnValue(cir.getReturnValue() * 1.5625D);
    }
}
