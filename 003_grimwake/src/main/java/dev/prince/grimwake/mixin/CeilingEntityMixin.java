package dev.prince.grimwake.mixin;

import dev.prince.grimwake.CeilingWalking;

import net.minecraft.class_1297;
import net.minecraft.class_1313;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Applies gravity, eye height and ground state changes while ceiling walking. */
@Mixin(class_1297.class)
public abstract class CeilingEntityMixin
{
	/**
	 * Matches Fabric Loader's intermediary name for the tracked
	 * NO_GRAVITY data.
	 */
	@Shadow @Final private static class_2940<Boolean> field_5995;

	/** Makes the entity count as gravity-free while ceiling walking. */
	@Inject(method = "hasNoGravity", at = @At("RETURN"), cancellable = true)
	private void grimwake$ceilingGravity(CallbackInfoReturnable<Boolean> cir)
	{
		// Only the getter is overridden. The tracked NO_GRAVITY value itself is never changed
		// here.
		if (CeilingWalking.active((class_1297) (Object) this)) cir.setReturnValue(true);
	}

	/**
	 * Saves the real tracked NoGravity value so the ceiling override is not
	 * written to persistent data.
	 */
	@Inject(method = "writeNbt", at = @At("RETURN"))
	private void grimwake$doNotSaveCeilingGravity(class_2487 nbt, CallbackInfoReturnable<class_2487> cir)
	{
		class_1297 e = (class_1297) (Object) this;
		// writeNbt has already stored NoGravity through the overridden getter, so it would read
		// true. Rewriting it from the tracked value makes a walker whose flag is false save false.
		if (CeilingWalking.active(e))
			((class_2487) cir.getReturnValue()).method_10556("NoGravity", (Boolean) e.method_5841().method_12789(field_5995));
	}

	/** Replaces the standing eye height with the hanging one. */
	@Inject(method = "getStandingEyeHeight", at = @At("RETURN"), cancellable = true)
	private void grimwake$ceilingEyes(CallbackInfoReturnable<Float> cir)
	{
		class_1297 e = (class_1297) (Object) this;
		// Vanilla's result is passed in, so eyeHeight derives the hanging value from it and from
		// method_17682.
		if (CeilingWalking.active(e))
			cir.setReturnValue(CeilingWalking.eyeHeight(cir.getReturnValueF(), e.method_17682()));
	}

	/**
	 * Keeps the entity on the ground after every move and resets its fall
	 * distance while ceiling walking.
	 */
	@Inject(method = "move", at = @At("RETURN"))
	private void grimwake$ceilingGround(class_1313 movement, class_243 velocity, CallbackInfo ci)
	{
		class_1297 e = (class_1297) (Object) this;
		// This runs after every move, including moves that hit nothing. The entity therefore stays
		// grounded and builds no fall distance while attached.
		if (CeilingWalking.active(e)) { e.method_24830(true); e.field_6017 = 0.0F; }
	}

	/** Recalculates a player's dimensions when the ceiling flag changes. */
	@Inject(method = "onTrackedDataSet", at = @At("TAIL"))
	private void grimwake$ceilingEyeUpdate(class_2940<?> data, CallbackInfo ci)
	{
		// Only players carry ATTACHED. Recalculating when it changes applies the overridden eye
		// height at once rather than at some later recalculation.
		if (data == CeilingWalking.ATTACHED && (Object) this instanceof class_1657 p)
			p.method_18382();
	}
}
