/*
 * Routes the WorldMenus.openAt call inside CthulhuStash's static open(class_3222, boolean) to
 * MenuAnchor.eldritchStash. The menu that eldritchStash returns replaces openAt's result at that
 * call site.
 */
package dev.prince.grimwake.menuanchor.mixin;

import dev.prince.grimwake.menuanchor.MenuAnchor;
import dev.prince.grimwake.worldmenu.WorldMenu;

import net.minecraft.class_243;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "dev/prince/grimwake/cthulhu/CthulhuStash", remap = false)
public abstract class EldritchStashMixin {

    @Redirect(method = "open(Lnet/minecraft/class_3222;Z)Z",
            at = @At(value = "INVOKE", target =
                    "Ldev/prince/grimwake/worldmenu/WorldMenus;openAt(Lnet/minecraft/class_3222;Lnet/minecraft/class_243;FD)Ldev/prince/grimwake/worldmenu/WorldMenu;",
                    remap = false),
            remap = false)
    private static WorldMenu grimwake$stashAnchor(class_3222 player, class_243 anchor, float yaw, double radius) {
        // Only openAt's four arguments reach this handler. The boolean given to open() is not
        // visible here, so it cannot influence eldritchStash.
        return MenuAnchor.eldritchStash(player, anchor, yaw, radius);
    }
}
