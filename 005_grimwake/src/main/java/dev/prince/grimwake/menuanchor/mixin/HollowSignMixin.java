/*
 * Replaces the WorldMenus.openAt call in HollowHarvestPumpkinControls' static open(class_3222,
 * int) with MenuAnchor.hollow. HollowStorageMixin uses the same helper for the storage menu.
 */
package dev.prince.grimwake.menuanchor.mixin;

import dev.prince.grimwake.menuanchor.MenuAnchor;
import dev.prince.grimwake.worldmenu.WorldMenu;

import net.minecraft.class_243;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "dev/prince/grimwake/HollowHarvestPumpkinControls", remap = false)
public abstract class HollowSignMixin {

    @Redirect(method = "open(Lnet/minecraft/class_3222;I)V",
            at = @At(value = "INVOKE", target =
                    "Ldev/prince/grimwake/worldmenu/WorldMenus;openAt(Lnet/minecraft/class_3222;Lnet/minecraft/class_243;FD)Ldev/prince/grimwake/worldmenu/WorldMenu;",
                    remap = false),
            remap = false)
    private static WorldMenu grimwake$signAnchor(class_3222 player, class_243 anchor, float yaw, double radius) {
        // The int passed to open() does not reach this handler; only the player, anchor, yaw and
        // radius do.
        return MenuAnchor.hollow(player, anchor, yaw, radius);
    }
}
