/*
 * Hooks the item-stack damage method at its head. It skips the whole method when ReanimatorGear
 * claims the damage, so none of that method's own handling runs.
 */
package dev.prince.grimwake.reanimgear.mixin;

import dev.prince.grimwake.reanimgear.ReanimatorGear;

import java.util.function.Consumer;

import net.minecraft.class_1309;
import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets {@link ReanimatorGear} cancel durability damage to an item stack. */
@Mixin(class_1799.class)
public abstract class CreationItemDamageMixin {
	/**
	 * cancellable = true is needed for ci.cancel() to be permitted. Without it, Mixin rejects the
	 * cancel at runtime.
	 */
	@Inject(method = "method_7956(ILnet/minecraft/class_1309;Ljava/util/function/Consumer;)V",
			at = @At("HEAD"), cancellable = true)
	private void grimwake$creationItem(int amount, class_1309 entity, Consumer<class_1309> breakCallback,
			CallbackInfo ci) {
		// A true return from ReanimatorGear means this damage call is dropped.
		if (ReanimatorGear.interceptItemDamage((class_1799) (Object) this, amount, entity)) {
			// Cancelling at the head of a void method returns at once, leaving the stack untouched
			// by this call.
			ci.cancel();
		}
	}
}
