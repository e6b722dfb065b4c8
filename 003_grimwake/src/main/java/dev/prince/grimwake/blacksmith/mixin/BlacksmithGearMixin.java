/*
 * Adjusts two values after item stack code returns them. Max damage is recomputed by
 * BlacksmithCraftRules.durability from the per-stack bonus and mastery read through
 * BlacksmithGear. The attribute modifier map for a slot is replaced by whatever
 * BlacksmithGear.attributes returns for it.
 */
package dev.prince.grimwake.blacksmith.mixin;

import com.google.common.collect.Multimap;

import dev.prince.grimwake.blacksmith.BlacksmithCraftRules;
import dev.prince.grimwake.blacksmith.BlacksmithGear;

import net.minecraft.class_1304;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Applies forged durability and attribute changes to item stacks. */
@Mixin(value = class_1799.class, priority = 900)
public abstract class BlacksmithGearMixin {
	@Inject(method = "getMaxDamage", at = @At("RETURN"), cancellable = true)
	private void grimwake$forgeDurability(CallbackInfoReturnable<Integer> info) {
		class_1799 stack = (class_1799) (Object) this;
		int bonus = BlacksmithGear.durabilityBonus(stack);
		int mastery = BlacksmithGear.durabilityMastery(stack);
		// Stacks with no bonus and mastery below 3 keep their value. So does any item whose
		// returned max damage is 0 or less, so items without durability are never given some.
		if ((bonus > 0 || mastery >= 3)
				&& info.getReturnValue() > 0) {
			info.setReturnValue(BlacksmithCraftRules.durability(
					info.getReturnValue(),
					bonus,
					mastery
			));
		}
	}

	@Inject(
			method = "getAttributeModifiers",
			at = @At("RETURN"),
			cancellable = true
	)
	private void grimwake$forgeAttributes(
			class_1304 slot,
			CallbackInfoReturnable<Multimap<class_1320, class_1322>> info
	) {
		// Runs for every stack and slot. The returned map always replaces the one computed for the
		// slot.
		info.setReturnValue(BlacksmithGear.attributes(
				(class_1799) (Object) this,
				slot,
				info.getReturnValue()
		));
	}
}
