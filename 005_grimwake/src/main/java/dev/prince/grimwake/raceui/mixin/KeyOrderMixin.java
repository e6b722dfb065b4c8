/*
 * Runs at the head of class_304's method_1430 comparison. When RaceMenuPolish.compare returns a
 * value, that value becomes the result and the original body is skipped; null lets the original
 * comparison run. require = 1 makes a failed injection an error.
 */
package dev.prince.grimwake.raceui.mixin;

import dev.prince.grimwake.client.RaceMenuPolish;

import net.minecraft.class_304;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_304.class)
public abstract class KeyOrderMixin {
    @Inject(method = "method_1430(Lnet/minecraft/class_304;)I", at = @At("HEAD"),
            cancellable = true, require = 1)
    private void grimwake_orderedAbilityKeys(class_304 other, CallbackInfoReturnable<Integer> cir) {
        Integer order = RaceMenuPolish.compare((class_304)(Object)this, other);
        if (order != null) cir.setReturnValue(order);
    }
}
