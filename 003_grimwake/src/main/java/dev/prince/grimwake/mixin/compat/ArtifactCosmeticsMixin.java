/*
 * The injection runs at HEAD of the Artifacts trinket renderer's render and uses the entity
 * argument it receives. Because the class is @Pseudo and require = 0, nothing fails when Artifacts
 * is absent.
 */
package dev.prince.grimwake.mixin.compat;

import dev.prince.grimwake.client.RaceRenderer;

import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_583;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips Artifacts' trinket renders on a non-human race, unless that race keeps
 * its cosmetics.
 */
@Pseudo
@Mixin(targets = "artifacts.fabric.platform.FabricPlatformHelper$ArtifactTrinketRenderer", remap = false)
public abstract class ArtifactCosmeticsMixin {

    @Inject(method = "render", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void grimwake$hide(class_1799 stack, @Coerce Object slot, class_583<?> model, class_4587 matrices,
                               class_4597 consumers, int light, class_1309 entity, float limb, float speed,
                               float delta, float age, float yaw, float pitch, CallbackInfo ci) {
        // cosmetics is consulted only after nonHuman is true. A human's render is therefore never
        // cancelled, and a non-human whose race keeps cosmetics renders normally.
        if (RaceRenderer.nonHuman(entity) && !RaceRenderer.cosmetics(entity)) ci.cancel();
    }
}
