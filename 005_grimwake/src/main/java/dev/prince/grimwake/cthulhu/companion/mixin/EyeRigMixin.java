/*
 * Runs after the geo model's setCustomAnimations returns. When EyeRig.armed() is true, it hands
 * the model to EyeRig.apply, so the rig works on the animation values just set.
 */
package dev.prince.grimwake.cthulhu.companion.mixin;

import dev.prince.grimwake.cthulhu.client.EyeRig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.model.GeoModel;

/** Targets dev.prince.grimwake.geo.client.GeoDraw$Model#setCustomAnimations, named by string. */
@Mixin(targets = "dev/prince/grimwake/geo/client/GeoDraw$Model", remap = false)
public abstract class EyeRigMixin {

    /**
     * With require = 0 the game still loads if this target method is not found, and the hook is
     * then simply absent.
     */
    @Inject(method = "setCustomAnimations(Ldev/prince/grimwake/geo/client/GeoDraw$Anim;JLsoftware/bernie/geckolib/core/animation/AnimationState;)V",
            at = @At("RETURN"), remap = false, require = 0)
    private void grimwake$eyeRig(CallbackInfo ci) {
        // The cast through Object is needed because the compiler does not see this mixin class as
        // a GeoModel. At run time, this is the target model.
        if (EyeRig.armed()) EyeRig.apply((GeoModel) (Object) this);
    }
}
