/*
 * Changes each result of CthulhuBestiary.locked so that it is true only when the original result
 * is true and BetaTester.on is false for the player.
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
@Mixin(targets = "dev/prince/grimwake/cthulhu/bestiary/CthulhuBestiary", remap = false)
public abstract class CthulhuBestiaryMixin {

    /**
     * Example: locked true with the tester flag on gives false. When locked is false, the result
     * stays false and BetaTester.on is not called.
     */
    @ModifyReturnValue(method = "locked(Lnet/minecraft/class_3222;Lnet/minecraft/class_2960;)Z", at = @At("RETURN"), remap = false, require = 0)
    private static boolean grimwake$betaSlain(boolean locked, @Local(argsOnly = true) class_3222 p) {
        // Nothing is locked for a tester.
        return locked && !BetaTester.on(p);
    }
}
