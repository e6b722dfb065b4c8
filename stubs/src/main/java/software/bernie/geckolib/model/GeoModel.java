// Stand-in for building and running the mod here: a plain replacement of GeckoLib, not its code.
package software.bernie.geckolib.model;

import java.util.Optional;

import net.minecraft.class_2960;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationState;

/** Names an animatable's model, texture and animation resources and poses its bones. */
public abstract class GeoModel<T extends GeoAnimatable> {
    public abstract class_2960 getModelResource(T animatable);

    public abstract class_2960 getTextureResource(T animatable);

    public abstract class_2960 getAnimationResource(T animatable);

    /** Whether a bone the animations name but the model lacks is an error. */
    public boolean crashIfBoneMissing() {
        return false;
    }

    /** The model's bone of that name; a baked model keeps no bones here, so none is found. */
    public Optional<GeoBone> getBone(String name) {
        return Optional.empty();
    }

    /** Runs one animation step for an instance, ending with the custom animations. */
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
        setCustomAnimations(animatable, instanceId, animationState);
    }

    /** Hook for poses set in code after the animations ran. */
    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
    }
}
