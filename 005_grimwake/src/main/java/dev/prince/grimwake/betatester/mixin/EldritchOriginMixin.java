/*
 * Passes the long result of EldritchOrigin.recovery through BetaTester.cd for the player argument
 * at each return, so callers receive the scaled value.
 */
package dev.prince.grimwake.betatester.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.prince.grimwake.betatester.BetaTester;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "dev/prince/grimwake/EldritchOrigin", remap = false)
public abstract class EldritchOriginMixin {

    /**
     * Unlike the constant hooks, this one depends only on the method signature and not on a
     * literal inside the method.
     */
    @ModifyReturnValue(method = "recovery(Lnet/minecraft/class_3222;J)J", at = @At("RETURN"), remap = false, require = 0)
    private static long grimwake$betaRecovery(long original, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, original);
    }
}
