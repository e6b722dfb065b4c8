/*
 * Also @Pseudo against Simply Tooltips. At RETURN of TooltipProviderRegistry.find, it hands the
 * queried stack and the Optional result to SinTooltipForce.found without altering that result.
 * SinTooltipForce thus sees each provider lookup the mod performs, while
 * SimplyTooltipsEnabledMixin reads its forced() state.
 */
package dev.prince.grimwake.hunterfix.tipmixin;

import dev.prince.grimwake.hunterfix.SinTooltipForce;

import java.util.Optional;

import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Passes each tooltip provider lookup and its result to {@link SinTooltipForce}. */
@Pseudo
@Mixin(targets = "net/sweenus/simplytooltips/api/TooltipProviderRegistry",
        remap = false)
public abstract class SimplyTooltipsFindMixin {

    @Inject(method = "find(Lnet/minecraft/class_1799;)Ljava/util/Optional;", at = @At("RETURN"), remap = false)
    private static void grimwake$which(class_1799 stack,
            CallbackInfoReturnable<Optional<?>> cir) {
        // The Optional is forwarded exactly as returned, including when it is empty, and the
        // return value is never replaced.
        SinTooltipForce.found(stack, cir.getReturnValue());
    }
}
