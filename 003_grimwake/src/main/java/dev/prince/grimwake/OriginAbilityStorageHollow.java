/*
 * Opens the Hollow Harvest stash page by looking up its menu class by name and returns 1 only when
 * its open method returns true. If the class or method can't be found, or the call itself throws,
 * the player is told nothing moved and 0 is returned.
 */
package dev.prince.grimwake;

import net.minecraft.class_2561;
import net.minecraft.class_3222;

/** Opens the Hollow Harvest stash menu when that class is present. */
public final class OriginAbilityStorageHollow {
    public static int open(class_3222 player) {
        try {
            Class<?> menu = Class.forName("dev.prince.grimwake.HollowHarvestStorageMenu");
            return Boolean.TRUE.equals(menu.getMethod("open", class_3222.class).invoke(null, player)) ? 1 : 0;
        } catch (ReflectiveOperationException unavailable) {
            player.method_7353(class_2561.method_43470("The Hollow stash page is unavailable; no items were moved."), false);
            return 0;
        }
    }

    /**
     * Holds only a static method; not meant to be instantiated.
     */
    private OriginAbilityStorageHollow() {}
}
