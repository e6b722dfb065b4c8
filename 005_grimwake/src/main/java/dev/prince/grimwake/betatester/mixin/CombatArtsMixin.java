/*
 * Replaces the long constant 240 in CombatArts.startRain with BetaTester.cd(player, 240) for the
 * player passed to startRain.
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
@Mixin(targets = "dev/prince/grimwake/CombatArts", remap = false)
public abstract class CombatArtsMixin {

    @ModifyExpressionValue(method = "startRain(Lnet/minecraft/class_3222;Lnet/minecraft/class_243;Z)Ljava/lang/String;", at = @At(value = "CONSTANT", args = "longValue=240"), remap = false, require = 0)
    private static long grimwake$beta0(long original, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, original);
    }
}
