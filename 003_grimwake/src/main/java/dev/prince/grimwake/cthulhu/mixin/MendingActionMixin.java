package dev.prince.grimwake.cthulhu.mixin;

import dev.prince.grimwake.cthulhu.DomainView;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While the local player is held by a mending cast, attacking, using items
 * and breaking blocks are blocked.  Movement is locked by
 * {@link MendingInputMixin}.
 */
@Mixin(class_310.class)
public abstract class MendingActionMixin {
    /** Whether the local player is currently held by a mending cast. */
    private static boolean grimwake$mended() {
        class_310 c = class_310.method_1551();
        // With no client or no world loaded, the player counts as not mended and nothing is
        // blocked.
        return c != null && c.field_1687 != null && DomainView.mendingLocal(c.field_1687.method_8510());
    }

    @Inject(method = "method_1536()Z", at = @At("HEAD"), cancellable = true, require = 0)
    private void grimwake$noAttack(CallbackInfoReturnable<Boolean> cir) {
        // Answering false at HEAD skips vanilla's attack entirely.
        if (grimwake$mended()) cir.setReturnValue(false);
    }

    @Inject(method = "method_1583()V", at = @At("HEAD"), cancellable = true, require = 0)
    private void grimwake$noUse(CallbackInfo ci) {
        if (grimwake$mended()) ci.cancel();
    }

    /**
     * Cancelled whatever the breaking flag is, so both starting and continuing a break are
     * stopped.
     */
    @Inject(method = "method_1590(Z)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void grimwake$noBreak(boolean breaking, CallbackInfo ci) {
        if (grimwake$mended()) ci.cancel();
    }
}
