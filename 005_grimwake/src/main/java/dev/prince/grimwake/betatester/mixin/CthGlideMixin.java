/*
 * Replaces the int constant 1200 in CthGlide.toggle with BetaTester.cd(player, 1200), where player
 * is toggle's own argument.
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
@Mixin(targets = "dev/prince/grimwake/cthulhu/abilities/CthGlide", remap = false)
public abstract class CthGlideMixin {

    /**
     * The Boolean argument of toggle is ignored. If 1200 changes, require = 0 lets the hook fail
     * to apply without error.
     */
    @ModifyExpressionValue(method = "toggle(Lnet/minecraft/class_3222;Ljava/lang/Boolean;)Ljava/lang/String;", at = @At(value = "CONSTANT", args = "intValue=1200"), remap = false, require = 0)
    private static int grimwake$beta0(int original, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, original);
    }
}
