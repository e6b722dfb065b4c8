/*
 * Stops a class_1439 mob from taking any target that BlacksmithIronGuard.protectedTarget protects.
 * The setTarget call is cancelled at its head and method_5980 is called with null on the guard
 * instead. Mobs of any other type pass through unchanged.
 */
package dev.prince.grimwake.blacksmith.mixin;

import dev.prince.grimwake.blacksmith.BlacksmithIronGuard;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1439;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1308.class)
public abstract class BlacksmithIronTargetMixin {
	@Inject(method = "setTarget", at = @At("HEAD"), cancellable = true)
	private void grimwake$smithImmunity(
			class_1309 target,
			CallbackInfo info
	) {
		if ((Object) this instanceof class_1439 guard
				&& BlacksmithIronGuard.protectedTarget(guard, target)) {
			guard.method_5980(null);
			info.cancel();
		}
	}
}
