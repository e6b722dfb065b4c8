/*
 * Replaces the long constant 12000 in CthulhuEnchant.infect with BetaTester.cd(player, 12000),
 * where player is infect's own argument.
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
@Mixin(targets = "dev/prince/grimwake/cthulhu/CthulhuEnchant", remap = false)
public abstract class CthulhuEnchantMixin {

    /**
     * The literal must match exactly. If 12000 changes, require = 0 lets the hook fail to apply
     * without error.
     */
    @ModifyExpressionValue(method = "infect(Lnet/minecraft/class_3222;)Ljava/lang/String;", at = @At(value = "CONSTANT", args = "longValue=12000"), remap = false, require = 0)
    private static long grimwake$beta0(long original, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, original);
    }
}
