/*
 * Replaces each long constant 40 in WingDefense.launch with what BetaTester.cd returns for
 * launch's player.
 */
package dev.prince.grimwake.betatester.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.prince.grimwake.betatester.BetaTester;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

// Scales the 40-tick (2s) constant read by launch() through the beta-tester cooldown.
@Pseudo
@Mixin(targets = "dev/prince/grimwake/WingDefense", remap = false)
public abstract class WingDefenseMixin {

    @ModifyExpressionValue(method = "launch(Lnet/minecraft/class_3222;)Z",
        at = @At(value = "CONSTANT", args = "longValue=40"), remap = false, require = 0)
    private static long grimwake$beta0(long ticks, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, ticks);
    }
}
