package dev.prince.grimwake.blacksmith.mixin;

import dev.prince.grimwake.blacksmith.BlacksmithChestCategories;
import dev.prince.grimwake.blacksmith.BlacksmithIronGuard;

import net.minecraft.class_1269;
import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Brackets a block item's placement: a labeled chest links to the forge once placed, and an iron
 * golem the placement builds is upgraded for its smith.
 */
@Mixin(class_1747.class)
public class BlacksmithPlacementMixin {
	@Inject(method = "method_7712(Lnet/minecraft/class_1750;)Lnet/minecraft/class_1269;", at = @At("HEAD"))
	private void grimwake$beginPlacement(class_1750 context, CallbackInfoReturnable<class_1269> info) {
		BlacksmithChestCategories.beginPlacement(context);
		BlacksmithIronGuard.beginPlacement(context.method_8036() instanceof class_3222 player ? player : null);
	}

	@Inject(method = "method_7712(Lnet/minecraft/class_1750;)Lnet/minecraft/class_1269;", at = @At("RETURN"))
	private void grimwake$endPlacement(class_1750 context, CallbackInfoReturnable<class_1269> info) {
		BlacksmithIronGuard.endPlacement();
		BlacksmithChestCategories.endPlacement(info.getReturnValue());
	}
}
