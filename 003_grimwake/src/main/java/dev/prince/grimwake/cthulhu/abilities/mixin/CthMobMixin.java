package dev.prince.grimwake.cthulhu.abilities.mixin;

import dev.prince.grimwake.cthulhu.abilities.CthMind;

import net.minecraft.class_1308;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps mobs from targeting those the Mind protects.
 */
@Mixin(class_1308.class)
public abstract class CthMobMixin {
    /**
     * Cancels setting a target that {@link CthMind#refuses} for this mob.
     */
    @Inject(method = "method_5980(Lnet/minecraft/class_1309;)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void cth2$mind(class_1309 target, CallbackInfo ci) {
        // A null target is never blocked, so only a real target can be refused.
        if (target != null && CthMind.refuses((class_1308) (Object) this, target)) ci.cancel();
    }
}
