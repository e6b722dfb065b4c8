/*
 * Lets SoulBrood veto method_5980 on any class_1308. When SoulBrood refuses the pair of this mob
 * and the new target, the call is cancelled at its head and the method's body is skipped.
 */
package dev.prince.grimwake.hunterfix.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** SoulBrood may refuse a mob's new target. */
@Mixin(net.minecraft.class_1308.class)
public abstract class SoulBroodTargetMixin {

    @org.spongepowered.asm.mixin.injection.Inject(
            method = "method_5980(Lnet/minecraft/class_1309;)V",
            at = @At("HEAD"), cancellable = true)
    private void grimwake$broodTarget(net.minecraft.class_1309 target,
                                       org.spongepowered.asm.mixin.injection.callback
                                               .CallbackInfo ci) {
        // A null target is never checked and always passes through to the original method.
        if (target != null && dev.prince.grimwake.hunterfix.SoulBrood.refuses(
                (net.minecraft.class_1308) (Object) this, target)) {
            ci.cancel();
        }
    }
}
