/*
 * Lets LichVision suppress the underwater screen overlay.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.client.LichVision;

import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4603;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips the underwater overlay whenever LichVision asks for it. */
@Mixin(class_4603.class)
public abstract class LichWaterOverlayMixin {

    @Inject(method = "renderUnderwaterOverlay", at = @At("HEAD"), cancellable = true)
    private static void grimwake$lichWaterView(class_310 client, class_4587 matrices, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole overlay draw for that frame, and LichVision decides
        // this again each time the overlay would render.
        if (LichVision.skipWaterOverlay(client)) ci.cancel();
    }
}
