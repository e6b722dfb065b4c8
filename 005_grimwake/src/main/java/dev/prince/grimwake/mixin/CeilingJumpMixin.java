/*
 * Intercepts the living-entity jump method at its head, for players only. A player who is already
 * clinging never jumps. A sneaking server-side player instead tries CeilingWalking.tryAttach, and
 * the jump is cancelled only if that attach succeeds.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.CeilingWalking;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1309.class)
public abstract class CeilingJumpMixin {

    /**
     * A clinging player cannot jump; a sneaking server player's jump tries to
     * attach to the ceiling instead.
     */
    @Inject(method = "method_6043()V", at = @At("HEAD"), cancellable = true)
    private void grimwake$ceilingJump(CallbackInfo ci) {
        if (!((Object) this instanceof class_1657 p)) return;

        if (CeilingWalking.active(p)) {
            ci.cancel();
            return;
        }

        // tryAttach is last in the && chain, so it runs only for a sneaking server player. If it
        // fails, the normal jump goes ahead.
        if (p instanceof class_3222 sp && sp.method_5715()
                && CeilingWalking.tryAttach(sp, 1.75, "sneak-jump")) {
            ci.cancel();
        }
    }
}
