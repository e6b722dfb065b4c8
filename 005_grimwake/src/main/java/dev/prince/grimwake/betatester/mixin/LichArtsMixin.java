/*
 * Rewrites the cooldown constant inside the LichArts rain method so that BetaTester.cd decides the
 * value used for the player passed in.
 */
package dev.prince.grimwake.betatester.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.prince.grimwake.betatester.BetaTester;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

// Scales the 280-tick constant read by rain() through the beta-tester cooldown.
@Pseudo
@Mixin(targets = "dev/prince/grimwake/LichArts", remap = false)
public abstract class LichArtsMixin {

    @ModifyExpressionValue(method = "rain(Lnet/minecraft/class_3222;)I",
        at = @At(value = "CONSTANT", args = "longValue=280"), remap = false, require = 0)
    private static long grimwake$beta0(long ticks, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, ticks);
    }
}
