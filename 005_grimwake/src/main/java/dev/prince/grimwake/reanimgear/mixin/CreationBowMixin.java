/*
 * Hooks the skeleton's ranged-attack method at its head. ReanimatorGear receives the shooter
 * before the method's own code runs.
 */
package dev.prince.grimwake.reanimgear.mixin;

import dev.prince.grimwake.reanimgear.ReanimatorGear;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1547;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Notifies {@link ReanimatorGear} when a skeleton fires a ranged attack. */
@Mixin(class_1547.class)
public abstract class CreationBowMixin {
	/**
	 * HEAD means the hook runs on every invocation, however the attack then proceeds.
	 */
	@Inject(method = "method_7105(Lnet/minecraft/class_1309;F)V", at = @At("HEAD"))
	private void grimwake$creationBow(class_1309 target, float pull, CallbackInfo ci) {
		// Only the shooter is passed on; the target and pull are dropped.
		ReanimatorGear.onShot((class_1308) (Object) this);
	}
}
