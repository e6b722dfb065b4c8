/*
 * Lets BetaTester.cd rework the blink cooldown that RaceTraits.blinkCooldown returns, using the
 * class_1657 player passed to it.
 */
package dev.prince.grimwake.betatester.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.prince.grimwake.betatester.BetaTester;

import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

// Passes the blink cooldown returned by blinkCooldown() through the beta-tester cooldown.
@Pseudo
@Mixin(targets = "dev/prince/grimwake/racebalance/RaceTraits", remap = false)
public abstract class RaceTraitsMixin {

    /**
     * Applies at every return in blinkCooldown, so the value is changed whichever branch computed
     * it; here the player is a class_1657, not a class_3222 as in the other hooks.
     */
    @ModifyReturnValue(method = "blinkCooldown(Lnet/minecraft/class_1657;)I",
        at = @At("RETURN"), remap = false, require = 0)
    private static int grimwake$betaBlink(int ticks, @Local(argsOnly = true) class_1657 p) {
        return BetaTester.cd(p, ticks);
    }
}
