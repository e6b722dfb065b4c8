package dev.prince.grimwake.mixin;

import dev.prince.grimwake.client.CeilingClient;

import net.minecraft.class_310;
import net.minecraft.class_743;
import net.minecraft.class_744;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reverses strafing while the local player's controls are inverted on the ceiling. */
@Mixin(class_743.class)
public abstract class CeilingInputMixin extends class_744
{
	/** Runs after vanilla keyboard input has computed its strafe value. */
	@Inject(method = "tick", at = @At("TAIL"))
	private void grimwake$ceilingStrafe(boolean slow, float factor, CallbackInfo ci)
	{
		// Runs at TAIL, so vanilla's strafe value is final. Only its sign flips, and forward input
		// keeps vanilla's sign.
		if (CeilingClient.controlsInverted(class_310.method_1551().field_1724)) field_3907 = -field_3907;
	}
}
