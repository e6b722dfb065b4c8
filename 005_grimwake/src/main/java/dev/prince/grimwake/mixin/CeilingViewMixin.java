/*
 * Inserts code into method_3188 just before its first call to the camera's method_19329. The code
 * computes a roll, records it with CeilingClient.noteViewRoll and, when the roll is nonzero,
 * rotates the matrix stack about field_40718 by that many degrees.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.client.CeilingClient;

import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_757;
import net.minecraft.class_7833;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Rolls the world render pose by the ceiling view roll and records the roll
 * that was applied.
 */
@Mixin(class_757.class)
public abstract class CeilingViewMixin {

    @Shadow @Final private class_4184 field_18765;

    /**
     * ordinal = 0 targets only the first method_19329 call, and with require = 0 the hook is
     * skipped if that call is not found.
     */
    @Inject(
            method = "method_3188(FJLnet/minecraft/class_4587;)V",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/class_4184;method_19329()F",
                     ordinal = 0),
            require = 0)
    private void grimwake$ceilingViewRoll(float partialTick, long limitTime, class_4587 matrices, CallbackInfo ci) {
        // A detached camera gets no roll.
        float roll = field_18765.method_19333() ? 0.0f : CeilingClient.viewRoll(field_18765.method_19331());
        // The roll is recorded even when it is 0, so the stored value drops back to 0 whenever no
        // roll is applied.
        CeilingClient.noteViewRoll(roll);
        // A zero roll skips the rotation and leaves the matrix stack untouched.
        if (roll != 0.0f) {
            matrices.method_22907(class_7833.field_40718.rotationDegrees(roll));
        }
    }
}
