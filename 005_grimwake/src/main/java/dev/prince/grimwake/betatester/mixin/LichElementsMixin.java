/*
 * Routes two cooldown constants in LichElements through BetaTester.cd, one per injector, each
 * paired with the player argument of the method it patches.
 */
package dev.prince.grimwake.betatester.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.prince.grimwake.betatester.BetaTester;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

// Scales the 400-tick constant in hunt() and the first 200-tick constant in hit()
// through the beta-tester cooldown.
@Pseudo
@Mixin(targets = "dev/prince/grimwake/LichElements", remap = false)
public abstract class LichElementsMixin {

    @ModifyExpressionValue(method = "hunt(Lnet/minecraft/class_3222;Lnet/minecraft/class_1309;)V",
        at = @At(value = "CONSTANT", args = "longValue=400"), remap = false, require = 0)
    private static long grimwake$beta0(long ticks, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, ticks);
    }

    /**
     * ordinal = 0 limits the change to the first long 200 in hit, so any later 200 constants in
     * hit keep their value.
     */
    @ModifyExpressionValue(method = "hit(Lnet/minecraft/class_3222;Lnet/minecraft/class_1309;)V",
        at = @At(value = "CONSTANT", args = "longValue=200", ordinal = 0), remap = false, require = 0)
    private static long grimwake$beta1(long ticks, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, ticks);
    }
}
