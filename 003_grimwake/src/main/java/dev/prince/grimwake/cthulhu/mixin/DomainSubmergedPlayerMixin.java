/*
 * Client-player overrides. The submerged check repeats the domain test from
 * DomainSubmergedClientMixin on the local player class. The water-vision fade is returned as 1.0
 * while CthulhuHud.holds() is true, and vanilla's value is skipped.
 */
package dev.prince.grimwake.cthulhu.mixin;

import dev.prince.grimwake.cthulhu.DomainView;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The local player's submerged check inside a domain, and
 * {@code getWaterVisionFade()} held at full while {@code CthulhuHud.holds()}.
 */
@Mixin(net.minecraft.class_746.class)
public abstract class DomainSubmergedPlayerMixin {

    @Inject(method = "method_5869()Z", at = @At("HEAD"), cancellable = true, require = 0)
    private void grimwake$domainSubmerged(CallbackInfoReturnable<Boolean> cir) {
        if (DomainView.insideLocal
                && DomainView.spoofSubmerged((net.minecraft.class_1297) (Object) this)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "method_3140()F", at = @At("HEAD"), cancellable = true, require = 0)
    private void grimwake$waterVision(CallbackInfoReturnable<Float> cir) {
        // The fade is pinned without checking insideLocal, so it depends on CthulhuHud.holds()
        // alone.
        if (dev.prince.grimwake.cthulhu.client.CthulhuHud.holds()) cir.setReturnValue(1.0F);
    }
}
