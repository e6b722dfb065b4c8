/*
 * Sends the 1800L literal in HollowHarvestRituals.perform through BetaTester.cd with perform's
 * class_3222 argument; perform's int parameter is left untouched.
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
@Mixin(targets = "dev.prince.grimwake.HollowHarvestRituals", remap = false)
public abstract class HollowHarvestRitualsMixin {
    /**
     * No ordinal narrows the match, so cd's result replaces every 1800L occurrence in perform.
     */
    @ModifyExpressionValue(method = "perform(Lnet/minecraft/class_3222;I)Ljava/lang/String;",
            at = @At(value = "CONSTANT", args = "longValue=1800"), remap = false, require = 0)
    private static long grimwake$beta0(long ticks, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, ticks);
    }
}
