/*
 * Registers two single-stack dice items and builds a stack of either one, tagged with the player's
 * menu theme ordinal and a dice roll taken from HollowHarvestWorldMenu.
 */
package dev.prince.grimwake;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

public final class HollowHarvestDice {
    private static final class_1792 COLORS = new class_1792(new class_1792.class_1793().method_7889(1));
    private static final class_1792 LAYOUT = new class_1792(new class_1792.class_1793().method_7889(1));
    private static boolean initialized;
    public static void initialize() {
        // The initialized guard keeps the same ids from being registered twice.
        if (initialized) return; initialized = true;
        class_2378.method_10230(class_7923.field_41178, new class_2960("grimwake_reborn", "hollow_harvest_color_die"), COLORS);
        class_2378.method_10230(class_7923.field_41178, new class_2960("grimwake_reborn", "hollow_harvest_layout_die"), LAYOUT);
    }
    public static class_1792 colors() { return COLORS; }
    public static class_1792 layout() { return LAYOUT; }
    public static class_1799 stack(class_3222 player, boolean layout) {
        var stack = new class_1799(layout ? LAYOUT : COLORS);
        class_2487 tag = stack.method_7948();
        // The palette is stored as an enum ordinal, so reordering the theme enum changes what
        // saved stacks mean; the roll is stored as a long.
        tag.method_10569("hh_tarot_palette", HollowHarvestWorldMenu.theme(player).ordinal());
        tag.method_10544("hh_dice_roll", HollowHarvestWorldMenu.diceRoll(player, layout));
        return stack;
    }

    private HollowHarvestDice() {}
}
