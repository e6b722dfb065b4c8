/*
 * Before a command function runs, asks OriginWings.function for a result and, when it gives one,
 * returns that result instead of running the function.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.OriginWings;
import dev.prince.grimwake.PowerSuspension;

import net.minecraft.class_2158;
import net.minecraft.class_2168;
import net.minecraft.class_2991;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2991.class)
public abstract class WingFunctionMixin {
	@Inject(method = "execute(Lnet/minecraft/server/function/CommandFunction;Lnet/minecraft/server/command/ServerCommandSource;Lnet/minecraft/server/function/CommandFunctionManager$Tracer;)I", at = @At("HEAD"), cancellable = true)
	private void grimwake$wingEquipment(
			class_2158 function,
			class_2168 source,
			class_2991.class_6346 tracer,
			CallbackInfoReturnable<Integer> cir
	) {
		// When blockedFunction is true, the hook returns without cancelling. The function then
		// runs normally and OriginWings is never consulted.
		if (PowerSuspension.blockedFunction(function.method_9194(), source)) {
			return;
		}
		Integer handled = OriginWings.function(function.method_9194(), source);
		// A null result also lets vanilla execution continue.
		if (handled != null) cir.setReturnValue(handled);
	}
}
