/*
 * Changes one fluid-state test in the player's method_6091 for players inside a domain.
 */
package dev.prince.grimwake.cthulhu.movement;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.prince.grimwake.cthulhu.DomainMovement;

import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_1657.class)
public abstract class DomainPlayerTravelMixin {
    @ModifyExpressionValue(method = "method_6091(Lnet/minecraft/class_243;)V", require = 1,
                           at = @At(value = "INVOKE", target = "Lnet/minecraft/class_3610;method_15769()Z"))
    private boolean grimwake$swimmableOverhead(boolean overhead) {
        // The wrapped method_15769 result stays true only when DomainMovement.player is false; for
        // a domain player it is always false, and false stays false for everyone.
        return overhead && !DomainMovement.player((class_1657) (Object) this);
    }
}
