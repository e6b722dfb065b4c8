/*
 * Raises the reported water height for class_1657 entities that DomainMovement.player accepts,
 * leaving other entities and fluids as computed.
 */
package dev.prince.grimwake.cthulhu.movement;

import dev.prince.grimwake.cthulhu.DomainMovement;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_3486;
import net.minecraft.class_3611;
import net.minecraft.class_6862;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1297.class)
public abstract class DomainFluidHeightMixin {
    @Inject(method = "method_5861(Lnet/minecraft/class_6862;)D", at = @At("RETURN"), cancellable = true)
    private void grimwake$domainWaterHeight(class_6862<class_3611> fluid, CallbackInfoReturnable<Double> callback) {
        // Runs after the original returns: a water height of 0.3 for such a player becomes 1.0,
        // 1.2 is kept, and other tags or non-player entities pass through unchanged.
        if (fluid == class_3486.field_15517
                && callback.getReturnValueD() < 1.0
                && ((Object) this) instanceof class_1657 player
                && DomainMovement.player(player)) {
            callback.setReturnValue(1D);
        }
    }
}
