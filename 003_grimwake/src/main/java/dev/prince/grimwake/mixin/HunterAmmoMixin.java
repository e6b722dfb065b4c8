/*
 * Lets HunterWeaponAmmo choose the projectile stack for a player's ranged item before the original
 * search runs; a non-empty result is returned directly, while an empty stack lets the original
 * method continue.
 */
package dev.prince.grimwake.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(net.minecraft.class_1657.class)
public abstract class HunterAmmoMixin {
	@Inject(method = "getProjectileType", at = @At("HEAD"), cancellable = true)
	private void grimwake$ammo(net.minecraft.class_1799 ranged,
			CallbackInfoReturnable<net.minecraft.class_1799> cir) {
		net.minecraft.class_1799 ammo = dev.prince.grimwake.HunterWeaponAmmo.ammo((net.minecraft.class_1657) (Object) this, ranged);
		if (!ammo.method_7960()) {
			cir.setReturnValue(ammo);
		}
	}
}
