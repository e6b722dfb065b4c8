/*
 * Brackets every WorldMenu.click(Button, boolean) call with MenuAnchor.clickBegins at entry and
 * clickEnds at return, passing the clicked menu both times. This lets MenuAnchor tell which menu's
 * click is in progress while that click's own code runs.
 */
package dev.prince.grimwake.menuanchor.mixin;

import dev.prince.grimwake.menuanchor.MenuAnchor;
import dev.prince.grimwake.worldmenu.Button;
import dev.prince.grimwake.worldmenu.WorldMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = WorldMenu.class, remap = false)
public abstract class WorldMenuClickMixin {

    /**
     * Tell MenuAnchor a click on this menu has started, so menus opened during it can be
     * anchored to this one.
     */
    @Inject(method = "click(Ldev/prince/grimwake/worldmenu/Button;Z)V", at = @At("HEAD"), remap = false)
    private void grimwake$clickBegins(Button button, boolean left, CallbackInfo ci) {
        MenuAnchor.clickBegins((WorldMenu) (Object) this);
    }

    @Inject(method = "click(Ldev/prince/grimwake/worldmenu/Button;Z)V", at = @At("RETURN"), remap = false)
    private void grimwake$clickEnds(Button button, boolean left, CallbackInfo ci) {
        // RETURN matches every return instruction in click, so early exits still reach clickEnds.
        // The cast through Object is needed because the mixin class is not a WorldMenu at compile
        // time.
        MenuAnchor.clickEnds((WorldMenu) (Object) this);
    }
}
