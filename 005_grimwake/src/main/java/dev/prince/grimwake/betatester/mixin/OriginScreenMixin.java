package dev.prince.grimwake.betatester.mixin;

import dev.prince.grimwake.betatester.BetaTester;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// While beta testing is on for the client, the origin selection never reads as locked.
@Pseudo
@Mixin(targets = "dev/prince/grimwake/client/OriginScreen", remap = false)
public abstract class OriginScreenMixin {

    @Inject(method = "selectionLocked()Z", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void grimwake$betaOpen(CallbackInfoReturnable<Boolean> cir) {
        // Setting a return value at HEAD cancels the rest of selectionLocked(). When clientOn() is
        // false, nothing is set and the method runs as usual.
        if (BetaTester.clientOn()) cir.setReturnValue(false);
    }
}
