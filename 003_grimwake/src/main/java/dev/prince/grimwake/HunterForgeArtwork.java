package dev.prince.grimwake;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2168;

/**
 * The illustrated cards of the forge pages: HunterForgeMenu's grid card (title, body, labelled
 * button) with a picture between the body and the label. The picture is a poster panel when a
 * poster is given (the forge cutouts are posters 25 to 32), else the item, else nothing; a chest
 * category card shows that category's cycling icon panel.
 */
public final class HunterForgeArtwork {
    private HunterForgeArtwork() {}

    public static void card(class_2168 source, int slot, String title, String body, int poster, class_1792 item,
                            int choice, String label) {
        class_1799 art = item == null ? class_1799.field_8037 : new class_1799(item);
        if (poster > 0) {
            art = new class_1799(HunterMenuPanels.PANEL);
            art.method_7948().method_10569("poster", poster);
        }
        picture(source, slot, art, poster > 0 ? .3F : .19F);
        HunterForgeMenu.card(source, slot, title, body, choice, label);
    }

    public static void category(class_2168 source, int slot, String title, String body, String category, int choice) {
        picture(source, slot, HunterForgeCategoryIcons.preview(category), .19F);
        HunterForgeMenu.card(source, slot, title, body, choice, "Select");
    }

    private static void picture(class_2168 source, int slot, class_1799 art, float scale) {
        // Below the body lines (y + 120) and above the label (y + 270) of the slot's card.
        HunterForgeCraft.item(source, 350.5 + slot % 3 * 423, 212 + slot / 3 * 347 + 205, art, scale);
    }
}
