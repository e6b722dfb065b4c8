package dev.prince.grimwake.cthulhu.eyetheme.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Recolours the screen overlay fills and gradients drawn by DomainFx
 * with the theme of the domain at the camera. An unthemed domain leaves
 * the argument untouched.
 *
 * Counter index 3 counts the overlay recolours that are applied.
 */
@Mixin(targets = "dev/prince/grimwake/cthulhu/client/DomainFx", remap = false)
public abstract class DomainOverlayMixin {

    /**
     * Shared by all three hooks, so fills and both gradient stops follow the same theme. The
     * camera theme is looked up again on every call.
     */
    private static int grimwake$t(final int argb) {
        final int theme = dev.prince.grimwake.cthulhu.eyetheme.DomainTheme.atCamera();
        if (!dev.prince.grimwake.cthulhu.eyetheme.DomainTheme.themed(theme)) return argb;
        // Counted only when a recolour happens; unthemed calls leave hits unchanged.
        dev.prince.grimwake.cthulhu.eyetheme.DomainTheme.hits[3]++;
        return dev.prince.grimwake.cthulhu.eyetheme.DomainTheme.mapArgb(theme, argb);
    }

    /**
     * Index 4 is the fifth int of the five-int fill, its colour.
     */
    @ModifyArg(method = {"preHud", "hud"}, remap = false,
               at = @At(value = "INVOKE",
                        target = "Lnet/minecraft/class_332;method_25294(IIIII)V",
                        remap = false), index = 4)
    private static int grimwake$fill(final int argb) {
        return grimwake$t(argb);
    }

    // The gradient overlay (class_332 method_25296) has two colour
    // stops; both are mapped.
    @ModifyArg(method = {"preHud", "hud"}, remap = false,
               at = @At(value = "INVOKE",
                        target = "Lnet/minecraft/class_332;method_25296(IIIIII)V",
                        remap = false), index = 4)
    private static int grimwake$gradTop(final int argb) {
        return grimwake$t(argb);
    }

    /**
     * Index 5 is the last of the six ints, the second colour stop.
     */
    @ModifyArg(method = {"preHud", "hud"}, remap = false,
               at = @At(value = "INVOKE",
                        target = "Lnet/minecraft/class_332;method_25296(IIIIII)V",
                        remap = false), index = 5)
    private static int grimwake$gradBottom(final int argb) {
        return grimwake$t(argb);
    }
}
