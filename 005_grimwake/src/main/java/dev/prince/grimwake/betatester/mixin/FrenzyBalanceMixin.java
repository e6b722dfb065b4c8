/*
 * Scales two int constants inside FrenzyBalance.cast, 500 and 100, each through its own
 * BetaTester.cd call for the casting player.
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
@Mixin(targets = "dev/prince/grimwake/cthulhu/abilities/FrenzyBalance", remap = false)
public abstract class FrenzyBalanceMixin {

    /**
     * With no ordinal given, this matches every occurrence of 500 in cast, so any other use of
     * that literal there is scaled too.
     */
    @ModifyExpressionValue(method = "cast(Lnet/minecraft/class_3222;)Ljava/lang/String;", at = @At(value = "CONSTANT", args = "intValue=500"), remap = false, require = 0)
    private static int grimwake$beta0(int original, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, original);
    }

    /**
     * The same rule holds for 100. The two hooks apply independently, so if one literal changes,
     * the other is still scaled.
     */
    @ModifyExpressionValue(method = "cast(Lnet/minecraft/class_3222;)Ljava/lang/String;", at = @At(value = "CONSTANT", args = "intValue=100"), remap = false, require = 0)
    private static int grimwake$beta1(int original, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, original);
    }
}
