/*
 * Redirects each accessory draw in the Accessories render layer so that non-human races draw
 * accessories against a race model. The HEAD injection stores the entity and its cosmetic model in
 * instance fields, the wrapped AccessoryRenderer.render call reads them, and the RETURN injection
 * clears them. @Pseudo and require = 0 let the game run when the layer class or method is absent.
 */
package dev.prince.grimwake.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.prince.grimwake.client.RaceRenderer;

import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_583;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "io.wispforest.accessories.client.AccessoriesRenderLayer", remap = false)
public abstract class AccessoryLayerMixin {

    /**
     * Entity of the render call in progress. It is set at HEAD and is null between calls.
     */
    @Unique private class_1309 grimwake$entity;
    @Unique private class_583<?> grimwake$model;

    @Inject(method = "render(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_1309;FFFFFF)V",
            at = @At("HEAD"), remap = false, require = 0)
    private void grimwake$begin(class_4587 matrices, class_4597 consumers, int light, class_1309 entity,
                                float limb, float speed, float delta, float age, float yaw, float pitch, CallbackInfo ci) {
        grimwake$entity = entity;
        // Built once per layer call and shared by all of that entity's accessories. It is null for
        // an entity that isn't a class_742.
        grimwake$model = entity instanceof class_742 player
                ? RaceRenderer.cosmeticModel(player, limb, speed, delta, age, yaw, pitch) : null;
    }

    @Inject(method = "render(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_1309;FFFFFF)V",
            at = @At("RETURN"), remap = false, require = 0)
    private void grimwake$end(class_4587 matrices, class_4597 consumers, int light, class_1309 entity,
                              float limb, float speed, float delta, float age, float yaw, float pitch, CallbackInfo ci) {
        // Clearing keeps a later call from reading a stale entity or model. A render that throws
        // never reaches RETURN, so the fields stay set until the next HEAD overwrites them.
        grimwake$entity = null;
        grimwake$model = null;
    }

    @WrapOperation(method = "render(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_1309;FFFFFF)V",
            at = @At(value = "INVOKE", remap = false,
                     target = "Lio/wispforest/accessories/api/client/AccessoryRenderer;render(Lnet/minecraft/class_1799;Lio/wispforest/accessories/api/slot/SlotReference;Lnet/minecraft/class_4587;Lnet/minecraft/class_583;Lnet/minecraft/class_4597;IFFFFFF)V"),
            require = 0, remap = false)
    private void grimwake$render(@Coerce Object renderer, class_1799 stack, @Coerce Object slot, class_4587 matrices,
                                 class_583<?> originalModel, class_4597 consumers, int light, float limb,
                                 float speed, float delta, float age, float yaw, float pitch,
                                 Operation<Void> original) {
        // A human passes through unchanged, using the layer's own model.
        if (!RaceRenderer.nonHuman(grimwake$entity)) {
            original.call(renderer, stack, slot, matrices, originalModel, consumers, light, limb, speed, delta, age, yaw, pitch);
            return;
        }
        // A preserved cosmetic on a non-human is posed on preservedCosmeticModel. It falls back to
        // the layer's model when that is null or the entity isn't a class_742, so it is always
        // drawn.
        if (RaceRenderer.preservedCosmetic(stack)) {
            class_583<?> poseBase = grimwake$entity instanceof class_742 player
                    ? RaceRenderer.preservedCosmeticModel(player, limb, speed, delta, age, yaw, pitch) : null;
            original.call(renderer, stack, slot, matrices, poseBase == null ? originalModel : poseBase, consumers, light, limb, speed, delta, age, yaw, pitch);
            return;
        }
        // Any other accessory is drawn only when a cosmetic model exists. Without one, the call is
        // dropped and the accessory is hidden.
        if (grimwake$model != null) original.call(renderer, stack, slot, matrices, grimwake$model, consumers, light, limb, speed, delta, age, yaw, pitch);
    }
}
