/*
 * Creates three items, each limited to one per stack, and adds each to the item registry under the
 * grimwake_reborn namespace when the mod initializes, so all three exist before anything looks
 * them up by id.
 */
package dev.prince.grimwake;

import net.fabricmc.api.ModInitializer;

/** Registers the hunter menu panel item and the origin icon items. */
public final class HunterMenuPanels implements ModInitializer {
    /**
     * This item's registered id, grimwake_reborn:hunter_menu_panel, is the id HunterMenuGeometry's
     * page check compares against, so renaming it stops the menu board from being found.
     */
    public static final net.minecraft.class_1792 PANEL =
        new net.minecraft.class_1792(new net.minecraft.class_1792.class_1793().method_7889(1));
    public static final net.minecraft.class_1792 ORIGIN_ICON =
        new net.minecraft.class_1792(new net.minecraft.class_1792.class_1793().method_7889(1));
    public static final net.minecraft.class_1792 HEX_WITCH_ICON =
        new net.minecraft.class_1792(new net.minecraft.class_1792.class_1793().method_7889(1));

    @Override public void onInitialize() {
        net.minecraft.class_2378.method_10230(
            net.minecraft.class_7923.field_41178,
            new net.minecraft.class_2960("grimwake_reborn", "hunter_menu_panel"), PANEL);
        net.minecraft.class_2378.method_10230(
            net.minecraft.class_7923.field_41178,
            new net.minecraft.class_2960("grimwake_reborn", "hunter_origin_icon"), ORIGIN_ICON);
        net.minecraft.class_2378.method_10230(
            net.minecraft.class_7923.field_41178,
            new net.minecraft.class_2960("grimwake_reborn", "hex_witch_origin_icon"), HEX_WITCH_ICON);
    }
}
