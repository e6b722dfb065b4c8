package dev.prince.grimwake;

import net.minecraft.class_3222;

/**
 * The lich test the grimoire and the lich scroll ask: the same answer as
 * {@link LichCarrierChoice#isLich(class_3222)}, the player's current origin being the lich.
 */
public final class LichMenuBridge {

    private LichMenuBridge() {}

    public static boolean isLich(class_3222 player) {
        return LichCarrierChoice.isLich(player);
    }
}
