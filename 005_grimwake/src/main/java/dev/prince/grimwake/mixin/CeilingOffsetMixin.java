/*
 * Post-processes the vector returned by method_23206. CeilingClient.offsetY receives the avatar
 * and the original Y, and its answer replaces only the Y component.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.client.CeilingClient;

import net.minecraft.class_1007;
import net.minecraft.class_243;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1007.class)
public abstract class CeilingOffsetMixin {

    /**
     * Lets {@link CeilingClient} replace the vertical part of the player's
     * render offset.
     */
    @Inject(method = "method_23206(Lnet/minecraft/class_742;F)Lnet/minecraft/class_243;",
            at = @At("RETURN"), cancellable = true, require = 0)
    private void grimwake$ceilingOffset(class_742 avatar, float partialTick,
                                        CallbackInfoReturnable<class_243> cir) {
        class_243 v = cir.getReturnValue();
        // If the Y is unchanged, the original vector object is returned as is. Otherwise a new
        // vector keeps X and Z, so (0, -0.1, 0) with an answer of 0.2 becomes (0, 0.2, 0).
        double y = CeilingClient.offsetY(avatar, v.field_1351);
        if (y != v.field_1351) cir.setReturnValue(new class_243(v.field_1352, y, v.field_1350));
    }
}
