/*
 * Hands a crafted stack to BlacksmithCrafting.decorateCraft after onCraft finishes, but only when
 * the crafter is a server player. Priority 900 makes this mixin apply before mixins at the default
 * priority of 1000 that target the same method.
 */
package dev.prince.grimwake.blacksmith.mixin;

import dev.prince.grimwake.blacksmith.BlacksmithCrafting;

import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = class_1792.class, priority = 900)
public abstract class BlacksmithCraftedItemMixin {
	@Inject(method = "onCraft", at = @At("TAIL"))
	private void grimwake$finishedGear(
			class_1799 stack,
			class_1937 world,
			class_1657 player,
			CallbackInfo info
	) {
		if (player instanceof class_3222 serverPlayer) {
			BlacksmithCrafting.decorateCraft(serverPlayer, stack);
		}
	}
}
