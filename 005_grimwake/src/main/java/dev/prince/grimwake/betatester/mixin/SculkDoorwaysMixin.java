/*
 * Passes each long constant 1200 in SculkDoorways.travel to BetaTester.cd with travel's player, so
 * travel works with the returned value instead.
 */
package dev.prince.grimwake.betatester.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.prince.grimwake.betatester.BetaTester;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

// Scales the 1200-tick (60s) constant read by travel() through the beta-tester cooldown.
@Pseudo
@Mixin(targets = "dev/prince/grimwake/SculkDoorways", remap = false)
public abstract class SculkDoorwaysMixin {

    @ModifyExpressionValue(method = "travel(Lnet/minecraft/class_3222;Lnet/minecraft/class_1309;I)Ljava/lang/String;",
        at = @At(value = "CONSTANT", args = "longValue=1200"), remap = false, require = 0)
    private static long grimwake$beta0(long ticks, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, ticks);
    }
}
