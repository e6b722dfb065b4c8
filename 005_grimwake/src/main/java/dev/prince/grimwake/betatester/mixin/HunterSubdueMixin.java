/*
 * Sends the int literal 2400 in HunterSubdue.capture through BetaTester.cd with capture's
 * class_3222 argument; capture then computes with cd's result.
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
@Mixin(targets = "dev.prince.grimwake.HunterSubdue", remap = false)
public abstract class HunterSubdueMixin {
    /**
     * The literal is an int, so the handler is int-typed and matched with intValue; capture's own
     * int return value is not altered.
     */
    @ModifyExpressionValue(method = "capture(Lnet/minecraft/class_3222;Lnet/minecraft/class_1309;)I",
            at = @At(value = "CONSTANT", args = "intValue=2400"), remap = false, require = 0)
    private static int grimwake$beta0(int ticks, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, ticks);
    }
}
