// Stand-in for building and running the mod here: a plain replacement of GeckoLib, not its code.
package software.bernie.geckolib.cache;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2960;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.loading.object.BakedAnimations;

/** The baked models and animation files, by resource id. Nothing is loaded here, so both start empty. */
public final class GeckoLibCache {
    private static final Map<class_2960, BakedAnimations> ANIMATIONS = new HashMap<>();
    private static final Map<class_2960, BakedGeoModel> MODELS = new HashMap<>();

    private GeckoLibCache() {
    }

    public static Map<class_2960, BakedAnimations> getBakedAnimations() {
        return ANIMATIONS;
    }

    public static Map<class_2960, BakedGeoModel> getBakedModels() {
        return MODELS;
    }
}
