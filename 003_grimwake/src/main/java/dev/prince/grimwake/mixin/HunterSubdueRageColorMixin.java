/*
 * Makes getTeamColorValue return 0xD32F2F, skipping the original, for any class_1308 whose
 * grimwake$subdueEnraged() is true; every other entity gets the original result.
 * HunterSubdueRageTrackerMixin supplies that flag.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.HunterSubdueRageMarker;

import net.minecraft.class_1297;
import net.minecraft.class_1308;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = class_1297.class, priority = 1500)
public abstract class HunterSubdueRageColorMixin {
	@Inject(method = "getTeamColorValue", at = @At("HEAD"), cancellable = true)
	private void grimwake$rage(CallbackInfoReturnable<Integer> info) {
		if ((Object) this instanceof class_1308 mob
			&& mob instanceof HunterSubdueRageMarker marker
			&& marker.grimwake$subdueEnraged()) {
			info.setReturnValue(0xD32F2F);
		}
	}
}
