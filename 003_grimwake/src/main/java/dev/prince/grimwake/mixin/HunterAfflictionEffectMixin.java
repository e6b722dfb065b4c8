/*
 * Reports status effect changes on a living entity to HunterAffliction after each method returns.
 * Every add call is forwarded with its source and success flag. A removal is forwarded only when
 * an effect instance was actually removed, and a full clear only when the clear method returned
 * true.
 */
package dev.prince.grimwake.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(net.minecraft.class_1309.class)
public abstract class HunterAfflictionEffectMixin {
	@Inject(method = "addStatusEffect(Lnet/minecraft/entity/effect/StatusEffectInstance;Lnet/minecraft/entity/Entity;)Z", at = @At("RETURN"))
	private void hunter$source(net.minecraft.class_1293 effect, net.minecraft.class_1297 source,
			CallbackInfoReturnable<Boolean> ci) {
		// The success flag is forwarded rather than checked, so applied is called for every add
		// attempt, including ones that returned false.
		dev.prince.grimwake.HunterAffliction.applied((net.minecraft.class_1309) (Object) this, effect, source,
				ci.getReturnValueZ());
	}

	@Inject(method = "removeStatusEffectInternal", at = @At("RETURN"))
	private void hunter$removed(net.minecraft.class_1291 type,
			CallbackInfoReturnable<net.minecraft.class_1293> ci) {
		if (ci.getReturnValue() != null) {
			dev.prince.grimwake.HunterAffliction.removed((net.minecraft.class_1309) (Object) this, type);
		}
	}

	@Inject(method = "clearStatusEffects", at = @At("RETURN"))
	private void hunter$cleared(CallbackInfoReturnable<Boolean> ci) {
		if (ci.getReturnValueZ()) {
			dev.prince.grimwake.HunterAffliction.cleared((net.minecraft.class_1309) (Object) this);
		}
	}
}
