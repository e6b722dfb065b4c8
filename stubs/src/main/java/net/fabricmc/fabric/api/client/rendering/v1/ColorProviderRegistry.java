// Stand-in for building and running the mod here: a plain replacement of the loader API library, not its code.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_1799;
import net.minecraft.class_1935;

public final class ColorProviderRegistry<T, P> {
    public static final ColorProviderRegistry<class_1935, ItemColorProvider> ITEM = new ColorProviderRegistry<>();
    private final Map<T, P> providers = new HashMap<>();

    @FunctionalInterface
    public interface ItemColorProvider {
        int getColor(class_1799 stack, int tintIndex);
    }

    @SafeVarargs
    public final void register(P provider, T... objects) { for (T o : objects) providers.put(o, provider); }

    public P get(T object) { return providers.get(object); }
}
