/*
 * Before each method_18784 run on the server connection handler, clears two of its shadowed fields
 * for players that DomainMovement.player accepts.
 */
package dev.prince.grimwake.cthulhu.movement;

import dev.prince.grimwake.cthulhu.DomainMovement;

import net.minecraft.class_3222;
import net.minecraft.class_3244;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3244.class)
public abstract class DomainFloatingMixin {
    @Shadow
    public class_3222 field_14140;

    @Shadow
    private boolean field_14131;

    @Shadow
    private int field_14138;

    @Inject(method = "method_18784()V", require = 1,
            at = @At("HEAD"))
    private void grimwake$legitimateWaterMovement(CallbackInfo callback) {
        // The flag is set false and the counter reset to 0 at HEAD, so the rest of method_18784
        // starts from those values on every call while the check holds; other players keep their
        // state.
        if (DomainMovement.player(field_14140)) {
            field_14131 = false;
            field_14138 = 0;
        }
    }
}
