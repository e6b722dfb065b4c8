/*
 * Cancels class_1308's tickNewAi at its head for any mob HollowHarvestOrigin reports as a
 * controlled host; other mobs run it unchanged.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.HollowHarvestOrigin;

import net.minecraft.class_1308;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1308.class)
public abstract class HollowHarvestControlMobMixin {
    @Inject(method = "tickNewAi", at = @At("HEAD"), cancellable = true)
    private void hollowHarvest$borrowedControl(CallbackInfo ci) {
        // The cast goes through Object because the mixin class is not a class_1308 subtype at
        // compile time.
        if (HollowHarvestOrigin.controlledHost((class_1308) (Object) this)) {
            ci.cancel();
        }
    }
}
