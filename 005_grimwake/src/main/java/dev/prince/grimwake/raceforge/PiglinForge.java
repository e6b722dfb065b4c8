/*
 * Works in two phases: crafted() marks a stack with an integer NBT flag at craft time, and
 * durability() later scales whatever max value it is handed when that flag equals exactly 1.
 */
package dev.prince.grimwake.raceforge;

import dev.prince.grimwake.RaceForms;

import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_3222;

/** Piglins: gear with durability crafted in piglin form is tagged at
 * craft time and gets +20% max durability when read. */
public final class PiglinForge {
    private static final String KEY = "GrimwakePiglinForge";

    private PiglinForge() {}

    public static void crafted(class_1799 stack, class_1657 player) {
        if (!(player instanceof class_3222) || stack.method_7960()
                || stack.method_7909().method_7841() <= 0) return;
        RaceForms.Form form = RaceForms.current(player);
        if (form == null || !form.body().equals("piglin")) return;
        net.minecraft.class_2487 tag = stack.method_7948();
        if (!tag.method_10545(KEY)) tag.method_10569(KEY, 1);
    }

    public static int durability(class_1799 stack, int max) {
        net.minecraft.class_2487 tag = stack.method_7969();
        if (max <= 0 || tag == null || tag.method_10550(KEY) != 1) return max;
        // Multiplies in long and clamps, so a huge max can't overflow; integer division truncates,
        // e.g. 250 becomes 300 and 33 becomes 39.
        return (int) Math.min(Integer.MAX_VALUE, max * 120L / 100L);
    }
}
