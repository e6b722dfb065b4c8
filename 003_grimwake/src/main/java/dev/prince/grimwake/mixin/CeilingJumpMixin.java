package dev.prince.grimwake.mixin;

import dev.prince.grimwake.CeilingWalking;

import net.minecraft.class_1309;
import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Jumping releases ceiling attachment instead of applying vanilla jump velocity. */
@Mixin(class_1309.class)
public abstract class CeilingJumpMixin
{
	/** Detaches before vanilla jump can alter the attached player's momentum. */
	@Inject(method = "jump", at = @At("HEAD"), cancellable = true)
	private void grimwake$ceilingDrop(CallbackInfo ci)
	{
		// Cancelling at HEAD means no upward velocity is added. The true flag marks this as a jump
		// release, unlike the false passed on teleports.
		if ((Object) this instanceof class_1657 p && CeilingWalking.active(p)) { CeilingWalking.detach(p, true); ci.cancel(); }
	}
}
