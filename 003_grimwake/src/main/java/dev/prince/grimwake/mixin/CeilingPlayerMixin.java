package dev.prince.grimwake.mixin;

import dev.prince.grimwake.CeilingWalking;

import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Declares the tracked ceiling flag for every player. */
@Mixin(class_1657.class)
public abstract class CeilingPlayerMixin
{
	/** Registers the flag with a false default. */
	@Inject(method = "initDataTracker", at = @At("TAIL"))
	private void grimwake$ceilingTracker(CallbackInfo ci)
	{ ((class_1657) (Object) this).method_5841().method_12784(CeilingWalking.ATTACHED, false); }
}
