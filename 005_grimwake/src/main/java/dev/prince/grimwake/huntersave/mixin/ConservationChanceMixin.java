/*
 * Rewrites the forge's conservation chance after the target method computes it. A result of 40 or
 * more becomes 10, any positive result below 40 becomes 8, and zero or negative results pass
 * through unchanged.
 */
package dev.prince.grimwake.huntersave.mixin;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "dev.prince.grimwake.blacksmith.BlacksmithLavaForge", remap = false)
public abstract class ConservationChanceMixin {

    private static final int BASE = 8;
    private static final int LAVA = 10;

    @Inject(method = "conservationChance(Lnet/minecraft/class_3222;)I",
            at = @At("RETURN"), cancellable = true, remap = false)
    private static void grimwake$nerf(class_3222 player, CallbackInfoReturnable<Integer> cir) {
        int old = cir.getReturnValueI();
        // Example: 30 becomes 8 and 45 becomes 10.
        if (old >= 40) cir.setReturnValue(LAVA);
        else if (old > 0) cir.setReturnValue(BASE);
    }
}
