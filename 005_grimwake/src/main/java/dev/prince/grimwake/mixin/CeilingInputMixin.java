/*
 * Flips the sign of field_3907 at the end of the input update method_3129 whenever CeilingClient
 * reports that the controls are inverted.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.client.CeilingClient;

import net.minecraft.class_743;
import net.minecraft.class_744;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Inverts the sideways impulse while the ceiling controls are inverted.
 */
@Mixin(class_743.class)
public abstract class CeilingInputMixin extends class_744 {

    @Inject(method = "method_3129(ZF)V", at = @At("TAIL"))
    private void grimwake$ceilingStrafe(boolean slow, float factor, CallbackInfo ci) {
        // Running at TAIL negates the value just computed, so 1.0 becomes -1.0, and it is flipped
        // once per update.
        if (CeilingClient.controlsInverted()) this.field_3907 = -this.field_3907;
    }
}
