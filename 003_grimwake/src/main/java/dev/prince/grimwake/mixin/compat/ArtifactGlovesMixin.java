/*
 * Cancels the glove renderer's renderFirstPersonArm at HEAD based on the local client player
 * rather than on any method argument.
 */
package dev.prince.grimwake.mixin.compat;

import dev.prince.grimwake.client.RaceRenderer;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides Artifacts' first person glove render while the local player is of a
 * non-human race.
 */
@Pseudo
@Mixin(targets = "artifacts.client.item.renderer.GloveArtifactRenderer", remap = false)
public abstract class ArtifactGlovesMixin {

    @Inject(method = "renderFirstPersonArm", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void grimwake$hide(CallbackInfo ci) {
        // The player is read from class_310.method_1551().field_1724 on every call, so the
        // decision follows whoever the local player currently is.
        if (RaceRenderer.nonHuman(class_310.method_1551().field_1724)) ci.cancel();
    }
}
