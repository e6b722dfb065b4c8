package dev.prince.grimwake.mixin;

import dev.prince.grimwake.EldritchOrigin;

import net.minecraft.class_1297;
import net.minecraft.class_3222;
import net.minecraft.class_3244;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Keeps the server from treating phasing or air-swimming players as flying. */
@Mixin(class_3244.class)
public abstract class EldritchNetworkMixin
{
	/** Reports such players as not in the air. */
	@Inject(method = "isEntityOnAir", at = @At("HEAD"), cancellable = true)
	private void grimwake$authorizedPhase(class_1297 entity, CallbackInfoReturnable<Boolean> callback)
	{
		// Only server players that are phasing or air swimming skip the check. Active players
		// moving normally still get vanilla's answer.
		if (entity instanceof class_3222 p && (EldritchOrigin.phase(p) || EldritchOrigin.airSwim(p))) callback.setReturnValue(false);
	}
}
