package dev.prince.grimwake.cthulhu.mixin;

import dev.prince.grimwake.cthulhu.CthulhuDomains;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Fish inside a domain's virtual water are always allowed to navigate, as
 * they would be in real water.
 */
@Mixin(net.minecraft.class_1408.class)
public abstract class DomainWaterNavigationMixin {

    @org.spongepowered.asm.mixin.Shadow @org.spongepowered.asm.mixin.Final
    protected net.minecraft.class_1308 field_6684;

    @Inject(method = "method_6351()Z", at = @At("HEAD"), cancellable = true, require = 0)
    private void grimwake$fishCanNavigate(CallbackInfoReturnable<Boolean> cir) {
        // Only fish in virtual water are forced to true. Everything else, including fish in real
        // water, gets vanilla's answer.
        if (field_6684 instanceof net.minecraft.class_1422 fish
                && CthulhuDomains.virtualWater(fish)) {
            cir.setReturnValue(true);
        }
    }
}
