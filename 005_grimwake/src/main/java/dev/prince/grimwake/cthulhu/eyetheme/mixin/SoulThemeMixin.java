package dev.prince.grimwake.cthulhu.eyetheme.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the domain theme supply the soul colour; when it returns null
 * the original colour is kept.
 */
@Mixin(targets = "dev/prince/grimwake/cthulhu/client/CthGlow",
       remap = false)
public abstract class SoulThemeMixin {

    @Inject(method = "soul", at = @At("HEAD"), cancellable = true,
            remap = false)
    private static void grimwake$themedSoul(final int accent, final float t,
            final CallbackInfoReturnable<float[]> cir) {
        // Runs at HEAD and cancels, so a non-null result skips the original soul entirely. The
        // array is returned to the caller as given.
        final float[] soul = dev.prince.grimwake.cthulhu.eyetheme.DomainTheme.soul(accent, t);
        if (soul != null) cir.setReturnValue(soul);
    }
}
