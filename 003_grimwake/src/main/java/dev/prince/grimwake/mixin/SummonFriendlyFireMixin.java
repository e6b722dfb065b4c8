/*
 * Refuses damage dealt by a class_1308 attacker that SummonCompanions manages, whenever allowed
 * says it may not hurt the damaged entity.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.SummonCompanions;

import net.minecraft.class_1282;
import net.minecraft.class_1308;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1309.class)
public abstract class SummonFriendlyFireMixin {
	@Inject(method = "damage", at = @At("HEAD"), cancellable = true)
	private void grimwake$protectOwner(class_1282 source, float amount, CallbackInfoReturnable<Boolean> cir) {
		if (!(source.method_5529() instanceof class_1308 summon)) return;
		if (SummonCompanions.managed(summon)
				&& !SummonCompanions.allowed(summon, (class_1309) (Object) this)) cir.setReturnValue(false);
	}
}
