/*
 * Sends the 600L literal in HunterArchery.cast through BetaTester.cd with cast's class_3222
 * argument, so cast works with cd's return value instead.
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
@Mixin(targets = "dev.prince.grimwake.HunterArchery", remap = false)
public abstract class HunterArcheryMixin {
    /**
     * Matching uses the exact descriptor cast(class_3222)String, so a cast overload with other
     * parameters is not affected.
     */
    @ModifyExpressionValue(method = "cast(Lnet/minecraft/class_3222;)Ljava/lang/String;",
            at = @At(value = "CONSTANT", args = "longValue=600"), remap = false, require = 0)
    private static long grimwake$beta0(long ticks, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, ticks);
    }
}
