/*
 * Replaces the int constant 6000 in BlacksmithSoulSummons.cycle with BetaTester.cd(player, 6000),
 * where player is cycle's own argument.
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
@Mixin(targets = "dev/prince/grimwake/blacksmith/BlacksmithSoulSummons", remap = false)
public abstract class BlacksmithSoulSummonsMixin {

    /**
     * The literal must match exactly. If 6000 changes in cycle, require = 0 lets the hook fail to
     * apply without any error, and the original value stays in place.
     */
    @ModifyExpressionValue(method = "cycle(Lnet/minecraft/class_3222;)Ljava/lang/String;", at = @At(value = "CONSTANT", args = "intValue=6000"), remap = false, require = 0)
    private static int grimwake$beta0(int original, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, original);
    }
}
