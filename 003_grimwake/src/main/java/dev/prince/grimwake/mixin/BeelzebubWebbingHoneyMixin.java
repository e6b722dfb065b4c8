/*
 * Hooks the web's initialization to register the honey marking, and hooks each web application so
 * that a target is marked only when apply returns 1.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.BeelzebubHoney;
import dev.prince.grimwake.BeelzebubWebbing;

import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Registers the honey marking when the web initializes and marks every entity the web successfully applies to. */
@Mixin(BeelzebubWebbing.class)
public abstract class BeelzebubWebbingHoneyMixin {
    /**
     * With require = 0, Mixin does not fail if this target method is absent and simply skips the
     * injection.
     */
    @Inject(method = "onInitialize()V", at = @At("TAIL"), require = 0)
    private void gw$registerHoney(CallbackInfo ci) {
        BeelzebubHoney.register();
    }

    @Inject(method = "apply(Lnet/minecraft/class_1309;)I", at = @At("RETURN"), require = 0)
    private static void gw$honey(net.minecraft.class_1309 target, CallbackInfoReturnable<Integer> cir) {
        // Any return value other than 1, such as 0, leaves the target unmarked.
        if (cir.getReturnValueI() == 1) BeelzebubHoney.mark(target);
    }
}
