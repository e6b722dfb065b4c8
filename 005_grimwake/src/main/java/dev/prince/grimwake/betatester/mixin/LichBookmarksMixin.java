/*
 * Wraps the rebindDeadline call made in LichBookmarks.unbind. Other players keep the deadline it
 * computes, while beta testers get a deadline rebuilt from the current time.
 */
package dev.prince.grimwake.betatester.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.prince.grimwake.betatester.BetaTester;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

// Scales the remaining re-bind time computed inside unbind() for beta testers.
@Pseudo
@Mixin(targets = "dev/prince/grimwake/LichBookmarks", remap = false)
public abstract class LichBookmarksMixin {

    /**
     * Every call to rebindDeadline in unbind goes through this wrapper, and original.call runs the
     * real method with the same nowMillis.
     */
    @WrapOperation(
        method = "unbind(Lnet/minecraft/class_3222;IJ)Ljava/lang/String;",
        at = @At(value = "INVOKE",
            target = "Ldev/prince/grimwake/LichBookmarks;rebindDeadline(J)J", remap = false),
        remap = false, require = 0)
    private static long grimwake$betaRebind(long nowMillis,
                                            Operation<Long> original,
                                            @Local(argsOnly = true) class_3222 p) {
        long deadline = original.call(nowMillis);
        // Only the gap to the deadline is scaled, not the absolute time: with nowMillis 1000 and
        // deadline 61000, the gap 60000 goes to scale and its result is added back onto 1000.
        return BetaTester.on(p) ? nowMillis + BetaTester.scale(deadline - nowMillis) : deadline;
    }
}
