/*
 * Replaces the long constant 400 in EyeCompanionServer.gaze with BetaTester.cd(player, 400), where
 * player is gaze's own argument.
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
@Mixin(targets = "dev/prince/grimwake/cthulhu/companion/EyeCompanionServer", remap = false)
public abstract class EyeCompanionServerMixin {

    /**
     * The literal must match exactly. If 400 changes in gaze, require = 0 lets the hook fail to
     * apply without error.
     */
    @ModifyExpressionValue(method = "gaze(Lnet/minecraft/class_3222;)Ljava/lang/String;", at = @At(value = "CONSTANT", args = "longValue=400"), remap = false, require = 0)
    private static long grimwake$beta0(long original, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, original);
    }
}
