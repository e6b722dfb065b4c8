// Stand-in for building and running the mod here: a plain replacement of GeckoLib, not its code.
package software.bernie.geckolib.cache;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_310;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.loading.object.BakedAnimations;

/**
 * The baked models and animation files, by resource id. A file is read from the client's
 * resources the first time its id is asked for; without a client, or for a file the resources
 * lack, there is none. A model keeps no geometry here; an animation file keeps its clips' names,
 * lengths and loops.
 */
public final class GeckoLibCache {
    private static final Map<class_2960, BakedAnimations> ANIMATIONS = new Baked<>(GeckoLibCache::animations);
    private static final Map<class_2960, BakedGeoModel> MODELS = new Baked<>(json -> new BakedGeoModel());

    private GeckoLibCache() {
    }

    public static Map<class_2960, BakedAnimations> getBakedAnimations() {
        return ANIMATIONS;
    }

    public static Map<class_2960, BakedGeoModel> getBakedModels() {
        return MODELS;
    }

    /** The clips of an animation file: a looping clip loops, any other plays once; lengths in ticks. */
    private static BakedAnimations animations(JsonObject json) {
        Map<String, Animation> clips = new LinkedHashMap<>();
        for (Map.Entry<String, com.google.gson.JsonElement> e : json.getAsJsonObject("animations").entrySet()) {
            JsonObject clip = e.getValue().getAsJsonObject();
            boolean loop = clip.has("loop") && clip.get("loop").getAsBoolean();
            double seconds = clip.has("animation_length") ? clip.get("animation_length").getAsDouble() : 0;
            clips.put(e.getKey(), new Animation(e.getKey(), seconds * 20,
                    loop ? Animation.LoopType.LOOP : Animation.LoopType.PLAY_ONCE));
        }
        return new BakedAnimations(clips);
    }

    /** A map that bakes a file of the client's resources the first time its id is asked for. */
    private static final class Baked<V> extends HashMap<class_2960, V> {
        private final Function<JsonObject, V> bake;

        Baked(Function<JsonObject, V> bake) {
            this.bake = bake;
        }

        @Override
        public boolean containsKey(Object key) {
            return get(key) != null;
        }

        @Override
        public V get(Object key) {
            V value = super.get(key);
            if (value != null || !(key instanceof class_2960 id) || class_310.method_1551() == null) return value;
            Optional<class_3298> file = class_310.method_1551().method_1478().method_14486(id);
            if (file.isEmpty()) return null;
            try (Reader in = file.get().method_43039()) {
                value = bake.apply(JsonParser.parseReader(in).getAsJsonObject());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            put(id, value);
            return value;
        }
    }
}
