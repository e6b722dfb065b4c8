package dev.prince.grimwake.goblin.dodgemixin;

import dev.prince.grimwake.goblin.GoblinDodge;

import net.minecraft.class_1282;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports damage calls with no positive amount to {@link GoblinDodge}, right before
 * {@code class_1309.method_5643} calls {@code method_6113}.
 */
@Mixin(value = class_1309.class, priority = 500)
public abstract class GoblinRushSeenMixin {

	/**
	 * Priority 500 is below Mixin's default of 1000.
	 */
	@Inject(method = "method_5643(Lnet/minecraft/class_1282;F)Z", remap = false, at = @At(
			value = "INVOKE", target = "Lnet/minecraft/class_1309;method_6113()Z", remap = false))
	private void grimwake$rushSeen(class_1282 source, float amount, CallbackInfoReturnable<Boolean> cir) {
		// Positive amounts return here; zero, negative and NaN amounts pass, since NaN > 0f is
		// false.
		if (amount > 0f) return;
		try {
			GoblinDodge.reached(this, source, amount);
		} catch (RuntimeException | LinkageError ignored) {
			// on failure the damage call proceeds unaffected
		}
	}
}
