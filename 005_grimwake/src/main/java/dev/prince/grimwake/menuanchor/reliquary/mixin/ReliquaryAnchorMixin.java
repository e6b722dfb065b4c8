/*
 * Swaps one static call inside ReliquaryStash's open(class_3222) method for MenuAnchor.reliquary
 * by using a Mixin redirect at that call site. The stash code then receives the adapter's
 * WorldMenu with no other change to its flow.
 */
package dev.prince.grimwake.menuanchor.reliquary.mixin;

import dev.prince.grimwake.menuanchor.MenuAnchor;
import dev.prince.grimwake.worldmenu.WorldMenu;

import net.minecraft.class_243;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Reanchors the Reliquary Stash's menu opening through the
 * dev.prince.grimwake.menuanchor.MenuAnchor adapter, passing on the original anchor, yaw and radius.
 */
@Mixin(targets = "dev/prince/grimwake/cthulhu/reliquary/ReliquaryStash", remap = false)
public abstract class ReliquaryAnchorMixin {

    /**
     * The handler's parameters and return type must match the openAt descriptor exactly. Every
     * openAt call inside open is replaced, and none of them reaches WorldMenus.
     */
    @Redirect(method = "open(Lnet/minecraft/class_3222;)Z", remap = false,
        at = @At(value = "INVOKE", remap = false,
            target = "Ldev/prince/grimwake/worldmenu/WorldMenus;openAt(Lnet/minecraft/class_3222;Lnet/minecraft/class_243;FD)Ldev/prince/grimwake/worldmenu/WorldMenu;"))
    private static WorldMenu grimwake$reliquaryAnchor(class_3222 player, class_243 anchor, float yaw, double radius) {
        // Whatever the adapter returns is used by open in place of openAt's result.
        return MenuAnchor.reliquary(player, anchor, yaw, radius);
    }
}
