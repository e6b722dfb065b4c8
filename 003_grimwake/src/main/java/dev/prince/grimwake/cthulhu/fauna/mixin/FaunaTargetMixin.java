/*
 * Cancels a mob's target assignment at its head whenever FaunaGuard.refuses turns down the new
 * target, so the mob keeps whatever target it already had.
 */
package dev.prince.grimwake.cthulhu.fauna.mixin;

import dev.prince.grimwake.cthulhu.fauna.FaunaGuard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fauna non-aggression, hooked at {@code setTarget()} so every targeting
 * source is covered at once.
 */
@Mixin(net.minecraft.class_1308.class)
public abstract class FaunaTargetMixin {

    @Inject(method = "method_5980(Lnet/minecraft/class_1309;)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void cth3$noAllies(net.minecraft.class_1309 target, CallbackInfo ci) {
        // A null target is let through, so clearing a target is never blocked and
        // FaunaGuard.refuses is never asked about null.
        if (target != null && FaunaGuard.refuses((net.minecraft.class_1308) (Object) this, target)) {
            ci.cancel();
        }
    }
}
