/*
 * Stops a player from starting fall flying while HunterDragonArrows.locked reports it as locked,
 * by cancelling the start call at its head so none of its effects happen.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.HunterDragonArrows;

import net.minecraft.class_1297;
import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1657.class)
public abstract class HunterDragonElytraMixin {
    @Inject(method = "startFallFlying", at = @At("HEAD"), cancellable = true)
    private void grimwake$grounded(CallbackInfo callback) {
        if (HunterDragonArrows.locked((class_1297) (Object) this)) callback.cancel();
    }
}
