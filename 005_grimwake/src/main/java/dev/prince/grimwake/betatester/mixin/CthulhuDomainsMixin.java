/*
 * Scales the double constant 3000.0 inside CthulhuDomains.end using the tester setting of the
 * domain's owner.
 */
package dev.prince.grimwake.betatester.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.prince.grimwake.betatester.BetaTester;
import dev.prince.grimwake.cthulhu.CthulhuDomain;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "dev/prince/grimwake/cthulhu/CthulhuDomains", remap = false)
public abstract class CthulhuDomainsMixin {

    @ModifyExpressionValue(method = "end(Ldev/prince/grimwake/cthulhu/CthulhuDomain;Ljava/lang/String;)V", at = @At(value = "CONSTANT", args = "doubleValue=3000.0"), remap = false, require = 0)
    private static double grimwake$betaMoon(double original, @Local(argsOnly = true) CthulhuDomain d) {
        // A null domain keeps 3000.0 unchanged, so d.owner is never read from null. Otherwise
        // BetaTester.cd receives the owner and the constant.
        return d == null ? original : BetaTester.cd(d.owner, original);
    }
}
