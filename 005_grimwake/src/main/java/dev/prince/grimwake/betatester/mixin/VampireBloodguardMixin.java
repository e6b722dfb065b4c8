/*
 * Substitutes BetaTester.cd's result for each long constant 400 in VampireBloodguard.start,
 * passing start's player along.
 */
package dev.prince.grimwake.betatester.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.prince.grimwake.betatester.BetaTester;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

// Scales the 400-tick (20s) constant read by start() through the beta-tester cooldown.
@Pseudo
@Mixin(targets = "dev/prince/grimwake/VampireBloodguard", remap = false)
public abstract class VampireBloodguardMixin {

    @ModifyExpressionValue(method = "start(Lnet/minecraft/class_3222;Lnet/minecraft/class_1309;)Z",
        at = @At(value = "CONSTANT", args = "longValue=400"), remap = false, require = 0)
    private static long grimwake$beta0(long ticks, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, ticks);
    }
}
