/*
 * Exposes the menu, expiry, category, page and view fields of a storage menu session, with setters
 * for expiry, page and view, so code that holds the session only as an Object can cast it to this
 * interface and read or change them.
 */
package dev.prince.grimwake.hollowstash.mixin;

import dev.prince.grimwake.OriginAbilityStorage;
import dev.prince.grimwake.worldmenu.WorldMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read/write handles onto a storage menu session.
 */
@Mixin(targets = "dev/prince/grimwake/HollowHarvestStorageMenu$Open", remap = false)
public interface HollowStashOpenAccess {
    @Accessor(value = "menu", remap = false)
    WorldMenu getHsMenu();

    @Accessor(value = "expires", remap = false)
    long getHsExpires();

    @Mutable
    @Accessor(value = "expires", remap = false)
    void setHsExpires(long value);

    @Accessor(value = "category", remap = false)
    int getHsCategory();

    @Accessor(value = "page", remap = false)
    int getHsPage();

    @Accessor(value = "page", remap = false)
    void setHsPage(int value);

    @Accessor(value = "view", remap = false)
    OriginAbilityStorage.View getHsView();

    @Accessor(value = "view", remap = false)
    void setHsView(OriginAbilityStorage.View value);
}
