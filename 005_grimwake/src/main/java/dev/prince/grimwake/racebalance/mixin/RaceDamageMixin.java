package dev.prince.grimwake.racebalance.mixin;

import dev.prince.grimwake.racebalance.RaceTraits;

import java.util.ArrayDeque;

import net.minecraft.class_1282;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Race damage traits against living targets. The amount is adjusted at the
 * start of damage(); at return the health lost is measured per frame, with
 * nested damage calls credited to their enclosing frame.
 */
@Mixin(class_1309.class)
public abstract class RaceDamageMixin {

	/** One frame per nested damage() call on this entity, holding the health before the hit. */
	@Unique private ArrayDeque<RaceTraits.Frame> grimwake$raceFrames;

	/**
	 * A frame is pushed when there is a hit or a frame is already open. A nested call without its
	 * own hit still gets a frame, so its health loss can be credited upward.
	 */
	@ModifyVariable(method = "damage(Lnet/minecraft/entity/damage/DamageSource;F)Z",
			at = @At("HEAD"), argsOnly = true, ordinal = 0, require = 1)
	private float grimwake$raceAmount(float amount, class_1282 source, float original) {
		class_1309 self = (class_1309) (Object) this;
		RaceTraits.Hit hit = RaceTraits.begin(self, source);
		if (hit != null || (grimwake$raceFrames != null && !grimwake$raceFrames.isEmpty())) {
			if (grimwake$raceFrames == null) grimwake$raceFrames = new ArrayDeque<>(2);
			// cap the stack: frames left behind by calls that never returned are dropped
			if (grimwake$raceFrames.size() >= 8) grimwake$raceFrames.clear();
			grimwake$raceFrames.push(new RaceTraits.Frame(hit, self.method_6032()));
		}
		// RaceTraits.amount is called even when hit is null.
		return RaceTraits.amount(hit, source, amount);
	}

	@Inject(method = "damage(Lnet/minecraft/entity/damage/DamageSource;F)Z",
			at = @At("RETURN"), require = 1)
	private void grimwake$raceAfter(class_1282 source, float amount, CallbackInfoReturnable<Boolean> returnable) {
		// An empty stack means no frame was pushed for this call, so there is nothing to pop.
		if (grimwake$raceFrames == null || grimwake$raceFrames.isEmpty()) return;
		RaceTraits.Frame frame = grimwake$raceFrames.pop();
		double post = ((class_1309) (Object) this).method_6032();
		// credit this nested call's damage to the enclosing frame
		if (!grimwake$raceFrames.isEmpty()) {
			// The frame is popped before the peek, so the credit goes to the enclosing frame, not
			// this one.
			grimwake$raceFrames.peek().children += frame.total(post);
		}
		// Nested frames are finished too, each with its own hit and the return value of its own
		// damage call.
		RaceTraits.finish(frame.hit, returnable.getReturnValueZ(), frame.exclusive(post));
	}
}
