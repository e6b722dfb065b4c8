/*
 * Routes two literals of HollowHarvestCombatCards through BetaTester.cd with the method's
 * class_3222 argument: 600L in ward and 120L in bramble.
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
@Mixin(targets = "dev.prince.grimwake.HollowHarvestCombatCards", remap = false)
public abstract class HollowHarvestCombatCardsMixin {
    /**
     * ward and bramble also take a long parameter, but the injection point is the constant, so
     * only the literal is replaced and never the long argument passed in.
     */
    @ModifyExpressionValue(method = "ward(Lnet/minecraft/class_3222;J)V",
            at = @At(value = "CONSTANT", args = "longValue=600"), remap = false, require = 0)
    private static long grimwake$beta0(long ticks, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, ticks);
    }
    @ModifyExpressionValue(method = "bramble(Lnet/minecraft/class_3222;J)V",
            at = @At(value = "CONSTANT", args = "longValue=120"), remap = false, require = 0)
    private static long grimwake$beta1(long ticks, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, ticks);
    }
}
