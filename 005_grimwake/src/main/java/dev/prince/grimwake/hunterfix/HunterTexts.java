/*
 * Rewrites one outdated line of text on text-display entities tagged "ht.menu" when they load.
 * onLoad writes the entity to NBT, replaces OLD with NEW in its text field and reads the NBT back.
 */
package dev.prince.grimwake.hunterfix;

import net.minecraft.class_1297;
import net.minecraft.class_2487;
import net.minecraft.class_8113;

/**
 * Patches the outdated upgrade-point line on the Hunter menu's text display.
 */
public final class HunterTexts {
    static final String OLD = "First species kill = 1 upgrade point";
    static final String NEW = "Every kill fills the hunt meter";

    private HunterTexts() {}

    static void onLoad(class_1297 e) {
        if (!(e instanceof class_8113.class_8123 display) || !display.method_5752().contains("ht.menu")) return;
        class_2487 nbt = display.method_5647(new class_2487());
        String text = nbt.method_10558("text");
        // Returning early when the old line is absent leaves already patched displays unwritten on
        // every later load.
        if (!text.contains(OLD)) return;
        nbt.method_10582("text", text.replace(OLD, NEW));
        display.method_5651(nbt);
    }
}
