package dev.prince.grimwake.combatfeel.bcmixin;

import dev.prince.grimwake.combatfeel.CombatFeel;

import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A player holding a torch in either hand is never dual wielding for
 * BetterCombat. Optional: applies only when BetterCombat has the method.
 */
@Pseudo
@Mixin(targets = "net/bettercombat/logic/PlayerAttackHelper", remap = false)
public abstract class DualWieldTorchMixin {
    /**
     * With require = 0, a missing BetterCombat or a missing method is skipped without error.
     */
    @Inject(method = "isDualWielding", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void grimwake$noTorchDualWield(class_1657 player, CallbackInfoReturnable<Boolean> cir) {
        try {
            // Only a true answer is ever changed, so no torch check runs when BetterCombat already
            // says no.
            if (!cir.getReturnValueZ() || player == null) return;
            // A torch in either hand is enough.
            if (CombatFeel.torch(player.method_6047()) || CombatFeel.torch(player.method_6079())) {
                cir.setReturnValue(false);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Keep BetterCombat's answer if the check fails.
        }
    }
}
