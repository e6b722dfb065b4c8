/*
 * While LichMenuClient.holdPost() is true, two head injections into class_329 suppress parts of
 * the HUD: one zeroes the shadowed field_2041 before method_1753 runs, and the other cancels
 * method_1757. Each suppression adds one to LichMenuClient.hudHeldFrames.
 */
package dev.prince.grimwake.lichmenu.mixin;

import dev.prince.grimwake.lichmenu.client.LichMenuClient;

import net.minecraft.class_266;
import net.minecraft.class_329;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides the action bar message and the scoreboard sidebar while the lich menu
 * holds its post effect, counting each held frame.
 */
@Mixin(class_329.class)
public abstract class LichMenuHudMixin {

    @Shadow
    private int field_2041;

    @Inject(method = "method_1753(Lnet/minecraft/class_332;F)V",
            at = @At("HEAD"))
    private void grimwake$lichNoActionBar(class_332 context, float tickDelta, CallbackInfo ci) {
        // Counts only when field_2041 was still above 0, so once it is zeroed, later frames of the
        // same hold add nothing until it is set again.
        if (LichMenuClient.holdPost() && this.field_2041 > 0) {
            this.field_2041 = 0;
            LichMenuClient.hudHeldFrames++;
        }
    }

    @Inject(method = "method_1757(Lnet/minecraft/class_332;Lnet/minecraft/class_266;)V",
            at = @At("HEAD"), cancellable = true)
    private void grimwake$lichNoSidebar(class_332 context, class_266 objective, CallbackInfo ci) {
        if (LichMenuClient.holdPost()) {
            LichMenuClient.hudHeldFrames++;
            ci.cancel();
        }
    }
}
