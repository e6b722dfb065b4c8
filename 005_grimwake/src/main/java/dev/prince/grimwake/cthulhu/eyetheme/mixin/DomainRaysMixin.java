/*
 * Rewrites the colour that DomainRays.colour returns when the given theme is themed: the packed
 * value is split into red, green and blue fractions, passed through DomainTheme.map, and repacked
 * over the original top byte.
 */
package dev.prince.grimwake.cthulhu.eyetheme.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Maps the ray colour of a themed domain to the theme's hue, keeping
 * the alpha byte.
 */
@Mixin(targets = "dev/prince/grimwake/cthulhu/client/DomainRays",
       remap = false)
public abstract class DomainRaysMixin {

    @Inject(method = "colour", at = @At("RETURN"), cancellable = true,
            remap = false)
    private static void grimwake$rayColour(final int theme, final int kind,
            final CallbackInfoReturnable<Integer> cir) {
        if (!dev.prince.grimwake.cthulhu.eyetheme.DomainTheme.themed(theme)) return;
        final int rgb = cir.getReturnValue();
        // Unpacks into 0..1 fractions; for 0x80FF8000 this gives {1.0, about 0.502, 0.0}, and the
        // top byte 0x80 is carried over unchanged when the result is repacked below.
        final float[] c = {((rgb >> 16) & 0xFF) / 255f,
                ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f};
        dev.prince.grimwake.cthulhu.eyetheme.DomainTheme.map(theme, c, true);
        cir.setReturnValue((rgb & 0xFF000000)
                | (Math.round(c[0] * 255f) << 16)
                | (Math.round(c[1] * 255f) << 8)
                | Math.round(c[2] * 255f));
    }
}
