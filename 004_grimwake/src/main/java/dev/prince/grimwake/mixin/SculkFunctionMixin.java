/*
 * Intercepts the function's element lookup at its start. When SculkGate.blockedFunction accepts
 * the function's method_9194() value, it returns an empty array instead, so the function has no
 * commands to run.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.SculkGate;

import net.minecraft.class_2158;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Empties the commands of any function that SculkGate blocks. */
@Mixin(class_2158.class)
public abstract class SculkFunctionMixin {
    @Inject(method = "getElements", at = @At("HEAD"), cancellable = true)
    private void grimwake$sculkFunction(CallbackInfoReturnable<class_2158.class_2161[]> cir) {
        if (SculkGate.blockedFunction(((class_2158) (Object) this).method_9194())) {
            // A new zero-length array is returned on each call, and the original lookup body never
            // runs.
            cir.setReturnValue(new class_2158.class_2161[0]);
        }
    }
}
