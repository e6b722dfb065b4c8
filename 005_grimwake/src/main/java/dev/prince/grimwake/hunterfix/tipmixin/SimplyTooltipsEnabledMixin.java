/*
 * Uses @Pseudo to target a Simply Tooltips class by name, so the mixin is skipped when that mod is
 * absent. At HEAD of tooltipRenderingEnabled it returns true whenever SinTooltipForce.forced()
 * does, and otherwise leaves the mod's own setting in charge.
 */
package dev.prince.grimwake.hunterfix.tipmixin;

import dev.prince.grimwake.hunterfix.SinTooltipForce;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Turns Simply Tooltips rendering on while {@link SinTooltipForce} forces it. */
@Pseudo
@Mixin(targets = "net/sweenus/simplytooltips/client/TooltipNavigationConfig", remap = false)
public abstract class SimplyTooltipsEnabledMixin {

    @Inject(method = "tooltipRenderingEnabled()Z", at = @At("HEAD"),
            cancellable = true, remap = false)
    private static void grimwake$sinPanel(
            CallbackInfoReturnable<Boolean> cir) {
        // Only the true case is overridden, so forcing can switch rendering on but never off.
        if (SinTooltipForce.forced()) {
            cir.setReturnValue(true);
        }
    }
}
