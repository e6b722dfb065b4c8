/*
 * Reports each menu built by WorldMenus.openAt and by WorldMenus.open(class_3222, double) to
 * MenuAnchor.joined, together with the player it was opened for. These hooks sit in WorldMenus
 * itself, so they fire for every call that reaches those two methods, including calls that the
 * page mixins do not redirect.
 */
package dev.prince.grimwake.menuanchor.mixin;

import dev.prince.grimwake.menuanchor.MenuAnchor;
import dev.prince.grimwake.worldmenu.WorldMenu;
import dev.prince.grimwake.worldmenu.WorldMenus;

import net.minecraft.class_243;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = WorldMenus.class, remap = false)
public abstract class WorldMenuOpenMixin {

    @Inject(method =
            "openAt(Lnet/minecraft/class_3222;Lnet/minecraft/class_243;FD)Ldev/prince/grimwake/worldmenu/WorldMenu;",
            at = @At("RETURN"), remap = false)
    private static void grimwake$openedAt(class_3222 player, class_243 anchor, float yaw, double radius,
                                          CallbackInfoReturnable<WorldMenu> cir) {
        // getReturnValue gives the menu openAt is about to return, and it is handed on here
        // without a null check.
        MenuAnchor.joined(player, cir.getReturnValue());
    }

    @Inject(method =
            "open(Lnet/minecraft/class_3222;D)Ldev/prince/grimwake/worldmenu/WorldMenu;",
            at = @At("RETURN"), remap = false)
    private static void grimwake$opened(class_3222 player, double distance, CallbackInfoReturnable<WorldMenu> cir) {
        MenuAnchor.joined(player, cir.getReturnValue());
    }
}
