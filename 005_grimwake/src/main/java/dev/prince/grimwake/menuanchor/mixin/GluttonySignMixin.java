/*
 * Sends two static calls of GluttonySignMenu through MenuAnchor: the openAt call that places the
 * sign menu in open(class_3222), and each run(player, command) call made from click().
 * MenuAnchor.gluttony receives openAt's arguments as open() computed them. The int from
 * gluttonyRun stands in for run's result inside click.
 */
package dev.prince.grimwake.menuanchor.mixin;

import dev.prince.grimwake.menuanchor.MenuAnchor;
import dev.prince.grimwake.worldmenu.WorldMenu;

import net.minecraft.class_243;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "dev/prince/grimwake/gluttonysign/GluttonySignMenu", remap = false)
public abstract class GluttonySignMixin {

    @Redirect(method = "open(Lnet/minecraft/class_3222;)V",
            at = @At(value = "INVOKE", target =
                    "Ldev/prince/grimwake/worldmenu/WorldMenus;openAt(Lnet/minecraft/class_3222;Lnet/minecraft/class_243;FD)Ldev/prince/grimwake/worldmenu/WorldMenu;",
                    remap = false),
            remap = false)
    private static WorldMenu grimwake$signAnchor(class_3222 player, class_243 anchor, float yaw, double radius) {
        return MenuAnchor.gluttony(player, anchor, yaw, radius);
    }

    /** Route the page's run(player, command) calls from click() through MenuAnchor. */
    @Redirect(method = "click(Lnet/minecraft/class_3222;Ldev/prince/grimwake/gluttonysign/GluttonySignMenu$Open;Ljava/lang/String;Z)V",
            at = @At(value = "INVOKE", target =
                    "Ldev/prince/grimwake/gluttonysign/GluttonySignMenu;run(Lnet/minecraft/class_3222;Ljava/lang/String;)I",
                    remap = false),
            remap = false)
    private static int grimwake$signCommand(class_3222 player, String command) {
        // run is a static call, so the handler gets only its two arguments. The
        // GluttonySignMenu$Open and the boolean passed to click are not available here.
        return MenuAnchor.gluttonyRun(player, command);
    }
}
