package dev.prince.grimwake.mixin;

import dev.prince.grimwake.EldritchOrigin;
import dev.prince.grimwake.client.EldritchClient;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1313;
import net.minecraft.class_243;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Living-entity movement changes for the Eldritch origin.
 *
 * <ul>
 *   <li><b>Phase</b>: no-clip is turned on and fall distance cleared at the
 *       top of {@code baseTick}, and {@code travel} is replaced by a
 *       no-clip movement.</li>
 *   <li><b>Air</b>: air neither depletes underwater nor changes on land.</li>
 *   <li><b>Water</b>: {@code @Redirect}s on the {@code isTouchingWater()}
 *       checks in {@code travel} and {@code tickMovement} report no water
 *       for an active entity unless it is swimming or air swimming.</li>
 * </ul>
 *
 * <p>Entities without the origin keep the vanilla water physics.
 */
@Mixin(class_1309.class)
public abstract class EldritchMovementMixin
{
	@Shadow protected boolean field_6282;

	/**
	 * Uses the same rule as the entity mixin: the origin for server players, synced state only in
	 * a client world.
	 */
	private static boolean active(class_1297 e) { return e instanceof class_3222 p ? EldritchOrigin.active(p) : e.method_37908().field_9236 && EldritchClient.active(e); }
	private static boolean phase(class_1297 e) { return e instanceof class_3222 p ? EldritchOrigin.phase(p) : e.method_37908().field_9236 && EldritchClient.phase(e); }
	/**
	 * Swimming here means the vanilla flag alone, without the air-swim state.
	 */
	private static boolean swim(class_1297 e) { return e.method_5624(); }
	private static boolean airSwim(class_1297 e) { return e instanceof class_3222 p ? EldritchOrigin.airSwim(p) : e.method_37908().field_9236 && EldritchClient.airSwim(e); }

	/** Turns on no-clip and clears fall distance before the base tick while phasing. */
	@Inject(method = "baseTick", at = @At("HEAD"))
	private void grimwake$phaseBeforeSuffocation(CallbackInfo ci)
	{
		class_1309 e = (class_1309) (Object) this;
		// This runs at HEAD so no-clip is already on when baseTick checks for being inside a wall.
		// Clearing fall distance keeps phasing from storing fall damage.
		if (phase(e)) { e.field_5960 = true; e.field_6017 = 0F; }
	}

	/** Keeps air at its maximum underwater. */
	@Inject(method = "getNextAirUnderwater", at = @At("HEAD"), cancellable = true)
	private void grimwake$seafootNoUnderwaterAir(int air, CallbackInfoReturnable<Integer> cir)
	{
		class_1309 e = (class_1309) (Object) this;
		// Returning the maximum every tick refills air underwater instead of merely keeping it
		// from dropping.
		if (active(e)) cir.setReturnValue(e.method_5748());
	}

	/** Leaves air unchanged on land. */
	@Inject(method = "getNextAirOnLand", at = @At("HEAD"), cancellable = true)
	private void grimwake$seafootNoAirTick(int air, CallbackInfoReturnable<Integer> cir)
	{
		// Returning the input also stops vanilla's refill on land, so air below the maximum stays
		// where it is.
		if (active((class_1309) (Object) this)) cir.setReturnValue(air);
	}

	/** Lets an active entity travel as if out of water unless it is swimming or air swimming. */
	@Redirect(method = "travel", at = @At(value = "INVOKE", target = "Lnet/minecraft/entity/LivingEntity;isTouchingWater()Z"))
	private boolean grimwake$benthic(class_1309 e)
	{
		// Inactive entities get vanilla's answer. Active ones see water only while swimming or air
		// swimming, so otherwise they use land travel along the bottom.
		return e.method_5799() && (!active(e) || swim(e) || airSwim(e));
	}

	/** Gives the same answer to the water check in tick movement. */
	@Redirect(method = "tickMovement", at = @At(value = "INVOKE", target = "Lnet/minecraft/entity/LivingEntity;isTouchingWater()Z"))
	private boolean grimwake$benthicJump(class_1309 e)
	{
		// This must stay identical to the travel redirect, or jumping and travel would disagree
		// about water.
		return e.method_5799() && (!active(e) || swim(e) || airSwim(e));
	}

	/** Cancels jumping while air swimming. */
	@Inject(method = "jump", at = @At("HEAD"), cancellable = true)
	private void grimwake$noHop(CallbackInfo ci) { if (airSwim((class_1309) (Object) this)) ci.cancel(); }

	/**
	 * Replaces travel while phasing. On the side that controls the movement,
	 * input accelerates the entity by 0.14, it moves with no-clip and its
	 * velocity is then scaled by 0.7.
	 */
	@Inject(method = "travel", at = @At("HEAD"), cancellable = true)
	private void grimwake$veilTravel(class_243 input, CallbackInfo ci)
	{
		class_1309 e = (class_1309) (Object) this;
		if (!phase(e)) return;
		e.field_5960 = true;
		e.field_6017 = 0F;
		// Only the side controlling the entity moves it. On other sides travel is still cancelled,
		// so vanilla movement never runs there.
		if (e.method_5787())
		{
			// Nothing adds gravity, so the entity holds still without input. With full input
			// velocity settles where v = 0.7(v + 0.14), about 0.33, and each tick moves about
			// 0.47.
			e.method_5724(0.14F, input);
			// This passes through blocks only because field_5960 was set above.
			e.method_5784(class_1313.field_6308, e.method_18798());
			e.method_18799(e.method_18798().method_1021(0.7));
		}
		ci.cancel();
	}

}
