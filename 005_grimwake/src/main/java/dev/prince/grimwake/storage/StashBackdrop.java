/*
 * Draws one large flat custom-model item centred below the stash book and slightly behind it,
 * stretched to 4.70 by 3.95 at full light.
 */
package dev.prince.grimwake.storage;

import dev.prince.grimwake.worldmenu.WorldMenu;

import net.minecraft.class_1799;
import net.minecraft.class_1802;

/** Large backdrop item drawn behind the stash book. */
public final class StashBackdrop {
    public static void render(WorldMenu menu) {
        var shield = new class_1799(class_1802.field_8407);
        shield.method_7948().method_10569("CustomModelData", 150000);
        menu.item("stash-grimoire-backdrop", shield, 0, -0.52, 0.12, 1.0F)
                .itemMode("gui").spin(180).scale(4.70F, 3.95F, 0.02F).light(15);
    }
}
