/*
 * Checks each function the function manager is about to execute against PowerSuspension and skips
 * those it blocks.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.PowerSuspension;

import net.minecraft.class_2158;
import net.minecraft.class_2168;
import net.minecraft.class_2991;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Stops functions that PowerSuspension blocks at the function manager's execute
 * call, returning 0 instead of running them.
 */
@Mixin(class_2991.class)
public abstract class OriginSuspensionFunctionMixin {

    @Inject(method = "execute(Lnet/minecraft/server/function/CommandFunction;Lnet/minecraft/server/command/ServerCommandSource;"
            + "Lnet/minecraft/server/function/CommandFunctionManager$Tracer;)I", at = @At("HEAD"), cancellable = true)
    private void grimwake$pausedOriginFunction(class_2158 function, class_2168 source,
                                               class_2991.class_6346 tracer,
                                               CallbackInfoReturnable<Integer> cir) {
        // The function id and the executing source are what PowerSuspension judges by. Cancelling
        // at HEAD means none of the function's commands run, and 0 is returned as the execute
        // result.
        if (PowerSuspension.blockedFunction(function.method_9194(), source)) cir.setReturnValue(0);
    }
}
