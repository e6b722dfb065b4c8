/*
 * Rewires the static open(class_3222) method of SummonCompanionMenu, named by string with
 * remapping off, so that its command source and both WorldMenus.open overloads pass through
 * MenuAnchor. The source swap and the two redirects act independently inside the same open() call.
 */
package dev.prince.grimwake.menuanchor.mixin;

import dev.prince.grimwake.menuanchor.MenuAnchor;
import dev.prince.grimwake.worldmenu.WorldMenu;

import net.minecraft.class_2168;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "dev/prince/grimwake/SummonCompanionMenu", remap = false)
public abstract class CompanionMenuMixin {

    /** Swap the first command source stored in open() for the companion one. */
    @ModifyVariable(method = "open(Lnet/minecraft/class_3222;)I",
            at = @At("STORE"), ordinal = 0, remap = false)
    private static class_2168 grimwake$pageSource(class_2168 source) {
        // Whatever companionSource returns is what open() stores, so every later read of that
        // local sees the replacement. Ordinal 0 limits this to the first class_2168 local and
        // leaves any later ones untouched.
        return MenuAnchor.companionSource(source);
    }

    /** Open the companion menu through MenuAnchor at the requested distance. */
    @Redirect(method = "open(Lnet/minecraft/class_3222;)I",
            at = @At(value = "INVOKE", target =
                    "Ldev/prince/grimwake/worldmenu/WorldMenus;open(Lnet/minecraft/class_3222;D)Ldev/prince/grimwake/worldmenu/WorldMenu;",
                    remap = false),
            remap = false)
    private static WorldMenu grimwake$courtPage(class_3222 player, double distance) {
        return MenuAnchor.companion(player, distance);
    }

    /** Open the companion menu through MenuAnchor at a fixed distance. */
    @Redirect(method = "open(Lnet/minecraft/class_3222;)I",
            at = @At(value = "INVOKE", target =
                    "Ldev/prince/grimwake/worldmenu/WorldMenus;open(Lnet/minecraft/class_3222;)Ldev/prince/grimwake/worldmenu/WorldMenu;",
                    remap = false),
            remap = false)
    private static WorldMenu grimwake$plainPage(class_3222 player) {
        // The overload without a distance is given 2.47 here, so calls to both overloads end in
        // the same MenuAnchor.companion call.
        return MenuAnchor.companion(player, 2.47D);
    }
}
