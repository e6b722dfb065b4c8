/*
 * Runs HollowHarvestClient.refreshBorrowedLook at the end of every updateMouse call on class_312,
 * after that method's own work.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.client.HollowHarvestClient;

import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_312.class)
public abstract class HollowHarvestBorrowingMouseMixin {
    @Inject(method = "updateMouse", at = @At("TAIL"))
    private void hollowHarvest$lookThroughMask(CallbackInfo ci) {
        HollowHarvestClient.refreshBorrowedLook();
    }
}
