package dev.prince.grimwake.lichmenu.mixin;

import dev.prince.grimwake.lichmenu.client.LichMenuClient;
import dev.prince.grimwake.lichmenu.client.LichMenuOverlay;

import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Starts the lich menu overlay at the beginning of each frame and composites
 * it at the frame's first clear.
 * While {@link LichMenuClient#holdPost()} is true, clears the renderer's
 * post-processing flag ({@code field_4013}) for the duration of a frame and
 * restores its previous value when that frame's render call returns.
 */
@Mixin(class_757.class)
public abstract class LichMenuPostMixin {

    @Shadow
    private boolean field_4013;

    @Unique
    private boolean grimwake$lichWas;
    @Unique
    private boolean grimwake$lichHeld;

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

    @Inject(method = "method_3192(FJZ)V", at = @At("HEAD"))
    private void grimwake$lichPostOff(float tickDelta, long startTime, boolean tick, CallbackInfo ci) {
        // Reset first so a frame that threw before RETURN cannot leave the held flag set and later
        // restore a stale saved value.
        grimwake$lichHeld = false;
        if (LichMenuClient.holdPost()) {
            grimwake$lichWas = field_4013;
            field_4013 = false;
            grimwake$lichHeld = true;
            // Counts frames rendered with post-processing cleared.
            LichMenuClient.postHeldFrames++;
        }
    }

    @Inject(method = "method_3192(FJZ)V", at = @At("RETURN"))
    private void grimwake$lichPostBack(float tickDelta, long startTime, boolean tick, CallbackInfo ci) {
        // Restore only if HEAD cleared the flag this frame, so a value set while not held is kept.
        if (grimwake$lichHeld) {
            field_4013 = grimwake$lichWas;
            grimwake$lichHeld = false;
        }
    }
}
