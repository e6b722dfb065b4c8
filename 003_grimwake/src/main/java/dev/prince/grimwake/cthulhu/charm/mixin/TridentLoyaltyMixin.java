/*
 * Raises the result of class_1890's method_8206 to Tidebound.level(stack) whenever that level is
 * higher than the original.
 */
package dev.prince.grimwake.cthulhu.charm.mixin;

import dev.prince.grimwake.cthulhu.charm.Tidebound;

import net.minecraft.class_1799;
import net.minecraft.class_1890;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1890.class)
public abstract class TridentLoyaltyMixin {
    @Inject(method = "method_8206(Lnet/minecraft/class_1799;)I", at = @At("RETURN"), cancellable = true, require = 0)
    private static void cth6$loyalty(class_1799 stack, CallbackInfoReturnable<Integer> cir) {
        int level = Tidebound.level(stack);
        // The value is only ever raised. An original of 1 with a Tidebound level of 3 returns 3,
        // while an original of 3 with a level of 1 keeps 3.
        if (level > cir.getReturnValue()) {
            cir.setReturnValue(level);
        }
    }
}
