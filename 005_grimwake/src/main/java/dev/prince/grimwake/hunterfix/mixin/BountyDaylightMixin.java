/*
 * Mobs whose method_5752 collection contains "ht.bounty" get false from method_5972 on class_1308
 * at its head, so its body never runs; all other mobs go through unchanged.
 */
package dev.prince.grimwake.hunterfix.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Mobs tagged as bounties are not affected by daylight. */
@Mixin(net.minecraft.class_1308.class)
public abstract class BountyDaylightMixin {

    @org.spongepowered.asm.mixin.injection.Inject(method = "method_5972()Z", at = @At("HEAD"), cancellable = true)
    private void grimwake$bountyShade(org.spongepowered.asm.mixin.injection.callback
                                                  .CallbackInfoReturnable<Boolean> cir) {
        if (((net.minecraft.class_1308) (Object) this).method_5752().contains("ht.bounty")) {
            // On a cancellable callback, setting a return value also skips the rest of the target
            // method.
            cir.setReturnValue(false);
        }
    }
}
