/*
 * Lets TideboundClient take over drawing in class_955's method_4133. The entity's method_5628
 * value is used to look up a stack. When a stack is found, TideboundClient.render gets the same
 * draw arguments, and its boolean result decides whether the original drawing is cancelled.
 */
package dev.prince.grimwake.cthulhu.charm.mixin;

import dev.prince.grimwake.cthulhu.charm.client.TideboundClient;

import net.minecraft.class_1685;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_955;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_955.class)
public abstract class TridentRenderMixin {
    @Inject(
            method = "method_4133(Lnet/minecraft/class_1685;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void cth6$item(class_1685 entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light, CallbackInfo ci) {
        class_1799 stack = TideboundClient.stackFor(entity.method_5628());
        // No stack means the entity is left entirely to the original renderer.
        if (stack == null) {
            return;
        }
        // If render returns false, the original method still runs afterwards, so both may draw.
        if (TideboundClient.render(entity, stack, tickDelta, matrices, vertexConsumers, light)) {
            ci.cancel();
        }
    }
}
