/*
 * Hooks two methods of class_757: before method_3198 runs, DashCamera.applyShake gets its matrix
 * stack and tick delta, and when method_3196 returns, its double result is passed through
 * DashCamera.fov and replaced if the value changed.
 */
package dev.prince.grimwake.dash.mixin;

import dev.prince.grimwake.dash.client.DashCamera;

import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds the dash shake to the rendered view and lets {@link DashCamera} adjust the FOV while
 * the FOV setting is applied.
 */
@Mixin(class_757.class)
public abstract class DashCameraMixin {
    @Inject(
            method = "method_3198(Lnet/minecraft/class_4587;F)V",
            at = @At("HEAD")
    )
    private void grimwake$dashShake(class_4587 matrices, float tickDelta, CallbackInfo ci) {
        DashCamera.applyShake(matrices, tickDelta);
    }

    @Inject(
            method = "method_3196(Lnet/minecraft/class_4184;FZ)D",
            at = @At("RETURN"),
            cancellable = true
    )
    private void grimwake$dashFov(class_4184 camera, float tickDelta, boolean changingFov,
            CallbackInfoReturnable<Double> cir) {
        // When changingFov is false the computed value is returned as is, so DashCamera.fov only
        // sees calls where that flag is set.
        if (!changingFov) return;
        double fov = cir.getReturnValueD();
        double out = DashCamera.fov(fov, tickDelta);
        // The return value is only set when DashCamera.fov actually changed it, so an unchanged
        // result leaves the callback untouched.
        if (out != fov) {
            cir.setReturnValue(out);
        }
    }
}
