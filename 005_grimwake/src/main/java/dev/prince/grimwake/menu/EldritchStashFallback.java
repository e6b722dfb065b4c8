/*
 * Draws the eldritch stash by passing the menu, view, grid position and sort to the shared themed
 * stash renderer, with fixed titles.
 */
package dev.prince.grimwake.menu;

import dev.prince.grimwake.OriginAbilityStorage;
import dev.prince.grimwake.cthulhu.CthulhuMenu;
import dev.prince.grimwake.storage.DefaultStashBook;
import dev.prince.grimwake.worldmenu.WorldMenu;

/**
 * Renders the eldritch stash in the owner's Cthulhu menu theme.
 */
public final class EldritchStashFallback {

    public static void render(WorldMenu menu, OriginAbilityStorage.View view,
        int column, int row, String sort, int page) {
        // The palette index is the owner's Cthulhu theme plus 6, while the label comes from
        // THEME_NAMES at the unshifted theme.
        DefaultStashBook.renderThemed(menu, view, column, row, sort, "THE ELDRITCH STASH",
            "ELDRITCH MENU", 6 + CthulhuMenu.theme(menu.owner()),
            CthulhuMenu.THEME_NAMES[CthulhuMenu.theme(menu.owner())]);
    }
}
