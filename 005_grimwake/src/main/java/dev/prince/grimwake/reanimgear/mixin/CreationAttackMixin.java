/*
 * Hooks the mob melee-attack method at its return. ReanimatorGear hears only of attacks the method
 * reports as successful.
 */
package dev.prince.grimwake.reanimgear.mixin;

import dev.prince.grimwake.reanimgear.ReanimatorGear;

import net.minecraft.class_1297;
import net.minecraft.class_1308;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Notifies {@link ReanimatorGear} after a mob lands a melee hit. */
@Mixin(class_1308.class)
public abstract class CreationAttackMixin {
	/**
	 * RETURN runs after the attack resolves, so its boolean result can be read.
	 */
	@Inject(method = "method_6121(Lnet/minecraft/class_1297;)Z", at = @At("RETURN"))
	private void grimwake$creationWeapon(class_1297 target, CallbackInfoReturnable<Boolean> cir) {
		// A false result means no hit landed, and nothing is reported.
		if (cir.getReturnValueZ()) {
			ReanimatorGear.onMeleeHit((class_1308) (Object) this);
		}
	}
}
