/*
 * Forces BlacksmithSoulShots.bonus to return 0.0 for every stack by cancelling at the head, so the
 * original bonus calculation never runs.
 */
package dev.prince.grimwake.hunterfix.mixin;

import dev.prince.grimwake.blacksmith.BlacksmithSoulShots;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Soul shots give no bonus. */
@Mixin(value = BlacksmithSoulShots.class, remap = false)
public abstract class SoulShotsMixin {

    @Inject(method = "bonus(Lnet/minecraft/class_1799;)D", at = @At("HEAD"),
            cancellable = true, remap = false)
    private static void grimwake$halfAtHit(net.minecraft.class_1799 stack,
                                            CallbackInfoReturnable<Double> cir) {
        // The stack argument is never read, so null or empty stacks give 0.0 as well.
        cir.setReturnValue(0.0);
    }
}
