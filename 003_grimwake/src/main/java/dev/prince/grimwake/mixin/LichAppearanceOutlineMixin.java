/*
 * Makes entities that LichAppearanceClient.active reports render as glowing, with the team colour
 * replaced by LichAppearanceClient.edge.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.client.LichAppearanceClient;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1297.class)
public abstract class LichAppearanceOutlineMixin {
    /**
     * Hooked at RETURN and only ever forcing true, so inactive entities keep the vanilla result.
     */
    @Inject(method = "isGlowing", at = @At("RETURN"), cancellable = true)
    private void lichAppearance$highlight(CallbackInfoReturnable<Boolean> cir) {
        if (LichAppearanceClient.active((class_1297) (Object) this)) cir.setReturnValue(true);
    }

    /**
     * Hooked at HEAD and cancelled, so the original colour lookup never runs for active entities.
     */
    @Inject(method = "getTeamColorValue", at = @At("HEAD"), cancellable = true)
    private void lichAppearance$elementColor(CallbackInfoReturnable<Integer> cir) {
        if (LichAppearanceClient.active((class_1297) (Object) this)) cir.setReturnValue(LichAppearanceClient.edge((class_1297) (Object) this));
    }
}
