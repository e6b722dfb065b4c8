/*
 * Adds two hooks to class_329's rendering. The first skips the overlay pass whose texture path
 * ends in pumpkinblur.png while the client player's class_1304.field_6169 slot holds an item
 * HollowHarvestHelmet.managed accepts. The second draws HollowHarvestClient's lens at the start of
 * every render call, sized to the width and height read from method_22683.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.HollowHarvestHelmet;
import dev.prince.grimwake.client.HollowHarvestClient;

import net.minecraft.class_1304;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_329.class)
public abstract class HollowHarvestHudMixin {
    @Shadow @Final private class_310 field_2035;

    @Inject(method = "renderOverlay", at = @At("HEAD"),
            cancellable = true)
    private void hollowHarvest$clearView(class_332 draw, class_2960 texture, float opacity, CallbackInfo ci) {
        // Null checks cover both the texture and the client's field_1724 player, which may be
        // absent; every other overlay texture still renders as usual.
        if (texture != null && texture.method_12832().endsWith("pumpkinblur.png")
                && field_2035.field_1724 != null
                && HollowHarvestHelmet.managed(field_2035.field_1724.method_6118(class_1304.field_6169))) {
            ci.cancel();
        }
    }

    @Inject(method = "render", at = @At("HEAD"))
    private void hollowHarvest$lens(class_332 draw, float tickDelta, CallbackInfo ci) {
        // Runs at HEAD on each render call, so the lens is drawn before the rest of that frame's
        // vanilla output and receives the frame's tickDelta.
        HollowHarvestClient.renderLens(draw, field_2035.method_22683().method_4486(),
                field_2035.method_22683().method_4502(), tickDelta);
    }
}
