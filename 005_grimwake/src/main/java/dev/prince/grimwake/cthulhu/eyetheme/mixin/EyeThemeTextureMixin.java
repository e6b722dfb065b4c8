/*
 * Replaces the eye texture a GeoDraw model resolves with the themed texture while EyeThemes
 * reports an active theme, a state the draw hooks open with begin and close with end.
 */
package dev.prince.grimwake.cthulhu.eyetheme.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

/**
 * Swaps the eye texture returned by getTextureResource for the themed
 * one while a theme is active.
 */
@Mixin(targets = "dev/prince/grimwake/geo/client/GeoDraw$Model",
       remap = false)
public abstract class EyeThemeTextureMixin {

    @Inject(method = "getTextureResource(Ldev/prince/grimwake/geo/client/GeoDraw$Anim;)Lnet/minecraft/class_2960;",
            at = @At("RETURN"), cancellable = true, remap = false)
    private void grimwake$eyeTexture(final
                                     org.spongepowered.asm.mixin.injection
                                             .callback
                                             .CallbackInfoReturnable
                                             <net.minecraft.class_2960> cir) {
        // Only a result equal to the default eye texture is swapped; other textures, and all
        // results while no theme is active, pass through as computed.
        if (dev.prince.grimwake.cthulhu.eyetheme.EyeThemes.active()
                && dev.prince.grimwake.cthulhu.eyetheme.EyeThemes.EYE_TEXTURE
                .equals(cir.getReturnValue())) {
            cir.setReturnValue(
                    dev.prince.grimwake.cthulhu.eyetheme.EyeThemes
                            .textureForDraw());
        }
    }
}
