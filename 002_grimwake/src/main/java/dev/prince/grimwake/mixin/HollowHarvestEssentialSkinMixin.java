/*
 * When HollowHarvestEssentialCompat.hides(player) is true, the texture id this renderer method
 * returns is replaced by the one player.method_3117() gives. Otherwise, or when that value is
 * null, the original result passes through untouched.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.client.HollowHarvestEssentialCompat;

import net.minecraft.class_1007;
import net.minecraft.class_2960;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Falls back to the player's plain skin texture when {@link dev.prince.grimwake.client.HollowHarvestEssentialCompat} hides the player. */
@Mixin(value = class_1007.class, priority = 2000)
public abstract class HollowHarvestEssentialSkinMixin {

	/**
	 * Runs at RETURN, so the computed id already sits in cir. require = 0 lets the mixin load even
	 * if this target method is absent.
	 */
	@Inject(method = "method_4216(Lnet/minecraft/class_742;)Lnet/minecraft/class_2960;", at = @At("RETURN"), cancellable = true, require = 0)
	private void hollowHarvest$plainSkin(class_742 player, CallbackInfoReturnable<class_2960> cir) {
		if (HollowHarvestEssentialCompat.hides(player)) {
			class_2960 plain = player.method_3117();
			if (plain != null) cir.setReturnValue(plain);
		}
	}
}
