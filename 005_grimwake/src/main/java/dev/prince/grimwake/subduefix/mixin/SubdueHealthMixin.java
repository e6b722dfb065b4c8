/*
 * Makes HunterSubdue use SubdueRule for its health test and its messages. The HEAD injection on
 * healthEligible replaces that method's result outright. The injection on capture only sends the
 * player a hint when a non-boss class_1308 is not yet weak enough, and capture then runs as
 * before. The constant swap rewrites capture's help text to describe the sliding limit.
 */
package dev.prince.grimwake.subduefix.mixin;

import dev.prince.grimwake.HunterSubdue;
import dev.prince.grimwake.HunterWebArrows;
import dev.prince.grimwake.subduefix.SubdueRule;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = HunterSubdue.class, remap = false)
public abstract class SubdueHealthMixin {
	/**
	 * Setting a return value in a cancellable HEAD injection skips the original body, so
	 * SubdueRule.eligible is the only test applied.
	 */
	@Inject(method = "healthEligible(DD)Z", at = @At("HEAD"), cancellable = true, remap = false)
	private static void grimwake$rule(double current, double max, CallbackInfoReturnable<Boolean> cir) {
		cir.setReturnValue(SubdueRule.eligible(current, max));
	}

	@Inject(method = "capture(Lnet/minecraft/class_3222;Lnet/minecraft/class_1309;)I", at = @At("HEAD"), remap = false)
	private static void grimwake$hint(class_3222 player, class_1309 target, CallbackInfoReturnable<Integer> cir) {
		// A null player, a target that is not a class_1308, or a boss gets no hint and is left to
		// capture's own handling.
		if (player == null || !(target instanceof class_1308 mob) || HunterWebArrows.boss(mob)) {
			return;
		}
		double hp = mob.method_6032();
		double max = mob.method_6063();
		if (SubdueRule.eligible(hp, max)) {
			return;
		}
		// The limit is floored for display, so max 400 reads 61 HP even though 61.6 would still
		// pass.
		player.method_7353(class_2561.method_43470(
				"Weaken it first: " + Math.round(hp) + " / " + Math.round(max) + " HP. Subdue needs it at "
						+ (long) Math.floor(SubdueRule.allowed(max)) + " HP or less."), true);
	}

	/**
	 * The stringValue must equal capture's literal exactly, or there is nothing for this modifier
	 * to replace.
	 */
	@ModifyConstant(
			method = "capture(Lnet/minecraft/class_3222;Lnet/minecraft/class_1309;)I",
			remap = false,
			constant = @Constant(stringValue = "Aim at unprotected wild prey within 16 blocks. Bosses cannot be subdued; creatures of 300+ max HP must also be at 100 HP or less."))
	private static String grimwake$text(String old) {
		// The quoted shares follow allowed: max 200 gives about 39 HP (20%), and max 2,000 about
		// 175 HP (9%).
		return "Aim at unprotected wild prey within 16 blocks. Bosses cannot be subdued. Prey must be weakened first: 20 HP or less, or a share of its max HP that shrinks for tougher creatures (25% up to 100 max HP, about 20% at 200, 9% at 2,000).";
	}
}
