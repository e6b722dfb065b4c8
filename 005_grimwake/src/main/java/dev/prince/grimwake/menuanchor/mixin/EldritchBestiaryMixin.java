/*
 * Replaces the WorldMenus.openAt call inside BestiaryPage's static open(class_3222) with
 * MenuAnchor.bestiary. That method receives the anchor, yaw and radius the page computed, and
 * returns the menu that open() then gets back.
 */
package dev.prince.grimwake.menuanchor.mixin;

import dev.prince.grimwake.menuanchor.MenuAnchor;
import dev.prince.grimwake.worldmenu.WorldMenu;

import net.minecraft.class_243;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "dev/prince/grimwake/cthulhu/bestiary/BestiaryPage", remap = false)
public abstract class EldritchBestiaryMixin {

    @Redirect(method = "open(Lnet/minecraft/class_3222;)I",
            at = @At(value = "INVOKE", target =
                    "Ldev/prince/grimwake/worldmenu/WorldMenus;openAt(Lnet/minecraft/class_3222;Lnet/minecraft/class_243;FD)Ldev/prince/grimwake/worldmenu/WorldMenu;",
                    remap = false),
            remap = false)
    private static WorldMenu grimwake$bestiaryAnchor(class_3222 player, class_243 anchor, float yaw, double radius) {
        // The arguments pass through unchanged, and MenuAnchor.bestiary's result fully takes the
        // place of openAt at this call site.
        return MenuAnchor.bestiary(player, anchor, yaw, radius);
    }
}
