/*
 * Adjusts two config cooldowns that are read in CthulhuEye: gazeCooldown inside endGaze and
 * mercyCooldown inside endMercy.
 */
package dev.prince.grimwake.betatester.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.prince.grimwake.betatester.BetaTester;
import dev.prince.grimwake.cthulhu.CthulhuDomain;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "dev/prince/grimwake/cthulhu/CthulhuEye", remap = false)
public abstract class CthulhuEyeMixin {

    /**
     * endGaze takes no player argument, so the player whose flag is checked is the domain's owner.
     */
    @ModifyExpressionValue(method = {"endGaze(Ldev/prince/grimwake/cthulhu/CthulhuDomain;Ljava/lang/String;)V"}, at = @At(value = "FIELD", target = "Ldev/prince/grimwake/cthulhu/CthulhuConfig;gazeCooldown:I", remap = false), remap = false, require = 0)
    private static int grimwake$betaGaze(int original, @Local(argsOnly = true) CthulhuDomain d) {
        // Here the tester check and the scaling are separate calls: BetaTester.on is checked on
        // the owner, then BetaTester.scale is applied to the value. A null domain or an owner who
        // is not a tester gets the config value unchanged.
        return d != null && BetaTester.on(d.owner) ? BetaTester.scale(original) : original;
    }

    @ModifyExpressionValue(method = {"endMercy(Ldev/prince/grimwake/cthulhu/CthulhuDomain;Lnet/minecraft/class_3222;)V"}, at = @At(value = "FIELD", target = "Ldev/prince/grimwake/cthulhu/CthulhuConfig;mercyCooldown:I", remap = false), remap = false, require = 0)
    private static int grimwake$betaMercy(int original, @Local(argsOnly = true) class_3222 p) {
        // endMercy receives the player directly, so this hook takes the same BetaTester.cd route
        // as the constant hooks.
        return BetaTester.cd(p, original);
    }
}
