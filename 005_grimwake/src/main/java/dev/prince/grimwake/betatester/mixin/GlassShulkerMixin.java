/*
 * Replaces three numeric literals in dev.prince.grimwake.GlassShulker with the result of
 * BetaTester.cd: 600L in barrage and gate, and 200L in close. Each handler gets the literal and
 * the method's class_3222 argument, and the target method uses whatever cd returns where the
 * literal stood.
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
@Mixin(targets = "dev.prince.grimwake.GlassShulker", remap = false)
public abstract class GlassShulkerMixin {
    /**
     * Matching is by exact method descriptor and literal value. With require = 0, a changed
     * signature or literal makes the handler do nothing instead of failing at load.
     */
    @ModifyExpressionValue(method = "barrage(Lnet/minecraft/class_3222;)Ljava/lang/String;",
            at = @At(value = "CONSTANT", args = "longValue=600"), remap = false, require = 0)
    private static long grimwake$beta0(long ticks, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, ticks);
    }
    @ModifyExpressionValue(method = "gate(Lnet/minecraft/class_3222;Ljava/lang/String;)Ljava/lang/String;",
            at = @At(value = "CONSTANT", args = "longValue=600"), remap = false, require = 0)
    private static long grimwake$beta1(long ticks, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, ticks);
    }
    @ModifyExpressionValue(method = "close(Lnet/minecraft/class_3222;)V",
            at = @At(value = "CONSTANT", args = "longValue=200"), remap = false, require = 0)
    private static long grimwake$beta2(long ticks, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, ticks);
    }
}
