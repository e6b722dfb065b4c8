/*
 * Rewrites the second boolean parameter of Grimwake.validateChoice on entry, before the method
 * body reads it.
 */
package dev.prince.grimwake.betatester.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import dev.prince.grimwake.betatester.BetaTester;

import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Pseudo
@Mixin(targets = "dev.prince.grimwake.Grimwake", remap = false)
public abstract class GrimwakeChoiceMixin {
    // Beta testers bypass the lock check on the second boolean argument
    @ModifyVariable(
            method = "validateChoice(Ldev/prince/grimwake/CharacterStore;Ljava/util/UUID;Ljava/lang/String;Ljava/lang/String;ZZ)Ljava/lang/String;",
            at = @At("HEAD"), argsOnly = true, ordinal = 1, remap = false, require = 0)
    private static boolean grimwake$betaUnlocked(boolean enforceLock, @Local(argsOnly = true) UUID player) {
        // With enforceLock true, the result is true when on(player) is false and false when it is
        // true. With enforceLock false, the result stays false whatever on returns, so this can
        // only clear the flag, never set it.
        return enforceLock && !BetaTester.on(player);
    }
}
