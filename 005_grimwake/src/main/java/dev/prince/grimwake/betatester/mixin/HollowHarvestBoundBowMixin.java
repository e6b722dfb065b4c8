/*
 * Wraps the cooldownTicks call made inside BoundBow.method_7840 so that the int it computes can be
 * passed through BetaTester.cd.
 */
package dev.prince.grimwake.betatester.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.prince.grimwake.betatester.BetaTester;

import net.minecraft.class_1309;
import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "dev.prince.grimwake.HollowHarvestArmory$BoundBow", remap = false)
public abstract class HollowHarvestBoundBowMixin {
    /**
     * The handler is an instance method because method_7840 is one. Its class_1309 argument is
     * narrowed to class_1657 before cd is called; any other kind of user keeps the cooldownTicks
     * value unchanged.
     */
    @WrapOperation(method = "method_7840(Lnet/minecraft/class_1799;Lnet/minecraft/class_1937;Lnet/minecraft/class_1309;I)V",
            at = @At(value = "INVOKE",
                    target = "Ldev/prince/grimwake/HollowHarvestArmory;cooldownTicks(II)I", remap = false), remap = false, require = 0)
    private int grimwake$betaCinder(int art, int level, Operation<Integer> original, @Local(argsOnly = true) class_1309 user) {
        int t = original.call(art, level);
        return user instanceof class_1657 p ? BetaTester.cd(p, t) : t;
    }
}
