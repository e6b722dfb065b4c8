/*
 * Routes eight literals across seven HollowHarvestOrigin methods through BetaTester.cd, each
 * paired with that method's class_3222 argument. placeAnchor has two handlers, one for 160L and
 * one for 240L, and each other method has one: 400L in teleportEye and summonEffigy, 280L in root,
 * 360L in fear, 160L in swapEffigy and 3600L in tryLethalRescue. Each handler names its own method
 * descriptor, so equal values in different methods are handled independently.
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
@Mixin(targets = "dev.prince.grimwake.HollowHarvestOrigin", remap = false)
public abstract class HollowHarvestOriginMixin {
    /**
     * A CONSTANT injection point matches every occurrence of its value in the method. If
     * placeAnchor wrote 160L twice, both would pass through this handler, while 240L occurrences
     * go only through the next one.
     */
    @ModifyExpressionValue(method = "placeAnchor(Lnet/minecraft/class_3222;Z)Ljava/lang/String;",
            at = @At(value = "CONSTANT", args = "longValue=160"), remap = false, require = 0)
    private static long grimwake$beta0(long ticks, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, ticks);
    }
    @ModifyExpressionValue(method = "placeAnchor(Lnet/minecraft/class_3222;Z)Ljava/lang/String;",
            at = @At(value = "CONSTANT", args = "longValue=240"), remap = false, require = 0)
    private static long grimwake$beta1(long ticks, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, ticks);
    }
    @ModifyExpressionValue(method = "teleportEye(Lnet/minecraft/class_3222;Ljava/util/UUID;)Ljava/lang/String;",
            at = @At(value = "CONSTANT", args = "longValue=400"), remap = false, require = 0)
    private static long grimwake$beta2(long ticks, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, ticks);
    }
    @ModifyExpressionValue(method = "root(Lnet/minecraft/class_3222;)Ljava/lang/String;",
            at = @At(value = "CONSTANT", args = "longValue=280"), remap = false, require = 0)
    private static long grimwake$beta3(long ticks, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, ticks);
    }
    @ModifyExpressionValue(method = "fear(Lnet/minecraft/class_3222;)Ljava/lang/String;",
            at = @At(value = "CONSTANT", args = "longValue=360"), remap = false, require = 0)
    private static long grimwake$beta4(long ticks, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, ticks);
    }
    /**
     * The descriptor spells out HollowHarvestStore$Soul, class_243 and
     * HollowHarvestOrigin$EffigySummon; any change to these parameter or return types makes the
     * descriptor miss and leaves the handler inactive.
     */
    @ModifyExpressionValue(method = "summonEffigy(Lnet/minecraft/class_3222;Ldev/prince/grimwake/HollowHarvestStore$Soul;ZLnet/minecraft/class_243;)Ldev/prince/grimwake/HollowHarvestOrigin$EffigySummon;",
            at = @At(value = "CONSTANT", args = "longValue=400"), remap = false, require = 0)
    private static long grimwake$beta5(long ticks, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, ticks);
    }
    @ModifyExpressionValue(method = "swapEffigy(Lnet/minecraft/class_3222;Ldev/prince/grimwake/HollowHarvestStore$Soul;Ldev/prince/grimwake/HollowHarvestStore$Effigy;)Ljava/lang/String;",
            at = @At(value = "CONSTANT", args = "longValue=160"), remap = false, require = 0)
    private static long grimwake$beta6(long ticks, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, ticks);
    }
    /**
     * tryLethalRescue returns a boolean, but the handler touches only the 3600L literal inside it,
     * not the result.
     */
    @ModifyExpressionValue(method = "tryLethalRescue(Lnet/minecraft/class_3222;Lnet/minecraft/class_1282;)Z",
            at = @At(value = "CONSTANT", args = "longValue=3600"), remap = false, require = 0)
    private static long grimwake$beta7(long ticks, @Local(argsOnly = true) class_3222 p) {
        return BetaTester.cd(p, ticks);
    }
}
