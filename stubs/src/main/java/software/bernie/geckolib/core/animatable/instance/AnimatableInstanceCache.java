// Stand-in for building and running the mod here: a plain replacement of GeckoLib, not its code.
package software.bernie.geckolib.core.animatable.instance;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;

/** Holds the animation managers of one animatable, by instance id. */
public abstract class AnimatableInstanceCache {
    protected final GeoAnimatable animatable;

    public AnimatableInstanceCache(GeoAnimatable animatable) {
        this.animatable = animatable;
    }

    public abstract <T extends GeoAnimatable> AnimatableManager<T> getManagerForId(long uniqueId);
}
