// Stand-in for building and running the mod here: a plain replacement of GeckoLib, not its code.
package software.bernie.geckolib.core.animatable;

import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;

/** Something GeckoLib animates: it registers its controllers and keeps their cache. */
public interface GeoAnimatable {
    void registerControllers(AnimatableManager.ControllerRegistrar controllers);

    AnimatableInstanceCache getAnimatableInstanceCache();

    /** The animation clock, in ticks, for the given object. */
    double getTick(Object object);

    /** Ticks a bone takes to return to its rest pose. */
    default double getBoneResetTime() {
        return 1;
    }
}
