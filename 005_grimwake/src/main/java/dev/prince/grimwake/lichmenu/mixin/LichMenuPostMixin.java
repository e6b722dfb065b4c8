package dev.prince.grimwake.lichmenu.mixin;

import dev.prince.grimwake.lichmenu.client.LichMenuOverlay;

import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Starts the lich menu overlay at the beginning of each frame and composites
 * it at the frame's first clear.
 */
@Mixin(class_757.class)
public abstract class LichMenuPostMixin {

    @Inject(method = "method_3192(FJZ)V", at = @At("HEAD"))
    private void grimwake$lichBegin(float tickDelta, long startTime, boolean tick, CallbackInfo ci) {
        LichMenuOverlay.beginFrame();
    }

    /**
     * Ordinal 0 targets only the first RenderSystem.clear call in the method, so compositing runs
     * once per frame, after beginFrame at the head.
     */
    @Inject(method = "method_3192(FJZ)V",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;clear(IZ)V", ordinal = 0))
    private void grimwake$lichComposite(float tickDelta, long startTime, boolean tick, CallbackInfo ci) {
        LichMenuOverlay.composite();
    }
}
