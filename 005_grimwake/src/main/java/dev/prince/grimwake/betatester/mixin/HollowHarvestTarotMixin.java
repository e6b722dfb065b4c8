/*
 * Sends the 400L literal in HollowHarvestTarot.draw through BetaTester.cd with draw's class_3222
 * argument; draw's boolean result is not touched, only the value it computes with.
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
@Mixin(targets = "dev.prince.grimwake.HollowHarvestTarot", remap = false)
public abstract class HollowHarvestTarotMixin {
    @ModifyExpressionValue(method = "draw(Lnet/minecraft/class_3222;)Z",
            at = @At(value = "CONSTANT", args = "longValue=400"), remap = false, require = 0)
    private static long grimwake$beta0(long ticks, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, ticks);
    }
}
