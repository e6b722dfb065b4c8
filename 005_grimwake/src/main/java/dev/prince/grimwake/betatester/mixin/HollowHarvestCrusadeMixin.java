/*
 * Sends the 400L literal in HollowHarvestCrusade.reroll through BetaTester.cd along with reroll's
 * class_3222 argument; reroll then uses cd's return value where 400 was written.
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
@Mixin(targets = "dev.prince.grimwake.HollowHarvestCrusade", remap = false)
public abstract class HollowHarvestCrusadeMixin {
    /**
     * If reroll is renamed or the literal changes, require = 0 leaves the handler unapplied
     * without any error.
     */
    @ModifyExpressionValue(method = "reroll(Lnet/minecraft/class_3222;)Ljava/lang/String;",
            at = @At(value = "CONSTANT", args = "longValue=400"), remap = false, require = 0)
    private static long grimwake$beta0(long ticks, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, ticks);
    }
}
