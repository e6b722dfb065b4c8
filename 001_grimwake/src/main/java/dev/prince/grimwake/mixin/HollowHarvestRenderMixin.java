/*
 * Skips class_898's render call for any entity that HollowHarvestClient.visible rejects, before
 * any drawing for that entity begins.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.client.HollowHarvestClient;

import net.minecraft.class_1297;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_898.class)
public abstract class HollowHarvestRenderMixin {
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private <E extends class_1297> void hollowHarvest$hide(E entity, double x, double y, double z, float yaw,
            float tickDelta, class_4587 matrices, class_4597 vertices, int light, CallbackInfo ci) {
        // Visibility is decided on every call, so an entity is drawn again from the first call on
        // which visible returns true.
        if (!HollowHarvestClient.visible(entity)) ci.cancel();
    }
}
