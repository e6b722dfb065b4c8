package dev.prince.grimwake.mixin;

import dev.prince.grimwake.client.RaceRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tells Entity Model Features that the entity being animated is a child while
 * RaceRenderer is drawing a baby form. The target is optional, so without EMF
 * this does nothing.
 */
@Pseudo
@Mixin(targets = "traben.entity_model_features.models.animation.EMFAnimationEntityContext", remap = false)
public abstract class EmfBabyFormMixin {

    /**
     * require = 0 lets this apply even when EMF has no isChild method, and remap stays off because
     * the target isn't a Minecraft class.
     */
    @Inject(method = "isChild", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void grimwake$babyForm(CallbackInfoReturnable<Boolean> cir) {
        // This only ever forces true; while babyForm is false, EMF's own answer is kept.
        if (RaceRenderer.babyForm) cir.setReturnValue(true);
    }
}
