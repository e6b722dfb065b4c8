/*
 * Wraps each TrinketRenderer.render call made by the Trinkets feature renderer and picks the model
 * the trinket is posed against. Unlike the accessory mixin, it takes the entity straight from the
 * wrapped call's arguments, so no state carries over between calls. @Pseudo with require = 0 lets
 * the game run without Trinkets.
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
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

/**
 * For a non-human race, swaps the model each trinket is rendered against for the
 * race's cosmetic model, and skips the trinket when there is none.
 */
@Pseudo
@Mixin(targets = "dev.emi.trinkets.TrinketFeatureRenderer", remap = false)
public abstract class TrinketLayerMixin {

    @WrapOperation(method = "render(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_1309;FFFFFF)V",
            at = @At(value = "INVOKE", remap = false,
                     target = "Ldev/emi/trinkets/api/client/TrinketRenderer;render(Lnet/minecraft/class_1799;Ldev/emi/trinkets/api/SlotReference;Lnet/minecraft/class_583;Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_1309;FFFFFF)V"),
            require = 0, remap = false)
    private void grimwake$render(@Coerce Object renderer, class_1799 stack, @Coerce Object slot,
                                 class_583<?> originalModel, class_4587 matrices, class_4597 consumers,
                                 int light, class_1309 entity, float limb, float speed, float delta, float age,
                                 float yaw, float pitch, Operation<Void> original) {
        // A human keeps the feature renderer's original model and is drawn as before.
        if (!RaceRenderer.nonHuman(entity)) {
            original.call(renderer, stack, slot, originalModel, matrices, consumers, light, entity, limb, speed, delta, age, yaw, pitch);
            return;
        }
        // Built for each trinket call of a non-human. It is null when the entity isn't a
        // class_742.
        class_583<?> model = entity instanceof class_742 player
                ? RaceRenderer.cosmeticModel(player, limb, speed, delta, age, yaw, pitch) : null;
        // A preserved cosmetic is posed on preservedCosmeticModel, or on the original model when
        // that is null, so it is always drawn.
        if (RaceRenderer.preservedCosmetic(stack)) {
            class_583<?> poseBase = entity instanceof class_742 player
                    ? RaceRenderer.preservedCosmeticModel(player, limb, speed, delta, age, yaw, pitch) : null;
            original.call(renderer, stack, slot, poseBase == null ? originalModel : poseBase, matrices, consumers, light, entity, limb, speed, delta, age, yaw, pitch);
            return;
        }
        // Any other trinket is drawn on the cosmetic model, or skipped entirely when there is
        // none, which hides it on a non-class_742 entity.
        if (model != null) original.call(renderer, stack, slot, model, matrices, consumers, light, entity, limb, speed, delta, age, yaw, pitch);
    }
}
