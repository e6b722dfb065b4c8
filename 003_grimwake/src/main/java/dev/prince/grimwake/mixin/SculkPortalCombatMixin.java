/*
 * Reports every damage call on a living entity to SculkDoorways.damaged after it returns. It
 * passes the entity, source, amount and whether the call returned true, even when it returned
 * false.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.SculkDoorways;

import net.minecraft.class_1282;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1309.class)
public abstract class SculkPortalCombatMixin {
	@Inject(method = "damage", at = @At("RETURN"))
	private void grimwake$doorwayCombat(class_1282 source, float amount, CallbackInfoReturnable<Boolean> cir) {
		SculkDoorways.damaged((class_1309) (Object) this, source, amount, cir.getReturnValueZ());
	}
}
