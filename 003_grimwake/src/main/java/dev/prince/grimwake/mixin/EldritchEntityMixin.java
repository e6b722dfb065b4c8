package dev.prince.grimwake.mixin;

import dev.prince.grimwake.EldritchOrigin;
import dev.prince.grimwake.client.EldritchClient;

import net.minecraft.class_1297;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Entity-level water, swimming and movement-effect changes for the Eldritch
 * origin, including swimming through air.
 */
@Mixin(class_1297.class)
public abstract class EldritchEntityMixin
{
	/** Reads the origin on the server and the synced state on the client. */
	private boolean grimwake$eldritch()
	{
		class_1297 e = (class_1297) (Object) this;
		// Server players are read from the origin. Any other entity counts only in a client world,
		// so non-player entities on the server are never active.
		return e instanceof class_3222 player ? EldritchOrigin.active(player)
			: e.method_37908().field_9236 && EldritchClient.active(e);
	}

	/** Reads whether the entity is swimming through air. */
	private boolean grimwake$airSwim()
	{
		class_1297 e = (class_1297) (Object) this;
		return e instanceof class_3222 player ? EldritchOrigin.airSwim(player)
			: e.method_37908().field_9236 && EldritchClient.airSwim(e);
	}

	/** An active entity that is neither swimming nor air swimming walks along the bottom. */
	private boolean grimwake$benthic()
	{
		class_1297 e = (class_1297) (Object) this;
		// Because this requires airSwim to be false, the isTouchingWater override below never
		// applies while the entity walks the bottom.
		return !e.method_5624() && !grimwake$airSwim() && grimwake$eldritch();
	}

	/** Reports touching water while air swimming. */
	@Inject(method = "isTouchingWater", at = @At("HEAD"), cancellable = true)
	private void grimwake$airIsWater(CallbackInfoReturnable<Boolean> callback)
	{
		// Checked at HEAD, so air swimming counts as water even with no fluid nearby. Every other
		// case falls through to vanilla.
		if (grimwake$airSwim()) callback.setReturnValue(true);
	}

	/** Reports being submerged while air swimming. */
	@Inject(method = "isSubmergedInWater", at = @At("HEAD"), cancellable = true)
	private void grimwake$airIsSubmerged(CallbackInfoReturnable<Boolean> callback)
	{
		if (grimwake$airSwim()) callback.setReturnValue(true);
	}

	/** Keeps the current swimming state while air swimming and turns swimming off while walking along the bottom. */
	@Inject(method = "updateSwimming", at = @At("HEAD"), cancellable = true)
	private void grimwake$walkPose(CallbackInfo callback)
	{
		class_1297 self = (class_1297) (Object) this;
		// Here an air swimmer can keep swimming but never start it, and riding turns swimming off.
		// Vanilla's update is skipped in both branches.
		if (grimwake$airSwim()) { self.method_5796(self.method_5624() && !self.method_5765()); callback.cancel(); }
		else if (grimwake$benthic()) { ((class_1297) (Object) this).method_5796(false); callback.cancel(); }
	}

	/** Water currents do not push an entity walking along the bottom. */
	@Inject(method = "isPushedByFluids", at = @At("HEAD"), cancellable = true)
	private void grimwake$waterCurrents(CallbackInfoReturnable<Boolean> callback)
	{
		// Since benthic rules out air swimming, method_5799 returns the real water state here
		// rather than the air-swim override.
		if (grimwake$benthic() && ((class_1297) (Object) this).method_5799()) callback.setReturnValue(false);
	}

	/** Replaces the movement effect of active entities. */
	@Inject(method = "getMoveEffect", at = @At("HEAD"), cancellable = true)
	private void grimwake$silentMovement(CallbackInfoReturnable<class_1297.class_5799> callback)
	{
		// Applies to every active entity, whether or not it is in water.
		if (grimwake$eldritch()) callback.setReturnValue(class_1297.class_5799.field_28630);
	}
}
