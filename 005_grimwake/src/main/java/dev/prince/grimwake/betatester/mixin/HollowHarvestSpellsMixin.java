/*
 * Routes three literals in HollowHarvestSpells through BetaTester.cd with the method's class_3222
 * argument: the int literals 160 and 80 in cast, and the long literal 40L in throwMask.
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
@Mixin(targets = "dev.prince.grimwake.HollowHarvestSpells", remap = false)
public abstract class HollowHarvestSpellsMixin {
    /**
     * cast's literals are ints, so these handlers use intValue and take and return int. A
     * long-typed handler would not match, and the cd call here has to yield an int.
     */
    @ModifyExpressionValue(method = "cast(Lnet/minecraft/class_3222;Z)Ldev/prince/grimwake/HollowHarvestSpells$CastResult;",
            at = @At(value = "CONSTANT", args = "intValue=160"), remap = false, require = 0)
    private static int grimwake$beta0(int ticks, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, ticks);
    }
    @ModifyExpressionValue(method = "cast(Lnet/minecraft/class_3222;Z)Ldev/prince/grimwake/HollowHarvestSpells$CastResult;",
            at = @At(value = "CONSTANT", args = "intValue=80"), remap = false, require = 0)
    private static int grimwake$beta1(int ticks, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, ticks);
    }
    /**
     * throwMask's literal is a long, hence longValue and long parameter and return types.
     */
    @ModifyExpressionValue(method = "throwMask(Lnet/minecraft/class_3222;)Ljava/lang/String;",
            at = @At(value = "CONSTANT", args = "longValue=40"), remap = false, require = 0)
    private static long grimwake$beta2(long ticks, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, ticks);
    }
}
