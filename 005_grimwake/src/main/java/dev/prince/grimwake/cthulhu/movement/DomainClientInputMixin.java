/*
 * Lets a client player's domain state count as water at one check inside method_6007.
 */
package dev.prince.grimwake.cthulhu.movement;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.prince.grimwake.cthulhu.DomainMovement;

import net.minecraft.class_1657;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_746.class)
public abstract class DomainClientInputMixin {
    /**
     * Wraps the method_5799 result rather than replacing the call: true stays true, and false
     * becomes true when DomainMovement.player holds for this player.
     */
    @ModifyExpressionValue(method = "method_6007()V", require = 1,
                           at = @At(value = "INVOKE", target = "Lnet/minecraft/class_746;method_5799()Z"))
    private boolean grimwake$domainInputWater(boolean inWater) {
        return inWater || DomainMovement.player((class_1657) (Object) this);
    }
}
