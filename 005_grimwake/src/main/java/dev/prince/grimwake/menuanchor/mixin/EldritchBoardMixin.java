/*
 * Redirects two calls inside SculkRitualMenus' static open(class_3222): the method_36454 yaw read
 * and the WorldMenus.openAt call. Both are handed to MenuAnchor together with the result of the
 * target's private cth(player). Each handler calls cth on its own, so cth runs once for every
 * redirected call.
 */
package dev.prince.grimwake.menuanchor.mixin;

import dev.prince.grimwake.menuanchor.MenuAnchor;
import dev.prince.grimwake.worldmenu.WorldMenu;

import net.minecraft.class_243;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "dev/prince/grimwake/SculkRitualMenus", remap = false)
public abstract class EldritchBoardMixin {

    @Shadow(remap = false)
    private static boolean cth(class_3222 player) {
        // This body is only a stub: @Shadow binds the method to the target's own private static
        // cth, so this body is not used once the mixin is applied.
        throw new AssertionError();
    }

    /** Take the board's yaw from MenuAnchor instead of the player's own yaw. */
    @Redirect(method = "open(Lnet/minecraft/class_3222;)I",
            at = @At(value = "INVOKE", target =
                    "Lnet/minecraft/class_3222;method_36454()F", remap = false),
            remap = false)
    private static float grimwake$boardYaw(class_3222 player) {
        // The redirect has no ordinal, so every method_36454 call in open() is replaced and each
        // one yields boardYaw's result.
        return MenuAnchor.boardYaw(player, cth(player));
    }

    /** Open the board through MenuAnchor at its anchor. */
    @Redirect(method = "open(Lnet/minecraft/class_3222;)I",
            at = @At(value = "INVOKE", target =
                    "Ldev/prince/grimwake/worldmenu/WorldMenus;openAt(Lnet/minecraft/class_3222;Lnet/minecraft/class_243;FD)Ldev/prince/grimwake/worldmenu/WorldMenu;",
                    remap = false),
            remap = false)
    private static WorldMenu grimwake$boardAnchor(class_3222 player, class_243 anchor, float yaw, double radius) {
        return MenuAnchor.board(player, anchor, yaw, radius, cth(player));
    }
}
