/*
 * Sends the 160L literal in HollowHarvestTarotRelics.bomb through BetaTester.cd with bomb's
 * class_3222 argument, and bomb uses cd's result in its place.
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
@Mixin(targets = "dev.prince.grimwake.HollowHarvestTarotRelics", remap = false)
public abstract class HollowHarvestTarotRelicsMixin {
    /**
     * bomb's own long parameter is left alone; only the 160L literal is an injection point.
     */
    @ModifyExpressionValue(method = "bomb(Lnet/minecraft/class_3222;J)V",
            at = @At(value = "CONSTANT", args = "longValue=160"), remap = false, require = 0)
    private static long grimwake$beta0(long ticks, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, ticks);
    }
}
