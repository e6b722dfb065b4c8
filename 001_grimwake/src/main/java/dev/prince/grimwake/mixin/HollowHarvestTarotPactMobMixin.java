/*
 * Gives HollowHarvestTarotPacts a veto over class_1308 targeting. blocksTarget is asked both when
 * a target is set and when an attack is tried, and a true answer cancels either call.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.HollowHarvestTarotPacts;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1308.class)
public abstract class HollowHarvestTarotPactMobMixin {
    @Inject(method = "setTarget", at = @At("HEAD"), cancellable = true)
    private void hollowHarvest$peace(class_1309 target, CallbackInfo ci) {
        // Null targets skip the check, so clearing a target is never blocked. A blocked call
        // leaves the earlier target unchanged.
        if (target != null && HollowHarvestTarotPacts.blocksTarget(
                (class_1308) (Object) this, target)) ci.cancel();
    }

    @Inject(method = "tryAttack", at = @At("HEAD"), cancellable = true)
    private void hollowHarvest$peaceStrike(class_1297 target,
            CallbackInfoReturnable<Boolean> cir) {
        // Here the target arrives as a class_1297 with no null or type check, so non-living
        // targets also reach blocksTarget. Setting false reports the attack as not made and skips
        // the vanilla attack body.
        if (HollowHarvestTarotPacts.blocksTarget((class_1308) (Object) this, target)) {
            cir.setReturnValue(false);
        }
    }
}
