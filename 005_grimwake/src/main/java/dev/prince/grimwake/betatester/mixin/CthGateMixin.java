/*
 * Scales two long constants in CthGate through BetaTester.cd for the player argument: 1200 in
 * travel and 200 in back.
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
@Mixin(targets = "dev/prince/grimwake/cthulhu/abilities/CthGate", remap = false)
public abstract class CthGateMixin {

    @ModifyExpressionValue(method = "travel(Lnet/minecraft/class_3222;I)Ljava/lang/String;", at = @At(value = "CONSTANT", args = "longValue=1200"), remap = false, require = 0)
    private static long grimwake$beta0(long original, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, original);
    }

    /**
     * Each hook depends on its own literal. If either value changes, only that hook stops
     * applying, because require = 0 lets the match fail without error.
     */
    @ModifyExpressionValue(method = "back(Lnet/minecraft/class_3222;)Ljava/lang/String;", at = @At(value = "CONSTANT", args = "longValue=200"), remap = false, require = 0)
    private static long grimwake$beta1(long original, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, original);
    }
}
