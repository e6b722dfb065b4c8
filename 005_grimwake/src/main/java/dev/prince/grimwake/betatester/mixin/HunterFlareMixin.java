/*
 * Sends the 500L literal in HunterFlare.cast through BetaTester.cd with cast's class_3222
 * argument; cast then uses the returned value where 500 was.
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
@Mixin(targets = "dev.prince.grimwake.HunterFlare", remap = false)
public abstract class HunterFlareMixin {
    /**
     * With remap = false the method and descriptor are looked up exactly as written, so class_3222
     * must stay in that form.
     */
    @ModifyExpressionValue(method = "cast(Lnet/minecraft/class_3222;)Ljava/lang/String;",
            at = @At(value = "CONSTANT", args = "longValue=500"), remap = false, require = 0)
    private static long grimwake$beta0(long ticks, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, ticks);
    }
}
