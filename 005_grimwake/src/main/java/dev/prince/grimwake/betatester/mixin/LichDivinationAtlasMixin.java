/*
 * Hands the long constant 6000 in LichDivinationAtlas.start to BetaTester.cd along with start's
 * player, and start then uses whatever value comes back.
 */
package dev.prince.grimwake.betatester.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.prince.grimwake.betatester.BetaTester;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

// Scales the 6000-tick (5 min) constant read by start() through the beta-tester cooldown.
@Pseudo
@Mixin(targets = "dev/prince/grimwake/LichDivinationAtlas", remap = false)
public abstract class LichDivinationAtlasMixin {

    /**
     * Every 6000 constant in start is swapped because no ordinal is given; require = 0 lets the
     * mod load even when the constant or the class is absent.
     */
    @ModifyExpressionValue(method = "start(Lnet/minecraft/class_3222;Z)I",
        at = @At(value = "CONSTANT", args = "longValue=6000"), remap = false, require = 0)
    private static long grimwake$beta0(long ticks, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, ticks);
    }
}
