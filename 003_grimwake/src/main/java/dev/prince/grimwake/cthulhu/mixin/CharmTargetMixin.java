package dev.prince.grimwake.cthulhu.mixin;

import dev.prince.grimwake.cthulhu.CthulhuCharm;
import dev.prince.grimwake.cthulhu.EldritchGuard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Charmed mobs refuse targets that {@link CthulhuCharm} rules out. Hooked at
 * {@code setTarget} so every acquisition path is covered at once.
 */
@Mixin(net.minecraft.class_1308.class)
public abstract class CharmTargetMixin {

    @Inject(method = "method_5980(Lnet/minecraft/class_1309;)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void grimwake$charm(net.minecraft.class_1309 target, CallbackInfo ci) {
        // Clearing a target is never blocked.
        if (target == null) return;
        if (EldritchGuard.off("charm-refuse")) return;
        // A throw from the charm rule is reported to EldritchGuard and the target is then set as
        // vanilla would. While off() reports the key off, the rule is skipped.
        try {
            if (CthulhuCharm.refuses((net.minecraft.class_1308) (Object) this, target)) ci.cancel();
        } catch (Throwable t) {
            EldritchGuard.fail("charm-refuse", t, 3);
        }
    }
}
