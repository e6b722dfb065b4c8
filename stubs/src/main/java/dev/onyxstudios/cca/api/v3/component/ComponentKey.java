// Stand-in for building and running the mod here: a plain replacement of Cardinal Components, not its code. // hand
package dev.onyxstudios.cca.api.v3.component;

import net.minecraft.class_2960;

/** The key of a component attached to game objects. */
public class ComponentKey<C> {
    private final class_2960 id;

    public ComponentKey(class_2960 id) {
        this.id = id;
    }

    /** The provider's component; nothing attaches components here, so there is none. */
    public C get(Object provider) {
        return null;
    }

    /** The provider's component, if it has one. */
    public java.util.Optional<C> maybeGet(Object provider) {
        return java.util.Optional.ofNullable(get(provider));
    }
}
