/*
 * Passes the 600L literal in GluttonyGorge.bell through BetaTester.cd together with bell's
 * class_3222 argument, so bell uses cd's return value instead of 600.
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
@Mixin(targets = "dev.prince.grimwake.cravings.GluttonyGorge", remap = false)
public abstract class GluttonyGorgeMixin {
    @ModifyExpressionValue(method = "bell(Lnet/minecraft/class_3222;)Ljava/lang/String;",
            at = @At(value = "CONSTANT", args = "longValue=600"), remap = false, require = 0)
    private static long grimwake$beta0(long ticks, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, ticks);
    }
}
