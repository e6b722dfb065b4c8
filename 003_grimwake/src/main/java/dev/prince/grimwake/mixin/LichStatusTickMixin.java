/*
 * Brackets each class_1291 applyUpdateEffect call, telling LichAfflictions which effect is
 * updating at the head and clearing that at return.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.LichAfflictions;

import net.minecraft.class_1291;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1291.class)
public abstract class LichStatusTickMixin {
    @Inject(method = "applyUpdateEffect", at = @At("HEAD"))
    private void grimwake$statusStart(class_1309 target, int amplifier, CallbackInfo ci) {
        LichAfflictions.updating((class_1291) (Object) this);
    }

    /**
     * A RETURN hook is not reached if the call throws, so updated is skipped in that case.
     */
    @Inject(method = "applyUpdateEffect", at = @At("RETURN"))
    private void grimwake$statusEnd(class_1309 target, int amplifier, CallbackInfo ci) {
        LichAfflictions.updated();
    }
}
