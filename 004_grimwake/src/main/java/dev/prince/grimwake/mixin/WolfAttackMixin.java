package dev.prince.grimwake.mixin;

import dev.prince.grimwake.WolfForms;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** In wolf form every attack becomes a bite. */
@Mixin(class_1657.class)
public abstract class WolfAttackMixin {
    /**
     * Cancelling at HEAD means no part of the vanilla attack runs in wolf form.
     */
    @Inject(method = "attack", at = @At("HEAD"), cancellable = true)
    private void grimwake$bite(class_1297 target, CallbackInfo ci) {
        var player = (class_1657) (Object) this;
        // Both sides must cancel; otherwise the client would still run its normal attack.
        if (WolfForms.active(player)) {
            // Only the server applies the bite; both sides cancel the normal attack.
            if (player instanceof class_3222 server) {
                // WolfForms.bite is only ever given a server player.
                WolfForms.bite(server, target);
            }
            ci.cancel();
        }
    }
}
