package dev.prince.grimwake.mixin;

import dev.prince.grimwake.EldritchOrigin;
import dev.prince.grimwake.client.EldritchClient;

import net.minecraft.class_1657;
import net.minecraft.class_3222;
import net.minecraft.class_3486;
import net.minecraft.class_3610;
import net.minecraft.class_3611;
import net.minecraft.class_6862;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Player-level travel, phasing and mining changes for the Eldritch origin. */
@Mixin(class_1657.class)
public abstract class EldritchPlayerMixin
{
	/** Resolves the same authority used by every Eldritch entity mixin. */
	private static boolean active(class_1657 p) { return p instanceof class_3222 sp ? EldritchOrigin.active(sp) : p.method_37908().field_9236 && EldritchClient.active(p); }

	/** Reports a fluid in player travel while air swimming. */
	@Redirect(method = "travel", at = @At(value = "INVOKE", target = "Lnet/minecraft/fluid/FluidState;isEmpty()Z"))
	private boolean grimwake$airHasFluid(class_3610 state)
	{
		class_1657 p = (class_1657) (Object) this;
		// Returning false tells travel a fluid is present, so air swimmers take the fluid path
		// whatever the real state is.
		boolean glide = p instanceof class_3222 sp ? EldritchOrigin.airSwim(sp) : p.method_37908().field_9236 && EldritchClient.airSwim(p);
		// Players that are not air swimming get the unchanged isEmpty result.
		return !glide && state.method_15769();
	}

	/** Keeps no-clip on after the player tick while phasing. */
	@Inject(method = "tick", at = @At("TAIL"))
	private void grimwake$phaseClip(CallbackInfo callback)
	{
		class_1657 p = (class_1657) (Object) this;
		boolean phase = p instanceof class_3222 sp ? EldritchOrigin.phase(sp) : p.method_37908().field_9236 && EldritchClient.phase(p);
		// This is set again at TAIL because the player tick can reset no-clip. Without it, phasing
		// would collide until the next baseTick.
		if (phase) p.field_5960 = true;
	}

	/** Removes the underwater mining penalty for active players. */
	@Redirect(method = "getBlockBreakingSpeed", at = @At(value = "INVOKE", target = "Lnet/minecraft/entity/player/PlayerEntity;isSubmergedIn(Lnet/minecraft/registry/tag/TagKey;)Z"))
	private boolean grimwake$abyssMining(class_1657 player, class_6862<class_3611> fluid)
	{
		// Only the water tag is exempt, and only for active players. Other fluid tags keep the
		// penalty, and inactive players skip the active lookup.
		return (!class_3486.field_15517.equals(fluid) || !active(player)) && player.method_5777(fluid);
	}
}
