/*
 * Hooks the start of SculkCatalystProgression.unlock and, based on its level and required
 * arguments, tells BetaTester that the player earned the objective.
 */
package dev.prince.grimwake.betatester.mixin;

import dev.prince.grimwake.betatester.BetaTester;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// At the head of unlock(), records the objective as earned once its level reaches the requirement.
@Pseudo
@Mixin(targets = "dev/prince/grimwake/SculkCatalystProgression", remap = false)
public abstract class SculkCatalystProgressionMixin {

    @Inject(method = "unlock(Lnet/minecraft/class_3222;Ljava/lang/String;IILjava/lang/String;Ljava/lang/String;)V",
        at = @At("HEAD"), remap = false, require = 0)
    private static void grimwake$betaEarned(class_3222 p, String objective, int level, int required, String name, String tier, CallbackInfo ci) {
        // The test is inclusive: level 5 with required 5 records the unlock, while level 4 does
        // not, and the call is made for every player, not only beta testers.
        if (level >= required) BetaTester.earnedUnlock(p, objective);
    }
}
