/*
 * Lets three systems veto targeting on class_1308. setTarget is cancelled when
 * HollowHarvestStillness, HollowHarvestOrigin or HollowHarvestFear objects to the new target.
 * tryAttack is refused only for the first two.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.HollowHarvestFear;
import dev.prince.grimwake.HollowHarvestOrigin;
import dev.prince.grimwake.HollowHarvestStillness;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1308.class)
public abstract class HollowHarvestMobMixin {
    @Inject(method = "setTarget", at = @At("HEAD"), cancellable = true)
    private void hollowHarvest$target(class_1309 target, CallbackInfo ci) {
        class_1308 self = (class_1308) (Object) this;
        // A null target is never blocked, so clearing a target always works. The checks
        // short-circuit left to right, so later checks are skipped once one returns true.
        // Cancelling at HEAD leaves the previous target in place.
        if (target != null && (HollowHarvestStillness.blocksMobTarget(target)
                || HollowHarvestOrigin.shouldBlockTarget(self, target)
                || HollowHarvestFear.shouldAvoid(self, target))) ci.cancel();
    }

    @Inject(method = "tryAttack", at = @At("HEAD"), cancellable = true)
    private void hollowHarvest$attack(class_1297 target, CallbackInfoReturnable<Boolean> cir) {
        // Fear is not consulted here, so an attack on a feared target still proceeds, and
        // non-living targets are never blocked. Returning false reports the attack as not made and
        // skips the vanilla attack body.
        if (target instanceof class_1309 living && (HollowHarvestStillness.blocksMobTarget(living)
                || HollowHarvestOrigin.shouldBlockTarget((class_1308) (Object) this, living))) {
            cir.setReturnValue(false);
        }
    }
}
