/*
 * Adjusts two values in HollowHarvestArmory: the int that cooldownTicks(art, level) returns inside
 * activate, and the 40L literal inside summon. Both go to BetaTester.cd with the method's
 * class_3222 argument, and the target method goes on with cd's result.
 */
package dev.prince.grimwake.betatester.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.prince.grimwake.betatester.BetaTester;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "dev.prince.grimwake.HollowHarvestArmory", remap = false)
public abstract class HollowHarvestArmoryMixin {
    /**
     * original.call runs the real cooldownTicks with the same arguments, so the value is computed
     * first and only then handed to cd; dropping that call would lose the real computation.
     */
    @WrapOperation(method = "activate(Lnet/minecraft/class_3222;Lnet/minecraft/class_1799;)Ljava/lang/String;",
            at = @At(value = "INVOKE",
                    target = "Ldev/prince/grimwake/HollowHarvestArmory;cooldownTicks(II)I", remap = false), remap = false, require = 0)
    private static int grimwake$betaArt(int art, int level, Operation<Integer> original, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, original.call(art, level));
    }
    @ModifyExpressionValue(method = "summon(Lnet/minecraft/class_3222;I)Ljava/lang/String;",
            at = @At(value = "CONSTANT", args = "longValue=40"), remap = false, require = 0)
    private static long grimwake$betaSummon(long ticks, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, ticks);
    }
}
