/*
 * Hooks two of the living entity's damage methods at their head. ReanimatorGear therefore sees
 * each call before the entity's own handling runs. Neither hook cancels or changes the call, and
 * both forward the entity, source and amount.
 */
package dev.prince.grimwake.reanimgear.mixin;

import dev.prince.grimwake.reanimgear.ReanimatorGear;

import net.minecraft.class_1282;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports armour damage on living entities to {@link ReanimatorGear}. */
@Mixin(class_1309.class)
public abstract class CreationArmorMixin {
	/** Body armor */
	@Inject(method = "method_6105(Lnet/minecraft/class_1282;F)V", at = @At("HEAD"))
	private void grimwake$creationArmor(class_1282 source, float amount, CallbackInfo ci) {
		// The false flag marks the body path. The cast through Object is how a mixin reaches its
		// target instance.
		ReanimatorGear.onDamageArmor((class_1309) (Object) this, source, amount, false);
	}

	/** Headgear */
	@Inject(method = "method_36977(Lnet/minecraft/class_1282;F)V", at = @At("HEAD"))
	private void grimwake$creationHelmet(class_1282 source, float amount, CallbackInfo ci) {
		// The same call as above, with the flag set to true.
		ReanimatorGear.onDamageArmor((class_1309) (Object) this, source, amount, true);
	}
}
