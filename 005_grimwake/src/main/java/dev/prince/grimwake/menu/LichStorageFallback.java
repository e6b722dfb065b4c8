/*
 * Draws the Lich stash through the shared themed stash renderer, with fixed titles and the owner's
 * stash palette.
 */
package dev.prince.grimwake.menu;

import dev.prince.grimwake.OriginAbilityStorage;
import dev.prince.grimwake.storage.DefaultStashBook;
import dev.prince.grimwake.storage.StashPalettes;
import dev.prince.grimwake.worldmenu.WorldMenu;

/**
 * Renders the Lich stash in the owner's stash palette.
 */
public final class LichStorageFallback {

    public static void render(WorldMenu menu, OriginAbilityStorage.View view,
        int column, int row, String sort) {
        // Unlike the eldritch stash, this passes the palette index unshifted, and the same index
        // picks the label from StashPalettes.NAMES.
        DefaultStashBook.renderThemed(menu, view, column, row, sort, "THE LICH STASH",
            "LICH GRIMOIRE", StashPalettes.theme(menu.owner()),
            StashPalettes.NAMES[StashPalettes.theme(menu.owner())]);
    }
}
