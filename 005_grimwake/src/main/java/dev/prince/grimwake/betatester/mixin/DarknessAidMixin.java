/*
 * Replaces the long constant 40 in DarknessAid.occupy with BetaTester.cd(player, 40), where player
 * is occupy's own argument.
 */
package dev.prince.grimwake.betatester.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.prince.grimwake.betatester.BetaTester;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "dev/prince/grimwake/DarknessAid", remap = false)
public abstract class DarknessAidMixin {

    /**
     * The int argument is ignored. If 40 changes in occupy, require = 0 lets the hook fail to
     * apply without error.
     */
    @ModifyExpressionValue(method = "occupy(Lnet/minecraft/class_3222;I)V", at = @At(value = "CONSTANT", args = "longValue=40"), remap = false, require = 0)
    private static long grimwake$beta0(long original, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, original);
    }
}
