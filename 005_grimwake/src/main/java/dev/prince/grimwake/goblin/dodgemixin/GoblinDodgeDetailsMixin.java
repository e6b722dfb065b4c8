package dev.prince.grimwake.goblin.dodgemixin;

import dev.prince.grimwake.client.OriginDetails;
import dev.prince.grimwake.goblin.GoblinDodgeClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets {@link GoblinDodgeClient} decorate the entry returned by {@code OriginDetails.get};
 * an unchanged entry is passed through untouched.
 */
@Mixin(value = OriginDetails.class, remap = false)
public abstract class GoblinDodgeDetailsMixin {

	/**
	 * Runs at every return point of get.
	 */
	@Inject(method = "get", at = @At("RETURN"), cancellable = true, remap = false)
	private static void grimwake$liveDodge(String id, CallbackInfoReturnable<OriginDetails.Entry> cir) {
		try {
			OriginDetails.Entry in = cir.getReturnValue();
			OriginDetails.Entry out = GoblinDodgeClient.decorate(in);
			// Identity comparison: the return value is replaced only when decorate hands back a
			// different object.
			if (out != in) cir.setReturnValue(out);
		} catch (RuntimeException | LinkageError ignored) {
			// on failure the original entry is returned
		}
	}
}
