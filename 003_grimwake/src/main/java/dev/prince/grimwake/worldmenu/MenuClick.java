package dev.prince.grimwake.worldmenu;

import net.minecraft.class_3222;

/**
 * A click on one of the hit entities behind a {@link WorldMenu}'s buttons.
 */
public record MenuClick(class_3222 player, String button, boolean left, boolean sneaking) {

    /**
     * Any click that isn't left counts as right.
     */
    public boolean right() {
        return !left;
    }
}
