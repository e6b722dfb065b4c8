/*
 * Draws the reliquary page of the book menu: the frame, a header, one slot per stored stack in the
 * current view, a note when the view is empty, and the navigation buttons. The header shows the
 * category label, used and total stacks and the page, unless `status` is non-blank, in which case
 * the status text replaces it.
 */
package dev.prince.grimwake;

import dev.prince.grimwake.worldmenu.WorldMenu;

import net.minecraft.class_1799;

public final class HollowHarvestLichStorage {
    public static void render(WorldMenu menu, OriginAbilityStorage.View view, int category, int page, String status) {
        HollowHarvestAbilityBookFrame.render(menu);
        // Category 2 shows WEAPONS and 7 shows ARMOR; any other value falls back to ALL ITEMS.
        String label = category == 2 ? "WEAPONS" : category == 7 ? "ARMOR" : "ALL ITEMS";
        HollowHarvestAbilityBookFrame.pageHeader(menu, "reliquary", "THE RELIQUARY", status.isBlank() ?
            label + " / " + view.used() + " of " + view.capacity() + " stacks / page " + (page + 1) + " of " + view.pages() : status);
        for (int i = 0; i < view.rows().size(); i++) {
            // Each row's stack is decoded from the "item" compound in that row's data.
            class_1799 stack = class_1799.method_7915(view.rows().get(i).data().method_10562("item"));
            // Slot index i % 3 * 2 + i / 3 maps i = 0..5 to 0, 2, 4, 1, 3, 5; the action key
            // "row:i" indexes the same row list.
            HollowHarvestAbilityBookFrame.abilitySlot(menu, "row-" + i, "row:" + i, i % 3 * 2 + i / 3,
                stack.method_7964().getString() + " x" + stack.method_7947(),
                "Withdraw this exact original stack.", stack);
        }
        if (view.rows().isEmpty()) HollowHarvestAbilityBookFrame.attachedText(menu, "reliquary-empty",
            "No stored stacks in this category.", -0.98, 0.25, 0.18f, 0xdccbaf, 205);
        nav(menu, "all", "ALL", -1.50, -1.045, 0.42f);
        nav(menu, "weapons", "WEAPONS", -0.98, -1.045, 0.60f);
        nav(menu, "armor", "ARMOR", -0.46, -1.045, 0.46f);
        nav(menu, "deposit", "STORE HELD", 0.48, -1.045, 0.76f);
        nav(menu, "deposit-bag", "STORE BAG", 1.37, -1.045, 0.76f);
        // `page` is zero-based, which is why the header shows page + 1, so PREVIOUS appears only
        // after the first page and NEXT only while page + 1 < pages.
        if (page > 0) nav(menu, "previous", "< PREVIOUS", -0.98, -1.205, 0.75f);
        if (page + 1 < view.pages()) nav(menu, "next", "NEXT >", 0.98, -1.205, 0.55f);
        nav(menu, "back", "GRIMOIRE", 0.0, -1.205, 0.72f);
        nav(menu, "export", "EXPORT CATEGORY", -0.98, -1.42, 1.28f);
        nav(menu, "close", "CLOSE", 0.98, -1.42, 0.64f);
    }

    /**
     * Every button shares the same two 0.12 sizes and colour; only the key, label, position and
     * width vary.
     */
    private static void nav(WorldMenu menu, String key, String label, double x, double y, float size) {
        HollowHarvestAbilityBookFrame.navigation(menu, key, label, x, y, size, 0.12f, 0.12f, 0xf9cc6e);
    }

    private HollowHarvestLichStorage() {
    }
}
